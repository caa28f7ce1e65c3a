// Stand-in for the host's ProfileProperty: one named property (e.g. "textures") of a player profile.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {
    public String getName() { return name; }
    public String getValue() { return value; }
}
