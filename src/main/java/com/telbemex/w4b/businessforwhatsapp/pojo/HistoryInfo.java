/*
 * A plain bean whose fields stay null until set. The number keeps the user's spacing after the
 * dial code, as in "44 - 7700 900123".
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

/**
 * One sent message as the history stores it: "dial code - number", the text and the date.
 */
public class HistoryInfo {

    private String msgSentNumber;
    private String msgSentText;
    private String msgSentDate;

    public String getMsgSentNumber() {
        return msgSentNumber;
    }

    public void setMsgSentNumber(String msgSentNumber) {
        this.msgSentNumber = msgSentNumber;
    }

    public String getMsgSentText() {
        return msgSentText;
    }

    public void setMsgSentText(String msgSentText) {
        this.msgSentText = msgSentText;
    }

    public String getMsgSentDate() {
        return msgSentDate;
    }

    public void setMsgSentDate(String msgSentDate) {
        this.msgSentDate = msgSentDate;
    }
}
