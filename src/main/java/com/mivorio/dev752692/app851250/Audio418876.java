package com.mivorio.dev752692.app851250;

import android.app.Dialog;

/** A playlist screen whose track-info step runs through Audio418876$16 to $19. */
public class Audio418876 extends Audio418840 {
    /** Its track-info step (dialog 3) passes its own objects to fetchTrackInfo. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = pendingItem;
        if (id == 3 && item != null) {
            fetchTrackInfo(item, new Audio418876$16(this, item), new Audio418876$17(this, item),
                    new Audio418876$18(this, item), new Audio418876$19(this));
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }
}
