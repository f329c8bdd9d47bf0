package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Fills the track-info fields from the fetched details, then swaps dialog 3 for dialog 2.
 */
final class Audio476969$17
  implements TrackDetailsListener
{
  final Audio476969 this$0;
  final AudioItem val$item;

  Audio476969$17(Audio476969 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null details still open the dialog, but with blank artist, album and year.
    if (trackDetails != null)
    {
      this.this$0.trackInfoArtist = trackDetails.artist;
      this.this$0.trackInfoAlbum = trackDetails.album;
      this.this$0.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for these items.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingInfoItem = null;
    this.this$0.showDialog(2);
  }
}
