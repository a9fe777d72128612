package com.mivorio.dev752692.app851250;

// Inner class to receive notifications from the title / artist retriever.
final class Audio418940$17 implements DialogCallback {
   final Audio418940 outer;
   final AudioItem item;
   
   Audio418940$17(Audio418940 outer, AudioItem item) {
	   this.outer = outer;
	   this.item = item;
   }

   /**
    * All details retrieved and ready to go.
    * @param details details retrieved (may be <code>null</code>)
    */
   @Override
   public final void onComplete(DialogData details) {
      // Dialog 3 is removed first. Dialog 2 is shown last, after every detail field and
      // detailsChanged are set.
      outer.removeDialog(3);
      Audio418940.clearTrackInfoLoading(outer);
      // Save the track details.
      outer.currentUrl = item.url;
      if (details != null) {
	      outer.trackInfoTitle = details.title;
    	  outer.trackInfoArtist = details.artist;
    	  outer.trackInfoAlbum = details.album;
      } else {
	      // Null details clear the title, artist and album to empty strings rather than keep
	      // values from the previous track.
	      outer.trackInfoTitle = "";
    	  outer.trackInfoArtist = "";
    	  outer.trackInfoAlbum = "";
      }
      // Extra info is always cleared, whether or not details arrived.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio418940.bindTrackInfoFields(outer);
      outer.showingTrackInfo = true;
      Audio418940.prepareTrackInfoDialog(outer);
      outer.showDialog(2);
   }
}
