/*
 * Sets up a shadowed adapter with one bonded device, then goes through the allow-list screen. The
 * device is picked from the paired-device dialog, toggled, and deleted by long-click, and the
 * stored set and the empty-list message are checked at each step. Each entry is stored as address,
 * name and enabled flag joined by "@a@".
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.AppConstants;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAllowListActivityTest extends ReaderTestBase {

    /**
     * Taps add, confirms the first dialog, lets the main looper bring up the picker, then clicks
     * its row 0.
     */
    private void pickPairedDevice(BluetoothAllowListActivity activity) {
        activity.findViewById(R.id.FABadd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ListView picker = GroupsActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // getView builds a fresh row only so performItemClick has a view to pass; position 0 is
        // what selects the device.
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
    }

    @Test
    public void addsTogglesAndRemovesPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(car)));
        BluetoothAllowListActivity activity = Robolectric.buildActivity(BluetoothAllowListActivity.class).setup().get();

        pickPairedDevice(activity);
        // A newly picked device is stored as enabled.
        assertEquals(new HashSet<>(Collections.singletonList("AA:BB:CC:DD:EE:FF@a@Car@a@true")),
                preferences.getStringSet(AppConstants.bluetoothAllowListKey, null));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.RLemptyListViewMessage).getVisibility());
        pickPairedDevice(activity);
        // Picking the same device again shows the already-in-list toast.
        assertEquals(activity.getString(R.string.blue_alread_in_the_list), ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.LVbluetoothsList);
        View row = list.getAdapter().getView(0, null, list);
        // A plain tap flips the stored flag from true to false.
        list.performItemClick(row, 0, 0);
        assertEquals(new HashSet<>(Collections.singletonList("AA:BB:CC:DD:EE:FF@a@Car@a@false")),
                preferences.getStringSet(AppConstants.bluetoothAllowListKey, null));

        // The long-click listener is called directly; it removes the entry at once with no
        // confirmation, and the adapter and the empty-list panel follow.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        assertTrue(preferences.getStringSet(AppConstants.bluetoothAllowListKey, null).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RLemptyListViewMessage).getVisibility());
    }
}
