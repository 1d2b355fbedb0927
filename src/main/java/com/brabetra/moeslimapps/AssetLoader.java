package com.brabetra.moeslimapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; closes the asset's descriptor when done. */
public class AssetLoader extends MetadataTask<AssetFileDescriptor> {

    public AssetLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                return readTags(retriever);
            } finally {
                retriever.release();
                file.close();
            }
        } catch (IOException | RuntimeException e) {
            // A file the retriever can't open has no tags to show
            return TrackMetadata.empty();
        }
    }
}
