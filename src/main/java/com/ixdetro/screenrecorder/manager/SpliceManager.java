package com.ixdetro.screenrecorder.manager;

import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Joins recorded segments, in order, into one video; each segment's timestamps run on from the
 * end of the one before.
 */
public class SpliceManager {
    private final ArrayList<String> paths;
    private final String outPath;

    public SpliceManager(ArrayList<String> paths, String outPath) {
        this.paths = paths;
        this.outPath = outPath;
    }

    public void spliceVideo() {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            long offsetUs = 0;
            for (String path : paths) {
                MediaExtractor extractor = MixManager.open(path, "video/");
                int index = extractor.getSampleTrackIndex();
                if (index >= 0) {
                    if (track < 0) {
                        track = muxer.addTrack(extractor.getTrackFormat(index));
                        muxer.start();
                    }
                    // One microsecond on, so the first frame follows the last one before it.
                    offsetUs = MixManager.copyTrack(extractor, muxer, track, offsetUs) + 1;
                }
                extractor.release();
            }
            if (track >= 0) muxer.stop();
        } catch (IOException e) {
            Log.e("SpliceManager", "spliceVideo: " + e.getMessage());
        } finally {
            if (muxer != null) muxer.release();
        }
    }
}
