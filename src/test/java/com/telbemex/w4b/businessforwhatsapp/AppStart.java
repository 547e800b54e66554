/*
 * Renders both launcher activities for inspection and asserts nothing. Each activity is built
 * through setup, which runs create, start and resume. show then drains the main looper, prints the
 * visible texts, lays the window out at a fixed 1080 by 1920 and writes a PNG. Native graphics
 * mode makes the canvas draw real pixels.
 */
package com.telbemex.w4b.businessforwhatsapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: opens each launcher screen, prints the texts
 * on it and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "click-to-send");
        show(Robolectric.buildActivity(com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.class).setup().get(), "reader");
    }

    static void show(Activity activity, String name) throws Exception {
        // Runs pending main-thread work, such as fragment commits, before reading views, so the
        // first page is already in the tree.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getTitle() + ")");
        printTexts(root);
        // Exact specs force the window to the bitmap's size, whatever its layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory. The file is overwritten on each
        // run, and the target directory must already exist or FileOutputStream throws.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Stops at hidden or gone views, so their whole subtree is skipped even if a child is
        // itself visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields count too, since they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
