package com.mivorio.dev752692.app851250;

// Inner class to receive notifications from the player.
final class Audio418940$16 implements TrackInfoFetcher.ResultCallback {
   /**
    * Listener that forwards stream metadata to the outer activity and keeps some status messages.
    */
   final Audio418940 outer;
   final AudioItem item;
   
   Audio418940$16(Audio418940 outer, AudioItem item) {
	   this.outer = outer;
	   this.item = item;
   }

   /**
    * Stream metadata received.
    * @param player metadata of the current stream
    */
   @Override
   public final void onResult(AudioEntry player) {
	   outer.showTrackInfo(item, player);
   }

   /**
    * Status change of the player.
    *
    * @param item status message
    * @param focusGained status code; the message is kept for -1 and -3
    */
   @Override
   public final void onError(String item, int focusGained) {
      // The parameter named item shadows the field item, so lastBadHtml gets the string
      // argument, not the AudioItem.
      switch (focusGained) {
         case -1 :
         // Fall through
         case -3 :
            outer.lastBadHtml = item;
            break;
         default :
            // Nothing to do.
      }
   }
}
