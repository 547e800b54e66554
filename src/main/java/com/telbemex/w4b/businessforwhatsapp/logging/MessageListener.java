/*
 * Callback for each broadcast PooledMessage while it is being delivered.
 */
package com.telbemex.w4b.businessforwhatsapp.logging;

public interface MessageListener {


    void onMessage(PooledMessage message);
}
