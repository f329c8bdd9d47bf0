/*
 * Listener for a tag-reading task. When the details arrive, it clears the running task, fills the
 * activity's track-info fields for the item, and then shows the dialog.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Fills the track-info fields from the fetched details, then swaps dialog 3 for dialog 2.
 */
final class TrackDetailsDialogListener
  implements TrackDetailsListener
{
  final Audio476969 activity;
  final AudioItem item;

  TrackDetailsDialogListener(Audio476969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    // The title and description always come from the item, never from the file's tags.
    this.activity.trackInfoTitle = this.item.title;
    // Null details still open the dialog, but with blank artist, album and year.
    if (trackDetails != null)
    {
      // A tag missing from the file can still leave one of these fields null.
      this.activity.trackInfoArtist = trackDetails.artist;
      this.activity.trackInfoAlbum = trackDetails.album;
      this.activity.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for these items.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared only after every field is set, which matches the end state of
    // ShowBasicTrackInfo.
    this.activity.pendingInfoItem = null;
    this.activity.showDialog(2);
  }
}
