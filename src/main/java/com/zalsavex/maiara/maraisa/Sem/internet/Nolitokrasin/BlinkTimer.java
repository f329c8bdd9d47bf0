/*
 * Wraps a tick in a self-rescheduling runnable on the main looper, so tick always runs on the main
 * thread; the running flag, read before each tick, is the only way to stop it.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis while running is set. The owner posts the first tick and
 * sets running; each tick re-posts itself until running is cleared.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                // Clearing running leaves the posted callback queued; it runs once more, sees
                // false, and neither ticks nor re-posts.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
