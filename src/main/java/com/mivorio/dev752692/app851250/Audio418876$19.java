package com.mivorio.dev752692.app851250;

import android.widget.Toast;

final class Audio418876$19 implements Runnable {
    final Audio418876 activity;

    Audio418876$19(Audio418876 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The info dialog is not shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
