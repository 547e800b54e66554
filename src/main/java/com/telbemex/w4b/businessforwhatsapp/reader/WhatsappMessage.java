/*
 * isGroup has package access, unlike the other fields, so only code in this package can read or
 * set it.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

/**
 * One WhatsApp message as NotificationService parses it. All fields are mutable.
 */
public class WhatsappMessage {
	public String ticker = "1.1";
	public String groupName = "1.1";
	boolean isGroup = false;
	public String text = "1.1";
	public long postTime = 0;
	public String sender = "1.1";
}
