/*
 * Holds two fixed tables of integer ids: a list of 22 entries and a list of 6. Every entry of the
 * short list also appears in the long one, in the same relative order. The class holds nothing
 * else, so callers read both arrays directly through the static fields.
 */
package de.prinomex.notificationToggle.l;

public abstract class ToggleIconIds {

    /**
     * Drawable resource ids of the icons
     */
    public static final int[] icons = new int[]{
            2131165388,
            2131165419,
            2131165346,
            2131165347,
            2131165317,
            2131165318,
            2131165324,
            2131165325,
            2131165315,
            2131165320,
            2131165322,
            2131165296,
            2131165295,
            2131165291,
            2131165290,
            2131165401,
            2131165400,
            2131165398,
            2131165403,
            2131165407,
            2131165408,
            2131165405
    };

    /**
     * Subset of the icon resource ids above
     */
    public static final int[] smallIcons = new int[]{
            2131165388,
            2131165419,
            2131165347,
            2131165325,
            2131165296,
            2131165408
    };
}
