package com.velvitia.base.util;

/**
 * What OverlayBanner reads and clears: the screen orientation and whether a button banner or a
 * timed banner is on the window manager now. Whoever adds a banner sets the flag under lock.
 */
public final class OverlayState {

    public static final Object lock = new Object();
    public static boolean landscape = false;
    public static boolean dialogShown = false;
    public static boolean timedShown = false;

    private OverlayState() {}
}
