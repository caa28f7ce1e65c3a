/*
 * Loads named text animations from the "animations" config section into a concurrent map keyed by
 * lowercased id, and looks them up without regard to case. Each call to load replaces the whole
 * set, so get and hasAnimations report only what the latest load accepted.
 */
package com.fenvonix.lifestealessentials.hologram.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class AnimationManager {
    private final Map<String, TextAnimation> animations = new ConcurrentHashMap<>();

    public void load(FileConfiguration config) {
        // Clearing first makes a reload drop ids that were removed from the config, and a missing
        // section leaves the manager empty.
        animations.clear();
        ConfigurationSection section = config.getConfigurationSection("animations");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection animationSection = section.getConfigurationSection(id);
            if (animationSection == null) continue;
            // Defaults to 5 ticks and is clamped to at least 1, so a configured 0 or -3 becomes 1.
            int interval = Math.max(1, animationSection.getInt("interval", 5));
            List<Frame> frames = new ArrayList<>();
            for (String text : animationSection.getStringList("frames")) {
                frames.add(new Frame(text));
            }
            TextAnimation anim = new TextAnimation(id, frames, interval);
            // An animation with an empty or missing frame list is skipped, so get never yields one
            // without frames.
            if (anim.isValid()) {
                // Ids that differ only by case share one key, and the later one in the section
                // wins.
                animations.put(id.toLowerCase(), anim);
            }
        }
    }

    public Optional<TextAnimation> get(String id) {
        if (id == null) return Optional.empty();
        // Lowercasing here matches the keys stored by load, so "Rainbow" finds an animation
        // configured as "rainbow".
        return Optional.ofNullable(animations.get(id.toLowerCase()));
    }

    public boolean hasAnimations() {
        return !animations.isEmpty();
    }
}
