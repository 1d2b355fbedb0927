package com.brabetra.moeslimapps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a web address. */
public class UrlLoader extends MetadataTask<String> {

    public UrlLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The form with headers is the one that opens web addresses
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                return readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // An address the retriever can't open has no tags to show
            return TrackMetadata.empty();
        }
    }
}
