/*
 * Carries one TrackInfoLoader's results for a single item back to the activity: error text is
 * stored on the activity, and the loaded info goes to showTrackInfo.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * Receives the track-info load result for one item.
 */
final class StreamInfoListener
  implements TrackInfoLoader.TrackLoadListener
{
  final Audio476969 activity;
  final AudioItem item;

  StreamInfoListener(Audio476969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * TrackInfoLoader passes the stream's URI as response, and it always calls onTrackLoaded right
   * after this.
   */
  @Override
  public final void onError(String response, int code)
  {
    // Only the error codes -3 and -1 keep the response text
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = response;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    // On success, the item and its loaded info go to the activity.
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
