/*
 * Single-method callback, so an anonymous class or lambda can deliver a track's tags.
 */
package com.mivorio.dev752692.app851250;

/** Receives the metadata of a track for its info dialog; data may be null. */
interface DialogCallback {
    void onComplete(DialogData data);
}
