package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.Intent;

/** Copies a track out of the assets and sets it as the default ringtone, notification or alarm. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
