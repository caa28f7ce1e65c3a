/*
 * Holds the hologram id a display follows and the vertical offset added to that hologram's
 * location. Both values can be changed, and they are read whenever the display's location is
 * resolved.
 */
package com.fenvonix.lifestealessentials.display;

public class DisplayAttachment {

    private String hologramId;
    private double offsetY;

    public DisplayAttachment(String hologramId, double offsetY) {
        this.hologramId = hologramId;
        this.offsetY = offsetY;
    }

    public String getHologramId() {
        return hologramId;
    }

    public void setHologramId(String hologramId) {
        this.hologramId = hologramId;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }
}
