package com.mivorio.dev752692.app851250;

// When we don't need to find the title / artist.
final class Audio418940$18 implements Runnable {
   /**
    * Sets the track details from the item alone, with title, artist and album left empty.
    */
   final Audio418940 outer;
   final AudioItem item;
   
   Audio418940$18(Audio418940 outer, AudioItem item) {
	   this.outer = outer;
	   this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audio418940.clearTrackInfoLoading(outer);
      // Unlike the track-info path, prepareTrackInfoDialog runs here before the details are replaced.
      Audio418940.prepareTrackInfoDialog(outer);
      // Save the track details.
      outer.currentUrl = item.url;
      outer.trackInfoTitle = "";
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio418940.bindTrackInfoFields(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
