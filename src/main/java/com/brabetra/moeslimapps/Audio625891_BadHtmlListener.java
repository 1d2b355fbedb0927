package com.brabetra.moeslimapps;

/**
 * Records a stream address whose status page could not be read. On error, only ERROR_HTTP and
 * ERROR_BAD_PAGE keep the address; other codes are dropped.
 */
final class Audio625891_BadHtmlListener implements MetadataLoader.ErrorListener {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891_BadHtmlListener(Audio625891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_BAD_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
