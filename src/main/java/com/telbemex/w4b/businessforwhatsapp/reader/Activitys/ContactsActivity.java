/*
 * Lists the device's WhatsApp contacts and lets the user check entries into a block list saved as
 * two string sets ("ContactIdsBlackList" and "ContactNamesBlackList") in SharedPreferences,
 * calling WhatsappAnnouncer.applySettings after every change. onCreate sets up views and
 * preferences, checks READ_CONTACTS, and only then attaches listeners. Loading runs on a
 * background thread that queries WhatsApp raw contacts, borrows lookup and photo URIs from
 * matching phone contacts, sorts by name and restores checks from the saved names, then builds the
 * adapter and enables the buttons and search on the UI thread. The click handlers and the search
 * callbacks share the adapter's static contacts and allContacts lists.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.ContactsAdapter;
import com.telbemex.w4b.businessforwhatsapp.reader.ContactItem;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private ContactsAdapter adapter;
    private SearchView searchView;
    /**
     * Reset value for the last search text, restored whenever the query is cleared; only its
     * length and content matter to onQueryTextChange.
     */
    String lastQuery= "1.1";
    private SharedPreferences preferences;
    /**
     * One editor is kept and reused for every write; each handler puts both sets and then calls
     * apply.
     */
    private SharedPreferences.Editor preferencesEditor;
    protected List<ContactItem> contacts;

    private ListView contactsListView;
    private ProgressBar loadingProgressBar;
    private TextView emptyTextView;
    private Button clearButton, selectAllButton;
    private RelativeLayout emptyMessageLayout;

    private void initViews() {
        setupActionBar();

        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);

        final AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        // The banner's container is made visible only from onAdLoaded, so a failed load leaves the
        // space as laid out.
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(mAdView);
        AdRequest adrequest = new AdRequest.Builder().build();
        mAdView.loadAd(adrequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        // Preferences must be set before checkContactsPermission, because loadContacts reads the
        // saved names from its background thread.
        preferences = getApplicationContext().getSharedPreferences("file", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        clearButton = (Button) findViewById(R.id.Bclear);
        selectAllButton = (Button) findViewById(R.id.BselectAll);

        contactsListView = (ListView) findViewById(R.id.LVcontacts);
        loadingProgressBar = (ProgressBar) findViewById(R.id.PBloadingContacts);
        emptyMessageLayout = (RelativeLayout) findViewById(R.id.RLemptyListViewMessage);
        emptyTextView = (TextView) findViewById(R.id.TVemptyListViewText);

        contactsListView.setTextFilterEnabled(true);
        checkContactsPermission();
    }

    private void checkContactsPermission(){
        // From API 23 (M), READ_CONTACTS must be granted at runtime; on
        // older versions it is granted at install and contacts load directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The spinner is hidden while the permission dialog is up; the request code 132 is the
            // one onRequestPermissionsResult matches.
            loadingProgressBar.setVisibility(View.INVISIBLE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},132);
        } else {
            loadContacts();
        }
    }

    private void setupListeners() {
        // Tapping the message shown after a denial runs the permission check again, which either
        // asks again or loads contacts.
        emptyMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactsPermission();
            }
        });

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.CBblock);
                // The row position indexes into ContactsAdapter.contacts, the list the ListView
                // currently shows, which may be filtered by a search.
                ContactItem contact = ContactsAdapter.contacts.get(position);
                contact.isBlocked = !contact.isBlocked;
                checkBox.setChecked(contact.isBlocked);
                Set<String> ids = new HashSet<>();
                Set<String> names = new HashSet<>();
                // Every entry in allContacts with the same name gets the new state, so
                // duplicate rows stay in step. Both sets are then rebuilt from every checked entry
                // in the full list, not only the visible ones, so the saved lists never drop
                // entries that a search has hidden.
                for (int i = 0 ; i < ContactsAdapter.allContacts.size() ; i++){
                    ContactItem c = ContactsAdapter.allContacts.get(i);
                    if (contact.name.equals(c.name)) {
                        Log.d("c1",contact.id);
                        c.isBlocked = contact.isBlocked;
                    }
                    if (c.isBlocked){
                        // loadContacts marks an entry checked when its saved name matches, so
                        // entries are written here by name, as select all does.
                        ids.add(c.id);
                        names.add(c.name);
                    }
                }
                // Fresh sets are stored each time rather than edited in place, so both saved sets
                // reflect exactly the entries checked after this tap.
                preferencesEditor.putStringSet("ContactIdsBlackList", ids);
                preferencesEditor.putStringSet("ContactNamesBlackList", names);
                preferencesEditor.apply();
                // apply updates the in-memory preferences at once, so applySettings already reads
                // the new sets even though the disk write is asynchronous.
                WhatsappAnnouncer.applySettings(preferences);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every entry, shown or hidden by a search, is unchecked, and both saved sets are
                // replaced with empty ones.
                for (ContactItem contact : ContactsAdapter.allContacts)
                    contact.isBlocked = false;
                preferencesEditor.putStringSet("ContactIdsBlackList", new HashSet<String>());
                preferencesEditor.putStringSet("ContactNamesBlackList", new HashSet<String>());
                // Redraws the rows so their checkboxes show the cleared state.
                adapter.notifyDataSetChanged();
                preferencesEditor.apply();
                WhatsappAnnouncer.applySettings(preferences);
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Set<String> ids = new HashSet<>();
                Set<String> names = new HashSet<>();
                // Only the entries the list currently holds are checked here, so with a search
                // active, select all checks just the matches.
                for (ContactItem contact : ContactsAdapter.contacts) {
                    contact.isBlocked = true;
                }
                // The sets are built from every checked entry, so those a search hides stay.
                for (ContactItem contact : ContactsAdapter.allContacts)
                    if (contact.isBlocked) { ids.add(contact.id); names.add(contact.name); }
                preferencesEditor.putStringSet("ContactIdsBlackList", ids);
                preferencesEditor.putStringSet("ContactNamesBlackList", names);
                preferencesEditor.apply();
                WhatsappAnnouncer.applySettings(preferences);
                // Redraws the rows so every checkbox now shows as checked.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadContacts() {
        // The spinner shows until the UI-thread block below hides it.
        loadingProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The contacts field is written on this thread and only read on the UI thread
                // after runOnUiThread posts the block below.
                contacts = queryContacts();
                // Sorted by name, so entries sharing a name end up next to each other.
                Collections.sort(contacts, new Comparator<ContactItem>() {
                    public int compareContacts(ContactItem first, ContactItem second)
                    {
                        return first.name.compareTo(second.name);
                    }

                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        return compareContacts(o1,o2);
                    }
                });
                // Only the saved names are read back; a contact is checked when its display name
                // is in the set, so every entry sharing that name is checked together.
                Set<String> names = preferences.getStringSet("ContactNamesBlackList", new HashSet<String>());
                if (!names.isEmpty()){
                    for(ContactItem contact : contacts)
                        if (names.contains(contact.name))
                            contact.isBlocked = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is built on every load, including a reload after
                        // permission is granted from the retry message.
                        adapter = new ContactsAdapter(ContactsActivity.this, contacts);
                        contactsListView.setAdapter(adapter);
                        loadingProgressBar.setVisibility(View.INVISIBLE);
                        clearButton.setEnabled(true);
                        selectAllButton.setEnabled(true);
                        // The menu may not be created yet, in which case searchView is still null;
                        // onCreateOptionsMenu disables it when it is created.
                        if (searchView != null){
                            searchView.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Returns only the WhatsApp contacts. The phone contacts gathered here serve only to supply
     * lookup and photo URIs for entries whose name matches; an entry with no match keeps null
     * URIs.
     */
    private List<ContactItem> queryContacts() {

            ContentResolver contentResolver = getContentResolver();
            // Every phone contact is read only to collect URIs for the WhatsApp entries fetched
            // next.
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            List<ContactItem> contactList = new ArrayList<>();

            List<ContactItem> wcontacts = queryWhatsAppContacts();
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Contacts with no phone number are skipped; only they can be left out here.
                    if (Integer.parseInt(hasPhoneNumber) > 0) {
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        String colName = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
                        int keyindex = phoneCursor.getColumnIndex(colName);
                        Uri photoUri, lookupUri;
                        String name;
                        // Only the first phone row is read; if the contact has none, the entry
                        // gets an empty name and null URIs.
                        if (phoneCursor.moveToNext()) {
                            int idx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                            photoUri = (idx > -1 && phoneCursor.getString(idx)!=null)? Uri.parse(phoneCursor.getString(idx)) : null;
                            name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            String source = phoneCursor.getString(keyindex);
                            // The lookup URI is built from the contact id and lookup key of that
                            // first phone row.
                            lookupUri = ContactsContract.Contacts.getLookupUri(contactId, source);
                        } else {
                            name = "";
                            lookupUri = null;
                            photoUri = null;
                        }
                        contactList.add(new ContactItem(name, id, lookupUri, photoUri));
                        phoneCursor.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Copy the URIs of the matching phone contact onto each WhatsApp contact
            for (ContactItem wcontact : wcontacts)
                for (ContactItem contact : contactList){
                    // The first phone contact with an equal name wins and the inner loop stops, so
                    // if two phone contacts are both named "Ana", a WhatsApp "Ana" gets the URIs
                    // of the one the query returned first.
                    if (wcontact.name.equals(contact.name)){
                        wcontact.lookupUri = contact.lookupUri;
                        wcontact.photoUri = contact.photoUri;
                        break;
                    }
                }
        return wcontacts;
    }

    private List<ContactItem> queryWhatsAppContacts() {
        // This runs on the loading thread, so the toast is shown from the UI thread.
        if (ReaderUtils.findWhatsappPackage(this) == null) runOnUiThread(new Runnable() {
            public void run() {
                ReaderUtils.showToast(ContactsActivity.this, getString(R.string.whatsapp_is_not_installed_the_list_will_be_empty_), Toast.LENGTH_LONG);
            }
        });
        ContentResolver contentResolver = getContentResolver();
        // Selects raw contacts whose account type is "com.whatsapp". Each raw contact yields its
        // own item, so one contact with several such raw contacts appears more than once.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE+ "= ?",
                new String[] { "com.whatsapp" }, null);
        ArrayList<ContactItem> contactList = new ArrayList<>();
        ContactItem contact;
        String name,id;
        // A null or empty cursor leaves the list empty, and an empty list is returned.
        if (cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
            do{
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                if (id!=null) {
                    Cursor pCur = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    // Only the first phone row of the contact is read for its id and display name; a
                    // contact without phone rows is skipped.
                    if (pCur!=null && pCur.moveToFirst()) {
                        // The id and name come from the contact's phone row, so the item carries
                        // the aggregate contact id used in the saved id set.
                        id = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        pCur.close();
                        contact = new ContactItem(name, id, null, null);
                        contactList.add(contact);
                    } else if (pCur != null)
                        pCur.close();
                }
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return contactList;
    }
    private void setupActionBar() {
        // Shows the Up arrow, which onOptionsItemSelected maps to onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.search_here_));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView perform its default submit action; filtering is done
        // only in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // With no adapter yet (contacts still loading) the text is ignored, and true is still
        // returned.
        if (TextUtils.isEmpty(newText) && adapter != null) {
            adapter.resetContacts();
            lastQuery = "1.1";
        }else if (adapter != null){
            // A shorter query contained in the previous one calls resetContacts before filtering.
            // Trace: after "abc", typing "ab" gives length 2 < 3 and "abc" contains "ab", so the
            // reset runs; after the reset value "1.1", typing "a" skips it because "1.1" does not
            // contain "a".
            if (newText.length() < lastQuery.length() && lastQuery.contains(newText))
                adapter.resetContacts();
            lastQuery = newText;
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly; the Up arrow also routes here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        initViews();
        // Listeners are attached after initViews has looked up every view they use, while contact
        // loading may still be running.
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Ties the SearchView to this activity's searchable configuration from the SearchManager.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Search stays disabled until loadContacts enables it once the adapter exists.
        searchView.setEnabled(false);
        // The on/off item from the shared menu is hidden on this screen.
        menu.findItem(R.id.menu_OnOff).setVisible(false);
        setupSearchView();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 132: {
                // An empty results array (a cancelled request) is treated like a denial, showing
                // the permission message that can be tapped to retry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the message is hidden and loading starts, which shows the spinner
                    // again.
                    emptyMessageLayout.setVisibility(View.GONE);
                    loadContacts();
                } else {
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                    emptyTextView.setText(R.string.permission_message);
                }
                break;
            }
            default:
                break;
        }
    }
}
