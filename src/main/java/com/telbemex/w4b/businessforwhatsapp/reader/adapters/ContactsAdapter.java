/*
 * Shows contacts and groups in a filterable list, each row with a name, a round badge and a
 * blocked check box. The displayed list and a full copy of it are static, so every instance shares
 * them and each new construction replaces them. Filtering matches against the full copy and
 * rewrites the displayed list in place, and resetContacts restores the list from the copy. Each
 * row's views are cached in a holder kept as the view's tag.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Views.RoundedQuickContactBadge;
import com.telbemex.w4b.businessforwhatsapp.reader.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends ArrayAdapter<ContactItem> {

  /**
   * This is the same list object the superclass holds, so clearing and refilling it changes what
   * the adapter shows.
   */
  public static List<ContactItem> contacts;
  private Context context;
  private LayoutInflater inflater;
  /**
   * Snapshot taken at construction. Filtering and resetContacts read from it but never change it.
   */
  public static List<ContactItem> allContacts;
  /**
   * Built on the first getFilter call and reused after that.
   */
  private ContactFilter filter = null;

  public ContactsAdapter(Context context, List<ContactItem> objects) {
    super(context, R.layout.contacts_layout, objects);
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contacts = objects;
    allContacts = new ArrayList<>();
    allContacts.addAll(contacts);
  }

  public void resetContacts() {
    contacts.clear();
    contacts.addAll(allContacts);
    notifyDataSetChanged();
  }

  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new ContactFilter();
    }
    return filter;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A fresh holder is filled on every call. On a reused row it copies the cached views from the
    // tag.
    final ContactViewHolder holder = new ContactViewHolder();
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.contacts_layout, null);
      holder.nameView = (TextView) convertView.findViewById(R.id.TVname);
      holder.badge = (RoundedQuickContactBadge) convertView.findViewById(R.id.QCBimage);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.CBblock);
      convertView.setTag(holder);
    } else {
      holder.nameView = ((ContactViewHolder) convertView.getTag()).nameView;
      holder.badge = ((ContactViewHolder) convertView.getTag()).badge;
      holder.checkBox = ((ContactViewHolder) convertView.getTag()).checkBox;
    }
    if (contacts != null && contacts.size() > position) {
      ContactItem contact = contacts.get(position);
      holder.nameView.setText(contact.name);
      // A group always shows the group icon; a contact shows its photo, or the default icon when
      // there is none.
      if (contact.photoUri != null && contact.isGroup == false)
        holder.badge.setImageURI(contact.photoUri);
      else if (contact.isGroup == false)
        holder.badge.setImageResource(R.drawable.contacts);
      else if (contact.isGroup == true)
        holder.badge.setImageResource(R.drawable.group);
      // Large mode sets the style of the quick-contact window the badge opens.
      holder.badge.setMode(ContactsContract.QuickContact.MODE_LARGE);
      if (contact.lookupUri != null)
        holder.badge.assignContactUri(contact.lookupUri);
      holder.checkBox.setChecked(contact.isBlocked);
    }
    return convertView;
  }

  private class ContactFilter extends Filter {
    //setting up filter
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Filter calls this on a worker thread, so it reads only allContacts and leaves the
      // displayed list alone. publishResults then applies the result on the UI thread.
      FilterResults results = new FilterResults();
      // Case-insensitive prefix match on the name, e.g. "jo" matches "John". It searches the full
      // list, so a shorter text finds again what a longer one left out.
      if (constraint != null && constraint.length() != 0) {
        List<ContactItem> tempContacts = new ArrayList<>();
        for (ContactItem contactItem : allContacts)
          if (contactItem.name.toUpperCase(Locale.getDefault()).startsWith(constraint.toString().toUpperCase(Locale.getDefault())))
            tempContacts.add(contactItem);
        results.values = tempContacts;
        results.count = tempContacts.size();
      } else {
        // A null or empty text brings back every contact.
        results.values = allContacts;
        results.count = allContacts.size();
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // No matches empties contacts and invalidates the view.
      if (results.count == 0) {
        contacts.clear();
        notifyDataSetInvalidated();
      } else {
        // Replaces contacts in place with the matches, so a later filter can bring items back.
        contacts.clear();
        // When the text is empty, results.values is allContacts itself. That list stays intact
        // because only contacts is cleared.
        contacts.addAll((List<ContactItem>) results.values);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Caches a row's views so that getView skips the lookups on reused rows.
   */
  private class ContactViewHolder {
    public TextView nameView;
    public RoundedQuickContactBadge badge;
    public CheckBox checkBox;
  }
}
