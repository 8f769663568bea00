package com.ixdetro.screenrecorder.manager;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes the video track of a recording and the AAC track of the microphone file into one mp4.
 */
public class MixManager {
    private static final String TAG = "MixManager";
    private final String videoPath;
    private final String audioPath;
    private final String outPath;

    private MixManager(String videoPath, String audioPath, String outPath) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outPath = outPath;
    }

    /**
     * Null when an input is missing or holds no track of its kind.
     */
    public static MixManager createMixManager(String videoPath, String audioPath, String outPath) {
        if (videoPath == null || audioPath == null || !new File(videoPath).isFile() || !new File(audioPath).isFile()) {
            return null;
        }
        MixManager mixManager = new MixManager(videoPath, audioPath, outPath);
        try {
            MediaExtractor video = open(videoPath, "video/");
            MediaExtractor audio = open(audioPath, "audio/");
            boolean ok = video.getSampleTrackIndex() >= 0 && audio.getSampleTrackIndex() >= 0;
            video.release();
            audio.release();
            return ok ? mixManager : null;
        } catch (IOException e) {
            Log.e(TAG, "createMixManager: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes outPath and returns when it is complete.
     */
    public void start() {
        MediaMuxer muxer = null;
        MediaExtractor video = null;
        MediaExtractor audio = null;
        try {
            video = open(videoPath, "video/");
            audio = open(audioPath, "audio/");
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = muxer.addTrack(video.getTrackFormat(video.getSampleTrackIndex()));
            int audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            muxer.start();
            copyTrack(video, muxer, videoTrack, 0);
            copyTrack(audio, muxer, audioTrack, 0);
            muxer.stop();
        } catch (IOException e) {
            Log.e(TAG, "start: " + e.getMessage());
        } finally {
            if (muxer != null) muxer.release();
            if (video != null) video.release();
            if (audio != null) audio.release();
        }
    }

    /**
     * An extractor on path with the first track whose mime type starts with mimePrefix selected;
     * none is selected when there is no such track.
     */
    static MediaExtractor open(String path, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                break;
            }
        }
        return extractor;
    }

    /**
     * Copies every sample of the selected track, shifted by offsetUs; returns the end time.
     */
    static long copyTrack(MediaExtractor extractor, MediaMuxer muxer, int muxerTrack, long offsetUs) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long endUs = offsetUs;
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.set(0, size, extractor.getSampleTime() + offsetUs, extractor.getSampleFlags());
            muxer.writeSampleData(muxerTrack, buffer, info);
            endUs = Math.max(endUs, info.presentationTimeUs);
            extractor.advance();
        }
        return endUs;
    }
}
