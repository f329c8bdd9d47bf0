/*
 * A Robolectric shadow for Activity that sends showDialog, dismissDialog and removeDialog back to
 * Android's own implementation. It does this through the Direct-annotated Framework interface, so
 * dialog tests see framework behaviour rather than the bookkeeping of ShadowActivity.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs (Robolectric's ShadowActivity keeps its own map instead: it runs
 * onPrepareDialog only once, removeDialog does not dismiss, nothing is saved or restored).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The reflector calls the real Activity method and bypasses this shadow, so the call does
        // not loop back into this method.
        return reflector(Framework.class, real).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        // Routed through the two-argument form with null args, so both overloads end in the same
        // framework code.
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, real).removeDialog(id);
    }

    /**
     * The Direct annotation makes each call run Activity's own method body instead of the shadowed
     * one.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
