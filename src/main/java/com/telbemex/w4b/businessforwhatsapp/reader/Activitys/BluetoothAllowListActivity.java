/*
 * Manages a list of paired Bluetooth devices that the user picks, each stored as one string
 * "address@a@name@a@enabled" in a string set in the private "file" preferences. setupList loads
 * that set into the allowedDevices map, keyed by address, and into the list adapter. The listeners
 * then add a device from a picker of bonded devices, flip its enabled flag on tap, or drop it on
 * long press. Each change updates the map, the adapter items and a fresh copy of the stored set
 * together, so all three hold the same lines. Leaving by back shows a loaded interstitial first.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.AppConstants;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.BluetoothListAdapter;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothAllowListActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothAllowAct";
    private ListView devicesListView;
    private FloatingActionButton addButton;
    private View emptyListView;
    /**
     * Maps an address to its full stored line, e.g. "AA:BB" to "AA:BB@a@Car@a@true". It is used to
     * find the exact line to replace or remove, and to reject a device that is already listed.
     */
    private HashMap<String, String> allowedDevices = new HashMap<>();
    /**
     * Holds whichever dialog is open, first the confirm prompt and then the device picker, so that
     * click handlers and onDestroy can dismiss it.
     */
    private AlertDialog devicePickerDialog;
    private BluetoothListAdapter listAdapter;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private InterstitialAd interstitialAd;

    /**
     * Shows the placeholder when the stored set is missing or empty; INVISIBLE keeps the
     * placeholder's layout space while it is hidden.
     */
    private void updateEmptyView(Set<String> allowList) {
        if (allowList == null || allowList.isEmpty()) {
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            emptyListView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupList() {
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        devicesListView = (ListView) findViewById(R.id.LVbluetoothsList);
        addButton = (FloatingActionButton) findViewById(R.id.FABadd);
        emptyListView = findViewById(R.id.RLemptyListViewMessage);
        // Read through the application context, but the name "file" and private mode open the same
        // preferences AdvancedSettingActivity uses.
        preferences = getApplicationContext().getSharedPreferences("file", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        Set<String> allowList = preferences.getStringSet(AppConstants.bluetoothAllowListKey, null);
        updateEmptyView(allowList);
        if (allowList != null && !allowList.isEmpty()) {
            // entries are stored as "address@a@name@a@enabled", keyed by address
            for (String address : allowList) {
                // Splitting on the separator gives address, name and flag in that order, and
                // data[0] becomes the map key.
                String[] data = address.split("@a@");
                allowedDevices.put(data[0], address);
            }
        }
        // The adapter gets a new list built from the map values, so its order follows HashMap
        // iteration, not the order in which devices were added.
        listAdapter = new BluetoothListAdapter(this, new ArrayList<String>(allowedDevices.values()));
        devicesListView.setAdapter(listAdapter);
    }

    private void setListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirm prompt comes before the picker: Continue closes the prompt and opens
                // the picker, and Cancel only closes it.
                devicePickerDialog = new AlertDialog.Builder(BluetoothAllowListActivity.this)
                        .setMessage(getString(R.string.connect_blue_messeage))
                        .setIcon(R.drawable.stat_sys_data_bluetooth)
                        .setTitle(getString(R.string.connect_blue_title))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(getString(R.string.countinue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                devicePickerDialog.dismiss();
                                showDevicePicker();
                            }
                        }).create();
                devicePickerDialog.show();
            }
        });
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The row's ViewHolder carries the device address in value, which is the key into
                // allowedDevices.
                BluetoothListAdapter.ViewHolder holder = (BluetoothListAdapter.ViewHolder) v.getTag();
                String address = holder.value;
                String line = allowedDevices.get(address);
                if (line != null) {
                    String[] data = line.split("@a@");
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.CBblock);
                    // Flips the third field and the checkbox together, e.g. "AA:BB@a@Car@a@true"
                    // becomes "AA:BB@a@Car@a@false".
                    if (data[2].equals("true")) {
                        checkBox.setChecked(false);
                        data[2] = "false";
                    } else {
                        checkBox.setChecked(true);
                        data[2] = "true";
                    }
                    // The set returned by getStringSet must not be changed in place, so it is
                    // copied into a new HashSet, or a new empty one when nothing is stored, before
                    // any edit.
                    Set<String> allowList = preferences.getStringSet(AppConstants.bluetoothAllowListKey, null);
                    if (allowList == null)
                        allowList = new HashSet<>();
                    else
                        allowList = new HashSet<>(allowList);

                    // A set entry cannot be edited, so the old line is removed and the rebuilt one
                    // added. The same old line also locates the adapter slot through indexOf.
                    allowList.remove(line);
                    String lastLine = data[0] + "@a@" + data[1] + "@a@" + data[2];
                    allowList.add(lastLine);
                    //change value in hashmap
                    allowedDevices.put(address, lastLine);
                    //change value in list
                    listAdapter.items.set(listAdapter.items.indexOf(line), lastLine);
                    listAdapter.notifyDataSetChanged();
                    preferencesEditor.putStringSet(AppConstants.bluetoothAllowListKey, allowList);
                    preferencesEditor.apply();
                }
            }
        });
        devicesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int i, long id) {
                BluetoothListAdapter.ViewHolder holder = (BluetoothListAdapter.ViewHolder) v.getTag();
                String address = holder.value;
                // Removing the entry from the map returns the stored line, and that line is then
                // used to drop the same string from the adapter items and from the stored set.
                String line = allowedDevices.remove(address);
                listAdapter.items.remove(line);
                Set<String> allowList = preferences.getStringSet(AppConstants.bluetoothAllowListKey, null);
                if (allowList == null)
                    allowList = new HashSet<>();
                else
                    allowList = new HashSet<>(allowList);
                allowList.remove(line);
                preferencesEditor.putStringSet(AppConstants.bluetoothAllowListKey, allowList);
                preferencesEditor.apply();
                listAdapter.notifyDataSetChanged();
                // Shows the placeholder again when the removed device was the last one.
                updateEmptyView(allowList);
                return true;
            }
        });
    }

    /**
     * Builds a list of bonded devices and shows it in a dialog; picking one adds it as enabled.
     * Reload list closes the dialog and calls this method again, so the bonded devices are read
     * afresh.
     */
    private void showDevicePicker() {
        ListView bluetoothListDialogView = new ListView(this);
        List<String> deviceList = getBondedDeviceList();
        // A null list means no adapter or no bonded set could be read, so a toast is shown instead
        // of the dialog. An empty list still opens the dialog, with the no-devices message.
        if (deviceList == null) {
            ReaderUtils.showToast(this, getString(R.string.cont_read_blue), Toast.LENGTH_SHORT);
            return;
        } else {
            bluetoothListDialogView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceList));
        }
        bluetoothListDialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // Rows read "name\naddress", so data[0] is the name and data[1] the address; e.g.
                // "Car\nAA:BB" gives the line "AA:BB@a@Car@a@true".
                String[] data = textView.getText().toString().split("\n");
                // Duplicates are matched on address only, so a paired device whose name has
                // changed is still rejected.
                if (allowedDevices.containsKey(data[1])) {
                    devicePickerDialog.dismiss();
                    ReaderUtils.showToast(BluetoothAllowListActivity.this, getString(R.string.blue_alread_in_the_list), Toast.LENGTH_SHORT);
                } else {
                    Set<String> allowList = preferences.getStringSet(AppConstants.bluetoothAllowListKey, null);
                    if (allowList == null)
                        allowList = new HashSet<>();
                    else
                        allowList = new HashSet<>(allowList);
                    String line = data[1] + "@a@" + data[0] + "@a@" + "true";
                    allowList.add(line);
                    allowedDevices.put(data[1], line);
                    listAdapter.items.add(line);
                    preferencesEditor.putStringSet(AppConstants.bluetoothAllowListKey, allowList);
                    preferencesEditor.apply();
                    listAdapter.notifyDataSetChanged();
                    devicePickerDialog.dismiss();
                    updateEmptyView(allowList);
                }
            }
        });
        String dialogTitle = getString(R.string.sellect_blue);
        if (deviceList.isEmpty())
            dialogTitle = getString(R.string.no_blue);
        devicePickerDialog = new AlertDialog.Builder(this)
                .setView(bluetoothListDialogView)
                .setMessage(dialogTitle)
                .setIcon(R.drawable.stat_sys_data_bluetooth)
                .setTitle(getString(R.string.select_device))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(getString(R.string.reload_list), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        devicePickerDialog.dismiss();
                        showDevicePicker();
                    }
                }).create();
        devicePickerDialog.show();
    }

    /**
     * Returns one "name\naddress" string per bonded device, or null when there is no Bluetooth
     * adapter or the bonded set is null.
     */
    private List<String> getBondedDeviceList() {
        List<String> bondedDevicesStringArray = null;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                bondedDevicesStringArray = new ArrayList<String>();
                for (BluetoothDevice device : bondedDevices) {
                    bondedDevicesStringArray.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
        return bondedDevicesStringArray;
    }

    /**
     * With a loaded interstitial, finishing waits until the ad closes, and a new ad is requested
     * first; otherwise the activity finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    finish();
                }
            });
            interstitialAd.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_alow_list);
        // Only created here; the first load is requested in onResume.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        setupList();
        setListeners();
    }

    /**
     * Dismisses an open prompt or picker so it is not left on a destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (devicePickerDialog != null)
            devicePickerDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Requests an interstitial when none is loaded; exceptions are caught and ignored, so resuming
     * continues.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        } catch (Exception e) {
        }
    }
}
