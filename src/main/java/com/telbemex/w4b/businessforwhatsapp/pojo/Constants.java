/*
 * Holds the built-in message texts. Their count and order make up the first entries of the message
 * list, and the tests compare the stored custom messages against this array.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

public class Constants {

    /**
     * Seeds the message list the first time it is opened.
     */
    public static final String[] mPredefinedMessages = {
            "Hello! Thank you for contacting us. How can we help you?",
            "Thank you for your order. We will deliver it soon.",
            "Your order has been shipped.",
            "We are closed right now. We will reply as soon as we open.",
            "Please share your address for delivery.",
            "Thank you for your payment."
    };
}
