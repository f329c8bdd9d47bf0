/*
 * Runnable that swaps dialog 3 for dialog 2 when run. Each track-info field set here is written
 * before showDialog(2), so none of them keeps an earlier item's value.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Opens the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class ShowBasicTrackInfo
  implements Runnable
{
  final Audio476969 activity;
  final AudioItem item;

  ShowBasicTrackInfo(Audio476969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Clearing the task and the pending item leaves no info load recorded as running.
    // TrackDetailsDialogListener ends in the same state.
    this.activity.infoTask = null;
    this.activity.pendingInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
