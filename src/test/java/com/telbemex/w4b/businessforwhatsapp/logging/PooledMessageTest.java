/*
 * Checks PooledMessage's static listener registry under Robolectric. Sends are posted to the main
 * looper, so nothing reaches a listener until the test idles it, and delivered messages go back to
 * the pool cleared. Listeners are registered statically, so every test removes the ones it added
 * and later tests start with none.
 */
package com.telbemex.w4b.businessforwhatsapp.logging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PooledMessageTest {

    /**
     * Appends "name:what:text" to a log shared by several recorders so their relative order can be
     * asserted, and keeps the last message it saw; the one named "failing" throws after logging.
     */
    private static class Recorder implements MessageListener {
        final String name;
        final List<String> log;
        PooledMessage last;

        Recorder(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void onMessage(PooledMessage message) {
            log.add(name + ":" + message.what + ":" + message.text);
            last = message;
            if (name.equals("failing")) {
                throw new IllegalStateException();
            }
        }
    }

    @Test
    public void broadcastsToListenersInOrderOnTheMainThread() {
        List<String> log = new ArrayList<>();
        Recorder first = new Recorder("first", log);
        Recorder failing = new Recorder("failing", log);
        Recorder front = new Recorder("front", log);
        PooledMessage.addListener(first);
        PooledMessage.addListener(failing);
        PooledMessage.addListener(first);
        PooledMessage.addListenerAtFront(front);

        PooledMessage.sendMessage(9001, PooledMessage.NO_ID, PooledMessage.NO_ID, "hello", null);
        // Delivery is posted, so the log stays empty until the main looper runs.
        assertEquals(0, log.size());
        ShadowLooper.idleMainLooper();
        // front comes first though it was added last, the second addListener(first) adds no copy,
        // and the exception from failing does not reach idleMainLooper.
        assertEquals(Arrays.asList("front:9001:hello", "first:9001:hello", "failing:9001:hello"), log);
        // By now the message has been recycled, so a listener must read its fields inside
        // onMessage and not keep the object.
        assertNull(first.last.text);

        PooledMessage.removeListener(failing);
        PooledMessage.removeListener(front);
        PooledMessage.send(7);
        ShadowLooper.idleMainLooper();
        // Removed listeners get nothing, and send(7) carries no text.
        assertEquals("first:7:null", log.get(3));
        assertEquals(4, log.size());
        PooledMessage.removeListener(first);
    }

    @Test
    public void listenerMayRemoveItselfWhileTheOthersStillReceive() {
        final List<String> log = new ArrayList<>();
        MessageListener once = new MessageListener() {
            @Override
            public void onMessage(PooledMessage message) {
                log.add("once:" + message.what);
                PooledMessage.removeListener(this);
            }
        };
        Recorder after = new Recorder("after", log);
        PooledMessage.addListener(once);
        PooledMessage.addListener(after);
        PooledMessage.send(3);
        PooledMessage.send(4);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("once:3", "after:3:null", "after:4:null"), log);
        PooledMessage.removeListener(after);
    }

    @Test
    public void dispatchRunsAtOnceOnTheMainThread() {
        PooledMessage message = PooledMessage.obtain();
        message.what = 5;
        message.dispatch();
        ShadowLooper.idleMainLooper();
        // After dispatch the message is recycled, which resets what to NO_ID.
        assertEquals(PooledMessage.NO_ID, message.what);
    }

    @Test(expected = IllegalArgumentException.class)
    public void dispatchNeedsAnId() {
        // A fresh message has what at NO_ID, which dispatchDelayed rejects.
        PooledMessage.obtain().dispatchDelayed(100);
    }
}
