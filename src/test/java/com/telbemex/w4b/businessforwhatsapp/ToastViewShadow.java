/*
 * Swaps in its own Toast.makeText for tests: Robolectric's shadow builds and tracks the toast, and
 * a TextView carrying the android.R.id.message id and the same text is then attached as its view.
 */
package com.telbemex.w4b.businessforwhatsapp;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: Android gives a toast of an app that targets below API 30 a view holding a
 * TextView with id android.R.id.message, which ReaderUtils.showToast styles; Robolectric's toast
 * has no view, so this adds one.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Going through the shadow keeps the text that ShadowToast.getTextOfLatestToast reports.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
