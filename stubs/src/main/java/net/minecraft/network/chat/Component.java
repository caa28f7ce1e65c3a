// Stand-in for the host's internal chat component, as reached by reflection (hologram packets): wraps an adventure Component.
package net.minecraft.network.chat;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class Component {
    private final net.kyori.adventure.text.Component adventure;

    public Component(net.kyori.adventure.text.Component adventure) {
        this.adventure = adventure;
    }

    public String getString() { return PlainTextComponentSerializer.plainText().serialize(adventure); }

    @Override
    public String toString() { return getString(); }
}
