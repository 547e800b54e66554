/*
 * Keeps a list of group names stored in shared preferences under "AllGroupsNames" and a subset
 * under "GroupsNameBlackList", and lets the user add names, delete them with a long press, toggle
 * one with a tap, clear every flag or flag all shown entries, with a search box filtering the
 * list. Each change rebuilds the blacklist from ContactsAdapter.allContacts, writes it with the
 * shared editor and then calls WhatsappAnnouncer.applySettings with the same preferences. onCreate
 * runs setupViews before setupListeners, because the listeners are attached to views found there.
 * The list is loaded on a worker thread and the adapter is built back on the UI thread.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.ContactsAdapter;
import com.telbemex.w4b.businessforwhatsapp.reader.ContactItem;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ListView groupListView;
    private ContactsAdapter groupAdapter;
    private ProgressBar loadingProgress;
    private SearchView searchView;
    private Button clearButton, selectAllButton;
    private AlertDialog addGroupDialog;
    private RelativeLayout emptyMessageLayout;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Numbers the ids of group items; loadGroups and the add dialog both increment it.
     */
    private int groupCounter;

    /**
     * Written by the loading thread in setupViews and later read and shrunk on the UI thread by
     * the long-press handler.
     */
    protected List<ContactItem> groupItems;
    private InterstitialAd interstitialAd;
    private FloatingActionButton addGroupButton;

    /**
     * Finds the views, starts the banner ad, opens the preferences and starts the background load
     * of the groups.
     */
    private void setupViews() {
        setupActionBar();
        setTitle(R.string.groups_blacklist);

        // The banner's container is only made visible from onAdLoaded, so it shows only once an ad
        // has arrived.
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        // Every key this screen reads or writes lives in this private preferences file.
        preferences = getSharedPreferences("file", MODE_PRIVATE);
        // One editor is created here and shared by all handlers; each handler ends its writes with
        // apply().
        preferencesEditor = preferences.edit();

        clearButton = findViewById(R.id.Bclear);
        selectAllButton = findViewById(R.id.BselectAll);
        groupListView = findViewById(R.id.LVcontacts);
        loadingProgress = findViewById(R.id.PBloadingContacts);
        addGroupButton = findViewById(R.id.FABadd);
        emptyMessageLayout = findViewById(R.id.RLemptyListViewMessage);

        addGroupButton.setVisibility(View.VISIBLE);
        groupListView.setTextFilterEnabled(true);

        // Load groups off the UI thread, mark blacklisted ones, then show the list
        new Thread(new Runnable() {
            @Override
            public void run() {
                groupItems = loadGroups();
                // Only read here, so the returned set is used as is; the handlers below copy it
                // before changing it.
                Set<String> groupsBlackListSet = preferences.getStringSet("GroupsNameBlackList", new HashSet<String>());
                if (!groupsBlackListSet.isEmpty()) {
                    for (ContactItem contact : groupItems) {
                        // A blacklist entry is matched by the group's name.
                        if (groupsBlackListSet.contains(contact.name))
                            contact.isBlocked = true;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupAdapter = new ContactsAdapter(GroupsActivity.this, groupItems);
                        // Only the empty case is handled here; the handlers below also hide the
                        // message again once entries exist.
                        if (groupAdapter.isEmpty())
                            emptyMessageLayout.setVisibility(View.VISIBLE);
                        groupListView.setAdapter(groupAdapter);
                        loadingProgress.setVisibility(View.INVISIBLE);
                        // The clear and select-all buttons are enabled here, once the adapter they
                        // act on has been set.
                        clearButton.setEnabled(true);
                        selectAllButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Attaches the add, long-press, tap, clear and select-all handlers; it needs the views that
     * setupViews found.
     */
    private void setupListeners() {
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText groupNameInput = new EditText(GroupsActivity.this);
                addGroupDialog = new AlertDialog
                        .Builder(GroupsActivity.this).setView(groupNameInput)
                        .setMessage(R.string.enter_accurate_group_name_)
                        .setIcon(R.drawable.ic_add_blue_big)
                        .setTitle(R.string.add_group)
                        .setPositiveButton(R.string.add, null)
                        .create();
                addGroupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton only returns the button once the dialog is shown, which is why
                        // the handler is set from the show listener.
                        Button positiveButton = addGroupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String groupName = groupNameInput.getText().toString();
                                // Only a zero-length name is rejected; a name made of spaces
                                // passes this check.
                                if (groupName.isEmpty()) {
                                    Toast.makeText(GroupsActivity.this, R.string.group_name_can_t_be_empty, Toast.LENGTH_LONG).show();
                                } else {
                                    // The stored set is copied because the instance returned by
                                    // getStringSet must not be modified in place; the match below
                                    // is exact and case-sensitive.
                                    Set<String> groupsNameSet = new HashSet<>(preferences.getStringSet("AllGroupsNames", new HashSet<String>()));
                                    if (groupsNameSet.contains(groupName)) {
                                        Toast.makeText(GroupsActivity.this, R.string.group_name_already_exist, Toast.LENGTH_LONG).show();
                                    } else {
                                        // groupCounter is shared with loadGroups and never reset,
                                        // so the id is "1.13" after two loaded groups.
                                        groupCounter++;
                                        ContactItem newItem = new ContactItem(groupName, "1.1" + groupCounter, null, null);
                                        newItem.isGroup = true;
                                        // A newly added group starts blocked, and its name is
                                        // added to the blacklist below.
                                        newItem.isBlocked = true;
                                        // The item goes into the full list directly, then
                                        // resetContacts, the same call used for an empty query,
                                        // refreshes what the adapter shows.
                                        ContactsAdapter.allContacts.add(newItem);
                                        groupAdapter.resetContacts();
                                        // The search text is cleared without submitting, so the
                                        // box no longer hides the new entry.
                                        searchView.setQuery("" , false);
                                        Set<String> groupsBlackListSet = new HashSet<>(preferences.getStringSet("GroupsNameBlackList", new HashSet<String>()));
                                        groupsBlackListSet.add(groupName);
                                        preferencesEditor.putStringSet("GroupsNameBlackList", groupsBlackListSet);
                                        groupsNameSet.add(groupName);
                                        preferencesEditor.putStringSet("AllGroupsNames", groupsNameSet);
                                        // Both sets are written with a single apply.
                                        preferencesEditor.apply();
                                        // apply() updates the in-memory preferences at once, so
                                        // applySettings already reads the new sets even though the
                                        // disk write is asynchronous.
                                        WhatsappAnnouncer.applySettings(preferences);
                                        if (groupAdapter.isEmpty())
                                            emptyMessageLayout.setVisibility(View.VISIBLE);
                                        else
                                            emptyMessageLayout.setVisibility(View.GONE);
                                        // The dialog is closed only on success; on an empty or
                                        // duplicate name it stays open with the typed text.
                                        addGroupDialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                });
                addGroupDialog.show();
            }
        });

        groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes ContactsAdapter.contacts, the list currently shown
                // (possibly filtered), while allContacts holds every entry. The two are matched by
                // name.
                ContactItem item = ContactsAdapter.contacts.get(position);
                // The blacklist is built from scratch, so the removed name drops out even if it
                // was blocked.
                Set<String> blackListSet = new HashSet<>();

                // Remove the pressed group and rebuild the blacklist from the remaining blocked groups
                for (int i = 0; i < ContactsAdapter.allContacts.size(); i++) {
                    ContactItem nextItem = ContactsAdapter.allContacts.get(i);
                    if (item.name.equals(nextItem.name)) {
                        ContactsAdapter.allContacts.remove(i);
                        // Stepping back keeps the index on the element that slid into the freed
                        // slot: in [A, B, C], removing B at 1 sets i to 0, and the loop then
                        // checks C at 1.
                        i--;
                        groupItems.remove(item);
                    } else if (nextItem.isBlocked)
                        blackListSet.add(nextItem.name);
                }
                preferencesEditor.putStringSet("GroupsNameBlackList", blackListSet);

                // Copied before the removal for the same reason as in the add dialog.
                Set<String> groupsNameSet = new HashSet<>(preferences.getStringSet("AllGroupsNames", new HashSet<String>()));
                groupsNameSet.remove(item.name);
                preferencesEditor.putStringSet("AllGroupsNames", groupsNameSet);
                groupAdapter.notifyDataSetChanged();
                preferencesEditor.apply();
                WhatsappAnnouncer.applySettings(preferences);
                if (groupAdapter.isEmpty())
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                else
                    emptyMessageLayout.setVisibility(View.GONE);
                // Returning true consumes the long press, so the tap handler does not also toggle
                // the item.
                return true;
            }
        });

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The checkbox of the tapped row is set directly, so the row changes at once
                // without notifyDataSetChanged.
                CheckBox checkBox = view.findViewById(R.id.CBblock);
                ContactItem item = ContactsAdapter.contacts.get(position);
                item.isBlocked = !item.isBlocked;
                checkBox.setChecked(item.isBlocked);

                Set<String> blackListSet = new HashSet<>();

                // The toggle is copied onto the allContacts entry with the same name. The
                // blacklist is then rebuilt from allContacts, so blocked entries hidden by the
                // current filter stay in the stored set.
                for (int i = 0; i < ContactsAdapter.allContacts.size(); i++) {
                    ContactItem nextItem = ContactsAdapter.allContacts.get(i);

                    // Every entry of the same name gets the new state, and it is copied before the
                    // check below so the new state is the one counted.
                    if (item.name.equals(nextItem.name)) {
                        Log.d("c1", item.name);
                        ContactsAdapter.allContacts.get(i).isBlocked = item.isBlocked;
                    }
                    if (nextItem.isBlocked) {
                        blackListSet.add(nextItem.name);
                    }
                }
                preferencesEditor.putStringSet("GroupsNameBlackList", blackListSet);
                preferencesEditor.apply();
                WhatsappAnnouncer.applySettings(preferences);
            }
        });

        // Clearing does not remove any names from "AllGroupsNames"; only the flags and the
        // blacklist are reset.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry, shown or hidden by a search, is unflagged, and the stored blacklist
                // is replaced with an empty set.
                for (ContactItem item : ContactsAdapter.allContacts) {
                    item.isBlocked = false;
                }
                preferencesEditor.putStringSet("GroupsNameBlackList", new HashSet<String>());
                groupAdapter.notifyDataSetChanged();
                preferencesEditor.apply();
                if (groupAdapter.isEmpty())
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                else
                    emptyMessageLayout.setVisibility(View.GONE);
                WhatsappAnnouncer.applySettings(preferences);
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<String> blackListSet = new HashSet<>();
                // The shown, possibly filtered, entries are blocked, and the stored blacklist is
                // built from every blocked entry, so those a search hides stay.
                for (ContactItem item : ContactsAdapter.contacts) {
                    item.isBlocked = true;
                }
                for (ContactItem item : ContactsAdapter.allContacts)
                    if (item.isBlocked) blackListSet.add(item.name);
                preferencesEditor.putStringSet("GroupsNameBlackList", blackListSet);
                preferencesEditor.apply();
                WhatsappAnnouncer.applySettings(preferences);
                // The adapter is told last, after the new blacklist has been stored and applied.
                groupAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds one unblocked group item per name stored under "AllGroupsNames"; setupViews then
     * marks the blocked ones. It runs on the loading thread.
     */
    private List<ContactItem> loadGroups() {
        List<ContactItem> allGroups = new ArrayList<ContactItem>();
        Set<String> allGroupsSet = preferences.getStringSet("AllGroupsNames", new HashSet<String>());
        // Copied into a list so it can be indexed; the order follows the set's iteration order.
        List<String> list = new ArrayList<String>(allGroupsSet);
        // The counter fills the id: with two stored names and a counter of 0, those are "1.11"
        // and "1.12", in the set's order.
        for (int i = 0; i < list.size(); i++) {
            groupCounter++;
            ContactItem item = new ContactItem(list.get(i), "1.1" + groupCounter, null, null);
            item.isGroup = true;
            allGroups.add(item);
        }
        return allGroups;
    }

    /**
     * Shows the up arrow in the action bar; pressing it reaches onBackPressed through
     * onOptionsItemSelected.
     */
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Called from onCreateOptionsMenu, only after searchView has been assigned there.
     */
    private void setupSearchView() {
        searchView.setOnQueryTextListener(GroupsActivity.this);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.search_here_));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; the list itself
        // is filtered as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query restores the full list; any other text is handed to the adapter's filter.
        if (TextUtils.isEmpty(newText)) {
            groupAdapter.resetContacts();
        } else
            groupAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown first and the activity finishes once it is closed, after
        // a new ad has been requested; otherwise the activity finishes at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest);
                    finish();
                }
            });
            interstitialAd.show();
        } else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Created before setupViews so that onResume and onBackPressed always find it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        setupViews();
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // searchView is only assigned here, and the add dialog clears its query, so that dialog
        // relies on the menu having been created.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        MenuItem item = menu.findItem(R.id.menu_OnOff);
        // The on/off item from the shared menu is hidden on this screen.
        item.setVisible(false);
        setupSearchView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow behaves like the back key, including the interstitial.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new interstitial is requested only when none is loaded; any exception from the
            // request is swallowed and the screen carries on without an ad.
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An open add dialog is dismissed when the activity stops; it is null until the add button
        // is first pressed.
        if (addGroupDialog != null)
            addGroupDialog.dismiss();
    }
}
