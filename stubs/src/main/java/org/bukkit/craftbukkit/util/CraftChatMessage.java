// Stand-in for the host's CraftChatMessage: legacy (section sign) text to the internal chat component.
package org.bukkit.craftbukkit.util;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.network.chat.Component;

public final class CraftChatMessage {
    private CraftChatMessage() { }

    public static Component fromStringOrNull(String message) {
        if (message == null || message.isEmpty()) return null;
        return new Component(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
