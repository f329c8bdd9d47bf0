package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Receives the track-info load result for one item.
 */
final class Audio476969$16
  implements TrackInfoLoader.TrackLoadListener
{
  final Audio476969 this$0;
  final AudioItem val$item;

  Audio476969$16(Audio476969 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only the error codes -3 and -1 keep the response text
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = response;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    // On success, the item and its loaded info go to the activity.
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
}
