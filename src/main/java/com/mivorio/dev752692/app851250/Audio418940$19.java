package com.mivorio.dev752692.app851250;

import android.widget.Toast;

// When we can't find the stream title / artist.
final class Audio418940$19 implements Runnable {
   final Audio418940 outer;


   Audio418940$19(Audio418940 outer) {
	   this.outer = outer;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and a long toast shown. The current track details are left unchanged.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
