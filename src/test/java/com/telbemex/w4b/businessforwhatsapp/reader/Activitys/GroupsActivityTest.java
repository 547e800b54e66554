/*
 * Exercises the groups screen, where group names are typed in by hand, kept in AllGroupsNames and
 * blocked through GroupsNameBlackList. Names come in through a dialog, rows toggle blocking,
 * long-click deletes, and the search box filters the shared ContactsAdapter.contacts list in the
 * background. post checks the effect on group messages, given as "sender: text" with "sender @
 * group" as the title.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.ContactsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest extends ReaderTestBase {

    /**
     * Depth-first search that returns the view itself when it matches, else the first match among
     * its descendants in child order, or null when there is none; the Bluetooth test uses it as
     * well.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void addGroup(GroupsActivity activity, String name) {
        activity.findViewById(R.id.FABadd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pending main-looper work runs before the field is looked up in the dialog.
        ShadowLooper.idleMainLooper();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private GroupsActivity open() throws InterruptedException {
        // Each call builds a new activity, so a second call reloads the groups from preferences.
        final GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        waitUntil(() -> ((ListView) activity.findViewById(R.id.LVcontacts)).getAdapter() != null);
        return activity;
    }

    @Test
    public void blockedGroupIsNoLongerSpoken() throws Exception {
        GroupsActivity activity = open();
        addGroup(activity, "");
        // An empty name is refused with a toast and nothing is stored.
        assertEquals(activity.getString(R.string.group_name_can_t_be_empty), ShadowToast.getTextOfLatestToast());
        addGroup(activity, "Team");
        // A new group starts blocked, so its messages are silent.
        assertEquals(new HashSet<>(Collections.singletonList("Team")), preferences.getStringSet("GroupsNameBlackList", null));
        assertEquals(Collections.emptyList(), post(whatsApp("Team", "Bob: hi", "Bob @ Team")));
        addGroup(activity, "Team");
        assertEquals(activity.getString(R.string.group_name_already_exist), ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.LVcontacts);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // A tap unblocks the group. The sender is cut from the text before the colon and spoken as
        // "Bob  in group  Team ", then the rest is read.
        assertFalse(((CheckBox) row.findViewById(R.id.CBblock)).isChecked());
        assertEquals(Arrays.asList("Bob  in group  Team ", "hi again"), post(whatsApp("Team", "Bob: hi again", "Bob @ Team")));
        // Tapping again blocks it once more, which the reopened screen shows as a checked row.
        list.performItemClick(row, 0, 0);

        GroupsActivity reopened = open();
        ListView reopenedList = reopened.findViewById(R.id.LVcontacts);
        View reopenedRow = reopenedList.getAdapter().getView(0, null, reopenedList);
        assertEquals("Team", ((TextView) reopenedRow.findViewById(R.id.TVname)).getText().toString());
        assertTrue(((CheckBox) reopenedRow.findViewById(R.id.CBblock)).isChecked());

        reopenedList.getOnItemLongClickListener().onItemLongClick(reopenedList, reopenedRow, 0, 0);
        // Long-click deletes the group from both sets and shows the empty-list panel.
        assertTrue(preferences.getStringSet("AllGroupsNames", null).isEmpty());
        assertTrue(preferences.getStringSet("GroupsNameBlackList", null).isEmpty());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.RLemptyListViewMessage).getVisibility());
    }

    @Test
    public void searchSelectAllAndClear() throws Exception {
        GroupsActivity activity = open();
        addGroup(activity, "Team");
        addGroup(activity, "Club");
        addGroup(activity, "Tram");
        activity.findViewById(R.id.Bclear).performClick();
        assertTrue(preferences.getStringSet("GroupsNameBlackList", null).isEmpty());

        activity.onQueryTextChange("te");
        // "te" matches only Team and "t" matches Team and Tram, so names are matched by substring
        // whatever their case.
        waitUntil(() -> ContactsAdapter.contacts.size() == 1);
        activity.onQueryTextChange("t");
        waitUntil(() -> ContactsAdapter.contacts.size() == 2);
        activity.onQueryTextChange("cl");
        waitUntil(() -> ContactsAdapter.contacts.size() == 1);
        activity.findViewById(R.id.BselectAll).performClick();
        // Select all blocks only the visible Club; the earlier clear left Team and Tram unblocked.
        assertEquals(new HashSet<>(Collections.singletonList("Club")), preferences.getStringSet("GroupsNameBlackList", null));
        assertEquals(Collections.emptyList(), post(whatsApp("Club", "Bob: hi", "Bob @ Club")));
        // Team is still spoken as its sender line and its text.
        assertEquals(2, post(whatsApp("Team", "Bob: hi", "Bob @ Team")).size());

        activity.onQueryTextChange("zz");
        waitUntil(() -> ContactsAdapter.contacts.isEmpty());
        activity.onQueryTextChange("");
        // An empty query restores all three at once, with no wait needed.
        assertEquals(3, ContactsAdapter.contacts.size());
    }
}
