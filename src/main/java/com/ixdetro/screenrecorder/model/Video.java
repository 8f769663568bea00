/*
 * Holds one recording's name, file, thumbnail and last-modified date, and derives a list row's
 * strings from the file itself: size from its length and duration from its metadata. Only the date
 * takes part in ordering.
 */
package com.ixdetro.screenrecorder.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Date;

/**
 * One recording in the videos list. Ordered by last-modified time, oldest first.
 */
public class Video implements Comparable<Video> {
    private String name;
    private File file;
    private Bitmap thumbnail;
    private Date lastModified;
    private boolean selected;

    public Video(String name, File file, Bitmap thumbnail, Date lastModified) {
        this.name = name;
        this.file = file;
        this.thumbnail = thumbnail;
        this.lastModified = lastModified;
    }

    /**
     * The name without ".mp4"; the rename appends it again.
     */
    public String getFileName() {
        // Only an exact lowercase ".mp4" suffix is cut, so "b.mp4" gives "b" while "clip.MP4"
        // stays whole.
        return name.endsWith(".mp4") ? name.substring(0, name.length() - 4) : name;
    }

    public File getFile() {
        return file;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * For example 1,572,864 bytes give "1.50MB".
     */
    public String getFileSize() {
        long size = file.length();
        if (size < 1024 * 1024) {
            // Sizes below 1 MiB are shown in KB, so 2048 bytes give 2048 / 1024.0 = 2.00KB; the
            // default locale picks the decimal separator.
            return String.format("%.2fKB", size / 1024.0);
        }
        return String.format("%.2fMB", size / 1024.0 / 1024.0);
    }

    /**
     * The duration from the file's metadata as mm:ss; "00:00" when it can't be read.
     */
    public String getVedioDuration() {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A file the retriever cannot read throws a RuntimeException here, which is caught
            // below and leaves duration at 0.
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                duration = Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Milliseconds become whole seconds, then minutes and leftover seconds, so 75000 ms gives
        // 75 s and shows as 01:15; an hour or more shows as minutes above 59.
        long seconds = duration / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public Date getLastModified() {
        return lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(Video other) {
        // Two videos modified in the same millisecond compare equal.
        return lastModified.compareTo(other.lastModified);
    }
}
