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
import com.telbemex.w4b.businessforwhatsapp.reader.DownloadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends ArrayAdapter<DownloadItem> {

  /**
   * Static: every adapter instance shares and overwrites these lists. contacts is the same list
   * passed to ArrayAdapter, so edits here change what the list shows.
   */
  public static List<DownloadItem> contacts;
  private Context context;
  private LayoutInflater inflater;
  public static List<DownloadItem> allContacts;
  private ContactFilter filter = null;

  public ContactsAdapter(Context context, List<DownloadItem> objects) {
    super(context, R.layout.contacts_layout, objects);
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contacts = objects;
    // Snapshot copy of the full list, used by resetContacts and by an empty filter.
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
    // Created once and reused for the life of the adapter.
    if (filter == null) {
      filter = new ContactFilter();
    }
    return filter;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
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
    // Guards against positions past the end after the list has been narrowed.
    if (contacts != null && contacts.size() > position) {
      DownloadItem contact = contacts.get(position);
      holder.nameView.setText(contact.version);
      // A selected item always shows the group icon; an unselected one shows its targetUri image,
      // or the default icon when there is none.
      if (contact.targetUri != null && contact.isSelected == false)
        holder.badge.setImageURI(contact.targetUri);
      else if (contact.isSelected == false)
        holder.badge.setImageResource(R.drawable.contacts);
      else if (contact.isSelected == true)
        holder.badge.setImageResource(R.drawable.group);
      holder.badge.setMode(ContactsContract.QuickContact.MODE_LARGE);
      if (contact.sourceUri != null)
        holder.badge.assignContactUri(contact.sourceUri);
      holder.checkBox.setChecked(contact.isDownloaded);
    }
    return convertView;
  }

  private class ContactFilter extends Filter {
    //setting up filter
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      // Case-insensitive prefix match on version, e.g. "jo" matches "John". It searches the full
      // list, so a shorter text finds again what a longer one left out.
      if (constraint != null && constraint.length() != 0) {
        List<DownloadItem> tempContacts = new ArrayList<>();
        for (DownloadItem downloadItem : allContacts)
          if (downloadItem.version.toUpperCase(Locale.getDefault()).startsWith(constraint.toString().toUpperCase(Locale.getDefault())))
            tempContacts.add(downloadItem);
        results.values = tempContacts;
        results.count = tempContacts.size();
      } else {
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
        contacts.addAll((List<DownloadItem>) results.values);
        notifyDataSetChanged();
      }
    }
  }

  private class ContactViewHolder {
    public TextView nameView;
    public RoundedQuickContactBadge badge;
    public CheckBox checkBox;
  }
}
