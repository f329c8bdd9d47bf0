/*
 * Describes one playable track and classifies its URI: no scheme means a bundled asset, and http
 * or https means remote. It is Parcelable so it can travel in intents and bundles. Equality
 * compares only uri, title, description and type, which AudioService uses to tell whether a
 * requested track is the one already loaded.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist: a bundled asset (no scheme), a remote file, a stream or a playlist file. */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isRemote() {
        String u = uri == null ? "" : uri.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return uri != null && !uri.trim().matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** Trims, lower-cases the scheme and host and drops a trailing '/'. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        int start = s.indexOf("://");
        if (start > 0) {
            int end = s.indexOf('/', start + 3);
            if (end < 0) {
                end = s.length();
            }
            s = s.substring(0, end).toLowerCase(Locale.ROOT) + s.substring(end);
        }
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Null-safe: two nulls are the same, and null is never the same as an item.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out, so two items that differ only in those tags are
        // equal; hashCode uses the same four fields to stay consistent.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type is written by name, or as a null string; createFromParcel reads the fields back in
        // exactly this order.
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
