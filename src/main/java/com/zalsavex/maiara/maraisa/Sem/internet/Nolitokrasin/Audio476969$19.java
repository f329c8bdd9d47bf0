package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.widget.Toast;

final class Audio476969$19
  implements Runnable
{
  final Audio476969 this$0;

  Audio476969$19(Audio476969 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
