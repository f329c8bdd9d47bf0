/*
 * A RecyclerView that drops its adapter when it leaves the window; the three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; true asks RecyclerView to remove and recycle the views
        // the old adapter made.
        swapAdapter(null, true);
    }
}
