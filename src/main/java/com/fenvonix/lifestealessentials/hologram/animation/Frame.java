/*
 * Holds one line of animation text and stores null as an empty string.
 */
package com.fenvonix.lifestealessentials.hologram.animation;

public class Frame {
    private final String text;

    public Frame(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
