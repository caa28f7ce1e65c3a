// Stand-in for the host's SoundCategory: the volume channel a sound plays on.
package org.bukkit;

public enum SoundCategory {
    MASTER, MUSIC
}
