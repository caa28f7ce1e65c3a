// Stand-in for the host's Attribute: entity attributes.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH
}
