package com.telbemex.w4b.businessforwhatsapp.reader;

/**
 * Plain holder for one language file's details. All fields are mutable.
 */
public class LanguageEntry {
	public String locale = "1.1";
	public String url = "1.1";
	boolean selected = false;
	public String fileName = "1.1";
	public long fileSize = 0;
	public String checksum = "1.1";
}
