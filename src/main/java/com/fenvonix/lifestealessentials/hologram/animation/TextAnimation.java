/*
 * Holds an animation's frames and tick interval and maps a running tick count to the text to show.
 * The interval is clamped to at least 1, so frameAt never divides by zero.
 */
package com.fenvonix.lifestealessentials.hologram.animation;

import java.util.ArrayList;
import java.util.List;

public class TextAnimation {
    private final String id;
    private final List<Frame> frames;
    private final int intervalTicks;

    public TextAnimation(String id, List<Frame> frames, int intervalTicks) {
        this.id = id;
        this.frames = frames == null ? List.of() : new ArrayList<>(frames);
        this.intervalTicks = Math.max(1, intervalTicks);
    }

    public String getId() {
        return id;
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public int getIntervalTicks() {
        return intervalTicks;
    }

    public boolean isValid() {
        return !frames.isEmpty();
    }

    public String frameAt(long tick) {
        if (frames.isEmpty()) return "";
        // With an interval of 5 and 3 frames, tick 12 gives 12/5=2 and 2%3=2, the third frame.
        // Tick 15 gives 3%3=0, which wraps back to the first frame.
        int idx = (int) ((tick / intervalTicks) % frames.size());
        // A negative tick gives a negative remainder, and the clamp turns it into frame 0.
        return frames.get(Math.max(0, idx)).getText();
    }
}
