package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Opens the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class Audio476969$18
  implements Runnable
{
  final Audio476969 this$0;
  final AudioItem val$item;

  Audio476969$18(Audio476969 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
