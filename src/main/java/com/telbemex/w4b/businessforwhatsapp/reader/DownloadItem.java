package com.telbemex.w4b.businessforwhatsapp.reader;

import android.net.Uri;

public class DownloadItem {
    public String name = "1.1";
    public String version = "1.1";
    public Uri sourceUri;
    public Uri targetUri;
    public boolean isDownloaded = false;
    public boolean isSelected = false;

    public DownloadItem(String version, String name, Uri sourceUri, Uri targetUri) {
        this.version = version;
        this.name = name;
        this.sourceUri = sourceUri;
        this.targetUri = targetUri;
    }
}
