/*
 * Plain holder of four tags; fields start null, so a tag never set stays null.
 */
package com.mivorio.dev752692.app851250;

/** The tags of a track shown in its info dialog. */
class DialogData {
    String title;
    String artist;
    String album;
    String year;
}
