/*
 * Maps an activity index to its title by reading the class name at that position of the
 * activity_000_classes array and then looking up the string resource named after that class.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at index of activity_000_classes, from its
     * "<class>_activity_title" string; empty for an index out of range.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classes.length)) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        // getIdentifier answers 0 when no string resource has that name, so a class without a
        // title string also yields an empty string.
        return (id != 0) ? context.getString(id) : "";
    }
}
