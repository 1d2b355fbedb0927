package com.brabetra.moeslimapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks up a track's details in the background and hands them to a callback on the main thread. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /** Receives the details, TrackMetadata.empty() when none could be read; not called once cancelled. */
    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    /** The tags of a retriever's source; with no comment key, the writer tag is the description. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
    }
}
