/*
 * Runs the contacts screen against a fake provider registered for ContactsContract.AUTHORITY, with
 * READ_CONTACTS granted and, where needed, a package named com.whatsapp installed. The screen
 * loads in the background, so tests wait for the adapter or the shared ContactsAdapter.contacts
 * list before asserting. Tapping a row toggles the name in ContactNamesBlackList, and post shows
 * whether that sender is still spoken.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.QueryOnlyProvider;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.ContactsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest extends ReaderTestBase {

    /**
     * The phone's contacts, the host's part: Ann and Bob use WhatsApp, Carl does not, and a
     * WhatsApp contact 9 has no phone rows.
     */
    public static class PhoneContacts extends QueryOnlyProvider {
        /**
         * Each row is an id, a display name, and whether the person uses WhatsApp; the id also
         * builds the phone number, phone row id and lookup key.
         */
        private static final Object[][] PEOPLE = {{"1", "Bob", true}, {"2", "Ann", true}, {"3", "Carl", false}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.getPath();
            MatrixCursor cursor;
            // Raw contacts list only WhatsApp users, plus contact 9, for which the phones query
            // below finds no row, so it is left out of the list.
            if (path.startsWith("/raw_contacts")) {
                cursor = new MatrixCursor(new String[]{"_id", "contact_id"});
                for (Object[] person : PEOPLE) {
                    if ((Boolean) person[2]) cursor.addRow(new Object[]{person[0], person[0]});
                }
                cursor.addRow(new Object[]{"9", "9"});
            } else if (path.startsWith("/data/phones")) {
                cursor = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name", "photo_thumb_uri", "lookup"});
                for (Object[] person : PEOPLE) {
                    if (person[0].equals(selectionArgs[0])) cursor.addRow(new Object[]{"10" + person[0], person[0], "555010" + person[0], person[1], null, "key" + person[0]});
                }
            } else {
                // Any other path returns all three people, each marked as having a phone number;
                // Carl still drops out because he has no raw contact.
                cursor = new MatrixCursor(new String[]{"_id", "has_phone_number"});
                for (Object[] person : PEOPLE) cursor.addRow(new Object[]{person[0], "1"});
            }
            return cursor;
        }
    }

    @Test
    public void blockedContactIsNoLongerSpoken() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        final ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.LVcontacts);
        waitUntil(() -> list.getAdapter() != null);
        // There are two rows, Ann and Bob, while Carl and contact 9 drop out. Row 0 is Ann though
        // Bob comes first in PEOPLE, so the list is not in provider order.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.TVname)).getText().toString());
        // The lookup URI is built from contact id 2 and the phones row's lookup key key2.
        assertEquals(ContactsContract.Contacts.getLookupUri(2, "key2"), ContactsAdapter.contacts.get(0).lookupUri);

        list.performItemClick(row, 0, 0);
        assertEquals(new HashSet<>(Collections.singletonList("Ann")), preferences.getStringSet("ContactNamesBlackList", null));
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "hi", "Message from Ann")));
        assertEquals(Arrays.asList("Message from Bob", "hi"), post(whatsApp("Bob", "hi", "Message from Bob")));

        activity.onQueryTextChange("b");
        // The filter also runs in the background, so the shared list is polled; "b" leaves only
        // Bob.
        waitUntil(() -> ContactsAdapter.contacts.size() == 1);
        activity.findViewById(R.id.BselectAll).performClick();
        // Select all adds the visible Bob and keeps Ann, who is filtered out.
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), preferences.getStringSet("ContactNamesBlackList", null));
        activity.findViewById(R.id.Bclear).performClick();
        // Clear empties the whole set, not just the visible rows.
        assertTrue(preferences.getStringSet("ContactNamesBlackList", null).isEmpty());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(new HashSet<>(Collections.singletonList("Bob")), preferences.getStringSet("ContactNamesBlackList", null));
    }

    @Test
    public void withoutWhatsAppSaysTheListWillBeEmpty() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        final ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Without the com.whatsapp package the screen reports it with a toast, which comes after
        // the background load, hence the wait.
        waitUntil(() -> activity.getString(R.string.whatsapp_is_not_installed_the_list_will_be_empty_).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutPermissionShowsTheMessage() {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows the empty-list panel with the permission text in place of the list.
        activity.onRequestPermissionsResult(132, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RLemptyListViewMessage).getVisibility());
        assertEquals(activity.getString(R.string.permission_message), ((TextView) activity.findViewById(R.id.TVemptyListViewText)).getText().toString());
    }
}
