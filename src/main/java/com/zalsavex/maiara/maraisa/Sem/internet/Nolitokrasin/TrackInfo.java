/*
 * Holds the numbers and song title taken from a SHOUTcast status page. body strips the HTML
 * wrapper and parse splits the comma list. Each returns null on its own kind of bad input, so the
 * loader can tell the two failures apart.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * A SHOUTcast server's status from its 7.html page:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
public class TrackInfo {

    /**
     * Shared sentinel with every number at 0 and an empty title. Its fields are public and
     * mutable, so a write to them reaches every holder.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * It starts empty, so both EMPTY and every parsed instance return a non-null title.
     */
    private String songTitle = "";

    /** The one "nothing known" instance; callers compare with it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The text between body tags, or null when the page is not a 7.html page. */
    static String body(String page) {
        // The tags are searched in a lower-cased copy, so <BODY> matches too. The text is cut from
        // the original page, and the 6 skips the length of "<body>".
        final String lower = page.toLowerCase(java.util.Locale.ROOT);
        final int start = lower.indexOf("<body>");
        // Searching from start + 1 finds only a closing tag that comes after the opening one.
        final int end = lower.indexOf("</body>", start + 1);
        return (start < 0 || end < 0) ? null : page.substring(start + 6, end);
    }

    /** Parses a 7.html body; null when it does not hold six numbers and a title. */
    static TrackInfo parse(String body) {
        // The title is last and may contain commas itself.
        final String[] f = body.split(",", 7);
        // Example: "5,1,10,100,3,128,A, B" splits into seven parts, the last being "A, B". Six or
        // fewer parts return null.
        if (f.length < 7) {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        try {
            // Fields follow the page order, so status is the second number, not the first.
            info.currentListeners = Integer.parseInt(f[0].trim());
            info.status = Integer.parseInt(f[1].trim());
            info.peakListeners = Integer.parseInt(f[2].trim());
            info.maxListeners = Integer.parseInt(f[3].trim());
            info.uniqueListeners = Integer.parseInt(f[4].trim());
            info.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = f[6].trim();
        return info;
    }
}
