/*
 * Robolectric shadow for Activity that sends showDialog, dismissDialog and removeDialog on to
 * Activity's own code through the ActivityDialogs reflector. Its methods are marked @Direct, which
 * calls the framework method itself and not the shadow, so each override here calls through
 * without recursing into itself.
 */
package com.mivorio.dev752692.app851250;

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
 * The host's side of an activity's managed dialogs: Robolectric's ShadowActivity calls
 * onPrepareDialog only when it creates a dialog, does not dismiss a removed one and keeps them out
 * of the saved state. This shadow lets Activity's own showDialog, dismissDialog and removeDialog
 * run, as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow belongs to; every reflector call uses it as its
     * target.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Returns the framework method's own boolean, so callers see the same result as on a
        // device.
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
