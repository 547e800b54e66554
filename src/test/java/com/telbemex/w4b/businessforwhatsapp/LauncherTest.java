/*
 * Checks that each launcher activity opens on its first screen. Click-to-send shows the home page
 * with the home navigation selected. The reader screen starts with SCdisableGroups checked and the
 * enableSwitch label set to the on string.
 */
package com.telbemex.w4b.businessforwhatsapp;

import android.support.v7.widget.SwitchCompat;

import com.telbemex.w4b.businessforwhatsapp.fragments.HomePageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachLauncherShowsItsFirstScreen() {
        MainActivity clickToSend = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so the home page's commit has run before the container is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(clickToSend.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomePageFragment);
        assertTrue(clickToSend.findViewById(R.id.nav_home).isSelected());

        com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity reader =
                Robolectric.buildActivity(com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.class).setup().get();
        assertTrue(((SwitchCompat) reader.findViewById(R.id.SCdisableGroups)).isChecked());
        // enableSwitch is read through the reader activity class rather than through the instance
        // built here.
        assertEquals(reader.getString(R.string.on), com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.enableSwitch.getText().toString());
    }
}
