package com.mivorio.dev752692.app851250;

/** A playlist screen whose track-info step runs through Audio418940$16 to $19. */
public class Audio418940 extends Audio418840 {
    String currentUrl;
}
