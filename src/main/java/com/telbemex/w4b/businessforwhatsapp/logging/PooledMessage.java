/*
 * A small message bus. sendMessage takes a message from a 16-slot pool, fills in an id, two ints,
 * text and an object, marks it as a broadcast and gives it to ClickToSendResources to run. When
 * run, a broadcast message is delivered to each live listener and then reset and returned to the
 * pool. Listeners are kept as WeakReferences in one static list, and the list and the pool each
 * have their own lock. A listener must copy any values it needs inside onMessage, because the
 * instance is reused afterwards.
 */
package com.telbemex.w4b.businessforwhatsapp.logging;

import android.util.Log;

import com.telbemex.w4b.businessforwhatsapp.pojo.ClickToSendResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PooledMessage implements Runnable {

    private static final String TAG = "PooledMessage";

    private static final int POOL_SIZE = 16;


    /**
     * Marks an unset id or argument. dispatchDelayed refuses a message whose id still has this
     * value.
     */
    public static final int NO_ID = Integer.MIN_VALUE;


    public int what;

    public String text;

    public MessageListener target;

    public int arg1;

    public int arg2;

    public Object obj;


    /**
     * Holds the handle returned by runOnMainThread, which cancel uses to withdraw a delayed post.
     */
    private Object token;

    /**
     * Only sendMessage sets this to true, and reset clears it. A message sent through dispatch
     * therefore reaches no listener and is only recycled.
     */
    private boolean broadcast;


    // Listeners are held weakly so they do not need to be removed explicitly
    private static final List listeners = new ArrayList();


    // Fixed-size pool of reusable message instances
    private static final PooledMessage[] pool = new PooledMessage[POOL_SIZE];

    /**
     * Counts allocations, which happen only when the pool is empty. The increment runs inside
     * obtain's pool lock.
     */
    public static int instanceCount = 0;


    private PooledMessage() {
        instanceCount++;
        reset();
    }


    /**
     * Sends only an id: both ints are NO_ID, and the text and object are null.
     */
    public static final void send(final int messageId) {
        sendMessage(messageId, NO_ID, NO_ID, null, null);
    }


    public static final void sendMessage(final int messageId, final int arg1,
            final int arg2, final String text, final Object obj) {

        final PooledMessage msg = obtain();
        msg.what = messageId;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.text = text;
        msg.obj = obj;

        msg.broadcast = true;

        // A false result is only logged, and the message is not returned to the pool.
        if (! ClickToSendResources.getInstance().runOnMainThread(msg)) {
            Log.d(TAG, "broadcast: failed to run message on the main thread");
        }
    }


    /**
     * Matches existing entries by the identity of their referent, so adding a listener twice has
     * no effect. Entries whose referent has been cleared stay in the list.
     */
    public static final void addListener(final MessageListener listener) {
        synchronized (listeners) {
            for (int i = 0, size = listeners.size(); i < size; i++) {
                if (((WeakReference) listeners.get(i)).get() == listener) {

                    return;
                }
            }
            listeners.add(new WeakReference(listener));
        }
    }


    /**
     * Treats two nulls as equal, so text and obj can be compared when either may be null.
     */
    private boolean equalsNullable(final Object a, final Object b) {
        return (a != null) ? a.equals(b) : (b == null);
    }


    /**
     * Removes every entry for this listener first, then puts it at index 0 so it is notified
     * before all others. The loop runs backwards so removals don't shift indexes it has yet to
     * visit.
     */
    public static final void addListenerAtFront(final MessageListener listener) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (((WeakReference) listeners.get(i)).get() == listener) {
                    listeners.remove(i);
                }
            }
            listeners.add(0, new WeakReference(listener));
        }
    }


    /**
     * Takes the first filled slot and clears it, so no other caller can obtain the same instance.
     * If all 16 slots are empty, a new instance is allocated.
     */
    public static final PooledMessage obtain() {
        synchronized (pool) {
            for (int i = 0, size = pool.length; i < size; i++) {
                final PooledMessage msg = pool[i];
                if (msg != null) {
                    pool[i] = null;

                    return msg;
                }
            }

            return new PooledMessage();
        }
    }


    /**
     * Also removes entries whose referent has been garbage-collected, so this is the only method
     * that prunes the list.
     */
    public static final void removeListener(final MessageListener listener) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                final MessageListener oldListener =
                        (MessageListener) ((WeakReference) listeners.get(i)).get();

                if ((oldListener == listener) || (oldListener == null)) {
                    listeners.remove(i);
                }
            }
        }
    }


    private final void reset() {
        what = NO_ID;
        arg1 = NO_ID;
        arg2 = NO_ID;
        obj = null;
        text = null;
        target = null;

        token = null;
        broadcast = false;
    }


    public final void dispatch() {
        dispatchDelayed(0);
    }


    /**
     * The token is kept so cancel() can withdraw the delayed post. A zero timeout posts at once.
     */
    public final void dispatchDelayed(final long timeout) {
        if (what == NO_ID) {
            throw new IllegalArgumentException("message id must be set");
        }

        if (timeout >= 0) {
            token = ClickToSendResources.getInstance().runOnMainThread(this, timeout);
        }
    }


    /**
     * Withdraws a pending post if there is one, then returns this instance to the pool.
     */
    public final void cancel() {
        if (token != null) {
            ClickToSendResources.getInstance().cancelRunOnMainThread(token);
        }

        recycle();
    }


    /**
     * The first loop stops an instance already in the pool from taking a second slot, which would
     * let obtain hand it out twice. If all 16 slots are full, the instance is simply left for
     * garbage collection.
     */
    public final void recycle() {
        reset();

        synchronized (pool) {
            for (final PooledMessage element : pool) {
                if (element == this) {
                    return;
                }
            }

            for (int i = 0, size = pool.length; i < size; i++) {
                if (pool[i] == null) {
                    pool[i] = this;

                    return;
                }
            }
        }
    }


    /**
     * Compares content only; token, target and broadcast are ignored, so two different pooled
     * instances can be equal.
     */
    public boolean equals(final Object o) {
        if (o instanceof PooledMessage) {
            final PooledMessage that = (PooledMessage) o;

            return (what == that.what) &&
                    (arg1 == that.arg1) &&
                    (arg2 == that.arg2) &&
                    equalsNullable(text, that.text) &&
                    equalsNullable(obj, that.obj);
        }

        return false;
    }


    /**
     * Uses the same fields as equals. For example, what=1, arg1=2, arg2=3 with null text and obj
     * gives 17*37+1=630, then 23312, 862547, 31914239 and 1180826843.
     */
    public int hashCode() {
        int tmp;

        int result = 17;
        result = (result * 37) + what;
        result = (result * 37) + arg1;
        result = (result * 37) + arg2;
        tmp = (text != null) ? text.hashCode() : 0;
        result = (result * 37) + tmp;
        tmp = (obj != null) ? obj.hashCode() : 0;
        result = (result * 37) + tmp;

        return result;
    }


    public final void run() {
        try {
            if (broadcast) {
                // The list lock is held for the whole delivery, so registration from another
                // thread waits until it ends. A copy is walked, so a listener may remove itself.
                synchronized (listeners) {
                    final Object[] current = listeners.toArray();
                    for (int i = 0, size = current.length; i < size; i++) {
                        final MessageListener listener =
                                (MessageListener) ((WeakReference) current[i]).get();

                        if (listener != null) {
                            try {
                                // Anything a listener throws is dropped, so the remaining
                                // listeners are still notified.
                                listener.onMessage(this);
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
            }

            // The message is reset and pooled after delivery, and on any failure by the catch
            // below, so its fields are gone once run returns.
            recycle();
        } catch (Throwable t) {
            recycle();
        }
    }


    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('@');
        // The identity hash tells apart pooled instances that have the same content.
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append("[messageId=").append(what);
        sb.append(", arg1=").append(arg1);
        sb.append(", arg2=").append(arg2);
        sb.append(", text=").append(text);
        sb.append(", obj=").append(obj);
        sb.append(", broadcast=").append(broadcast);
        sb.append(']');

        return sb.toString();
    }
}
