/*
 * The list is stored and returned as given, not copied, so changes to the returned list change
 * this object's contents.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

import java.util.List;

/**
 * The stored message texts, built-in and user-added, in list order.
 */
public class CustomMessagePojo {

    private List<String> mMessage;

    public CustomMessagePojo(List<String> mMessage) {
        this.mMessage = mMessage;
    }

    public List<String> getmMessage() {
        return mMessage;
    }
}
