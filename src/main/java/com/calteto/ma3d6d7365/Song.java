/*
 * Holds the display strings for one song-history row. The constructor takes (title, artist,
 * imageUrl, bigImageUrl, time), which differs from the field order, so callers must follow the
 * parameter list.
 */
package com.calteto.ma3d6d7365;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
