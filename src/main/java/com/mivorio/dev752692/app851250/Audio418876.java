package com.mivorio.dev752692.app851250;

/** A playlist screen whose track-info step runs through Audio418876$16 to $19. */
public class Audio418876 extends Audio418840 {
}
