/*
 * A mutable contact record. The constructor sets the name, id and both URIs, while the blocked and
 * group flags start false and can be changed only through the public fields.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.net.Uri;

public class ContactItem {
    public String id = "1.1";
    public String name = "1.1";
    public Uri lookupUri;
    public Uri photoUri;
    public boolean isBlocked = false;
    public boolean isGroup = false;

    public ContactItem(String name, String id, Uri lookupUri, Uri photoUri) {
        this.name = name;
        this.id = id;
        this.lookupUri = lookupUri;
        this.photoUri = photoUri;
    }
}
