/*
 * A plain holder that TrackInfoTask.readMetadata fills; its fields are public and mutable.
 */
package com.zalmerex.walispesialramdhan;

/**
 * A track file's metadata; a field is null when the file does not hold it.
 */
public class TrackData {
    public String artist;
    public String album;
    public String year;
}
