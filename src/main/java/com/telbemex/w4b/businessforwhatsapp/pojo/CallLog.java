/*
 * Holds one call-log row, set once through the constructor and then read-only. The name is stored
 * but has no getter, so callers can read only the number, the duration text and the type.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

/**
 * One call from an unsaved number. The duration field holds the formatted date of the call.
 */
public class CallLog {

    private String callLogNumber;
    private String callLogName;
    private String callLogDuration;
    private String callLogType;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public CallLog(String callLogNumber, String callLogName, String callLogDuration, String callLogType) {
        this.callLogNumber = callLogNumber;
        this.callLogName = callLogName;
        this.callLogDuration = callLogDuration;
        this.callLogType = callLogType;
    }

    public String getCallLogNumber() {
        return callLogNumber;
    }

    public String getCallLogDuration() {
        return callLogDuration;
    }

    public String getCallLogType() {
        return callLogType;
    }
}
