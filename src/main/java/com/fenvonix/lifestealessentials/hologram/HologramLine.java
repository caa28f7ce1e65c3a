/*
 * Holds one hologram line's text, animation setting and click action. Every constructor and setter
 * turns null text into "" and a null click action into ClickAction.none(), so getters never return
 * null for those two.
 */
package com.fenvonix.lifestealessentials.hologram;

public class HologramLine {

    private String text;
    private boolean animated;
    private String animationId;
    private ClickAction clickAction;

    public HologramLine(String text) {
        this(text, false, null, ClickAction.none());
    }

    public HologramLine(String text, boolean animated, String animationId, ClickAction clickAction) {
        this.text = text == null ? "" : text;
        this.animated = animated;
        this.animationId = animationId;
        this.clickAction = clickAction == null ? ClickAction.none() : clickAction;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public String getAnimationId() {
        return animationId;
    }

    /**
     * Unlike setAnimated, this also sets the animated flag: it is true only for a non-null,
     * non-blank id, and clearing the id turns animation off.
     */
    public void setAnimation(String animationId) {
        this.animationId = animationId;
        this.animated = animationId != null && !animationId.isBlank();
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    public void setClickAction(ClickAction clickAction) {
        this.clickAction = clickAction == null ? ClickAction.none() : clickAction;
    }

    public enum ClickType {
        RUN_COMMAND,
        SUGGEST_COMMAND,
        OPEN_GUI,
        NONE
    }

    /**
     * Immutable pairing of a click type and its value; a null type becomes NONE and a null value
     * becomes "".
     */
    public static final class ClickAction {
        private final ClickType type;
        private final String value;

        public ClickAction(ClickType type, String value) {
            this.type = type == null ? ClickType.NONE : type;
            this.value = value == null ? "" : value;
        }

        public ClickType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public static ClickAction none() {
            return new ClickAction(ClickType.NONE, "");
        }
    }
}
