/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got. It
 * leaves the activity's track-info fields as they were.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.widget.Toast;

final class ShowTrackInfoError
  implements Runnable
{
  final Audio476969 activity;

  ShowTrackInfoError(Audio476969 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
