/*
 * Walks a view tree depth-first and collects, in child order, the text of each visible TextView
 * whose text is not empty, or else the content description of each visible view that is not a
 * group. A view that is not VISIBLE hides its whole subtree.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a screen shows: the texts of its visible text views and the labels of its visible
 * buttons without text.
 */
final class ScreenText {

    private ScreenText() {
    }

    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text is not a ViewGroup, so it falls to the content-description
        // branch and adds that description when one is set.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && (view.getContentDescription() != null)) {
            texts.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
