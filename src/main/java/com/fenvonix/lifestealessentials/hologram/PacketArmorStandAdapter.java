/*
 * Shows per-player floating text lines as armor stands that exist only in packets sent to one
 * player, by reaching into server internals through reflection. The constructor looks up every
 * class, method, field and constructor once, picking among differing signatures by their shape,
 * and records whether the pieces it needs were all found. spawnLine builds an armor stand entity
 * that this code never adds to the level, sends an add-entity packet and then an entity-data
 * packet, and returns a handle with the entity id and the entity itself. updateLine renames that
 * same entity and resends its data, and removeLines sends a remove packet for ids, such as those
 * from toEntityIds. Each operation returns quietly, or returns null, when lookups failed or any
 * call throws.
 */
package com.fenvonix.lifestealessentials.hologram;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class PacketArmorStandAdapter {

    private final Class<?> craftPlayerClass;
    private final Class<?> craftWorldClass;
    private final Class<?> armorStandClass;
    private final Class<?> entityTypeClass;
    private final Class<?> entityClass;

    private final Method craftPlayerHandle;
    private final Method craftWorldHandle;
    private final Field connectionField;
    private final Method sendPacketMethod;
    private final Constructor<?> armorStandCtor;
    private final Constructor<?> addEntityCtor;
    private final Constructor<?> setEntityDataCtor;
    private final Constructor<?> removeEntitiesCtor;

    private final Method entityGetId;
    private final Method entityGetEntityData;
    private final Method synchedPackDirty;

    private final Method setCustomName;
    private final Method setCustomNameVisible;
    private final Method setInvisible;
    private final Method setNoGravity;
    private final Method setMarker;
    private final Method setSilent;
    private final Method setInvulnerable;

    private final Method craftChatMessageFromString;

    /**
     * Number of parameters on the chosen send method; sendPacket uses it to decide whether the
     * packet needs extra padding arguments.
     */
    private final int sendPacketParamCount;
    /**
     * True only when the lookups ran without throwing and the send method, the four constructors
     * and the chat converter are all non-null; every other member checks it before touching the
     * reflected handles.
     */
    private final boolean available;

    PacketArmorStandAdapter() {
        boolean ok;
        Class<?> cCraftPlayer = null;
        Class<?> cCraftWorld = null;
        Class<?> cArmorStand = null;
        Class<?> cEntityType = null;
        Class<?> cEntity = null;
        Method mCraftPlayerHandle = null;
        Method mCraftWorldHandle = null;
        Field fConnection = null;
        Method mSend = null;
        Constructor<?> ctorArmorStand = null;
        Constructor<?> ctorAdd = null;
        Constructor<?> ctorMeta = null;
        Constructor<?> ctorRemove = null;
        Method mGetId = null;
        Method mGetData = null;
        Method mPackDirty = null;
        Method mSetName = null;
        Method mSetNameVisible = null;
        Method mSetInvisible = null;
        Method mSetNoGravity = null;
        Method mSetMarker = null;
        Method mSetSilent = null;
        Method mSetInvulnerable = null;
        Method mCraftChat = null;
        int mSendPacketParamCount = 0;

        try {
            // CraftBukkit classes sit under the same package as the server implementation class,
            // so the craft lookups follow whatever package the running server uses.
            String craftRoot = Bukkit.getServer().getClass().getPackageName();
            cCraftPlayer = Class.forName(craftRoot + ".entity.CraftPlayer");
            cCraftWorld = Class.forName(craftRoot + ".CraftWorld");
            cArmorStand = Class.forName("net.minecraft.world.entity.decoration.ArmorStand");
            cEntityType = Class.forName("net.minecraft.world.entity.EntityType");
            cEntity = Class.forName("net.minecraft.world.entity.Entity");
            Class<?> cPacket = Class.forName("net.minecraft.network.protocol.Packet");
            Class<?> cAdd = Class.forName("net.minecraft.network.protocol.game.ClientboundAddEntityPacket");
            Class<?> cMeta = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
            Class<?> cRemove = Class.forName("net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket");
            Class<?> cCraftChatMessage = Class.forName(craftRoot + ".util.CraftChatMessage");

            mCraftPlayerHandle = cCraftPlayer.getMethod("getHandle");
            mCraftWorldHandle = cCraftWorld.getMethod("getHandle");

            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            Class<?> serverGamePacketListenerClass = Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
            // getField sees only public fields, so this lookup throws, and marks the adapter
            // unavailable, if connection is not public.
            fConnection = serverPlayerClass.getField("connection");

            mSend = resolveSendPacketMethod(serverGamePacketListenerClass, cPacket);
            if (mSend != null) {
                mSendPacketParamCount = mSend.getParameterCount();
            }

            ctorArmorStand = resolveArmorStandConstructor(cArmorStand, cEntityType);
            ctorAdd = resolveAddPacketCtor(cAdd, cEntity);
            ctorMeta = resolveMetadataPacketCtor(cMeta);
            ctorRemove = resolveRemovePacketCtor(cRemove);

            mGetId = cEntity.getMethod("getId");
            mGetData = cEntity.getMethod("getEntityData");
            mPackDirty = Class.forName("net.minecraft.network.syncher.SynchedEntityData").getMethod("packDirty");

            Class<?> nmsComponent = Class.forName("net.minecraft.network.chat.Component");
            mSetName = cEntity.getMethod("setCustomName", nmsComponent);
            mSetNameVisible = cEntity.getMethod("setCustomNameVisible", boolean.class);
            mSetInvisible = cEntity.getMethod("setInvisible", boolean.class);
            mSetNoGravity = cEntity.getMethod("setNoGravity", boolean.class);
            mSetMarker = cArmorStand.getMethod("setMarker", boolean.class);
            mSetSilent = cEntity.getMethod("setSilent", boolean.class);
            mSetInvulnerable = cEntity.getMethod("setInvulnerable", boolean.class);
            mCraftChat = resolveCraftChatMethod(cCraftChatMessage);

            // Lookups done with getMethod, getField or Class.forName throw when absent and land in
            // the catch below; the resolver helpers return null instead, so their results are
            // checked here.
            ok = mSend != null
                    && ctorArmorStand != null
                    && ctorAdd != null
                    && ctorMeta != null
                    && ctorRemove != null
                    && mCraftChat != null;
        } catch (Throwable ignored) {
            ok = false;
        }

        // Fields are assigned once, after the try, so the final fields stay definitely assigned
        // even when a lookup fails part way; values never found remain null behind the available
        // flag.
        this.craftPlayerClass = cCraftPlayer;
        this.craftWorldClass = cCraftWorld;
        this.armorStandClass = cArmorStand;
        this.entityTypeClass = cEntityType;
        this.entityClass = cEntity;
        this.craftPlayerHandle = mCraftPlayerHandle;
        this.craftWorldHandle = mCraftWorldHandle;
        this.connectionField = fConnection;
        this.sendPacketMethod = mSend;
        this.armorStandCtor = ctorArmorStand;
        this.addEntityCtor = ctorAdd;
        this.setEntityDataCtor = ctorMeta;
        this.removeEntitiesCtor = ctorRemove;
        this.entityGetId = mGetId;
        this.entityGetEntityData = mGetData;
        this.synchedPackDirty = mPackDirty;
        this.setCustomName = mSetName;
        this.setCustomNameVisible = mSetNameVisible;
        this.setInvisible = mSetInvisible;
        this.setNoGravity = mSetNoGravity;
        this.setMarker = mSetMarker;
        this.setSilent = mSetSilent;
        this.setInvulnerable = mSetInvulnerable;
        this.craftChatMessageFromString = mCraftChat;
        this.sendPacketParamCount = mSendPacketParamCount;
        this.available = ok;
    }

    boolean isAvailable() {
        return available;
    }

    LineHandle spawnLine(Player player, Location location, String text) {
        // A missing world is rejected here because createArmorStand casts the world and takes its
        // handle.
        if (!available || player == null || location == null || location.getWorld() == null) return null;
        try {
            Object entity = createArmorStand(location, text);
            if (entity == null) return null;
            // The add packet is sent before the data packet so the client already knows the entity
            // id that the data packet refers to.
            Object spawnPacket = addEntityCtor.newInstance(entity);
            sendPacket(player, spawnPacket);
            sendMetadata(player, entity);
            // The entity object is kept in the handle so updateLine can change and repack the same
            // instance instead of building a new one.
            return new LineHandle((Integer) entityGetId.invoke(entity), entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    void updateLine(Player player, LineHandle handle, String text) {
        if (!available || player == null || handle == null || handle.nmsEntity == null) return;
        try {
            Object component = toNmsComponent(text);
            // The new name is set on the retained entity so sendMetadata can pack it into a data
            // packet for this one player.
            setCustomName.invoke(handle.nmsEntity, component);
            sendMetadata(player, handle.nmsEntity);
        } catch (Throwable ignored) {
        }
    }

    void removeLines(Player player, int[] entityIds) {
        if (!available || player == null || entityIds == null || entityIds.length == 0) return;
        try {
            // The int array is passed explicitly as the single argument to the int-array
            // constructor chosen by resolveRemovePacketCtor.
            Object packet = removeEntitiesCtor.newInstance(new Object[]{entityIds});
            sendPacket(player, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * An empty list gives an empty array, which removeLines ignores; a null list throws
     * NullPointerException here.
     */
    int[] toEntityIds(List<LineHandle> lines) {
        int[] ids = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            ids[i] = lines.get(i).entityId;
        }
        return ids;
    }

    private Object createArmorStand(Location location, String text) throws Exception {
        // The cast throws if the world is not a CraftWorld, and spawnLine's catch turns that into
        // a null result.
        Object craftWorld = craftWorldClass.cast(location.getWorld());
        Object serverLevel = craftWorldHandle.invoke(craftWorld);
        Object entity = buildArmorStand(serverLevel, location.getX(), location.getY(), location.getZ());
        if (entity == null) return null;

        Object component = toNmsComponent(text);
        setCustomName.invoke(entity, component);
        // These flags make the stand itself invisible, weightless, silent and inert, so only its
        // visible name shows to the player.
        setCustomNameVisible.invoke(entity, true);
        setInvisible.invoke(entity, true);
        setNoGravity.invoke(entity, true);
        setMarker.invoke(entity, true);
        setSilent.invoke(entity, true);
        setInvulnerable.invoke(entity, true);
        return entity;
    }

    private Object buildArmorStand(Object serverLevel, double x, double y, double z) throws Exception {
        // Construction is chosen by arity, matching the two constructor shapes that
        // resolveArmorStandConstructor accepts; any other shape yields null.
        Class<?>[] params = armorStandCtor.getParameterTypes();
        if (params.length == 4) {
            // (World, x, y, z)
            return armorStandCtor.newInstance(serverLevel, x, y, z);
        }
        if (params.length == 2 && entityTypeClass != null) {
            // (EntityType, World)
            Field armorStandField = entityTypeClass.getField("ARMOR_STAND");
            // ARMOR_STAND is a static field, so it is read with a null instance.
            Object armorStandType = armorStandField.get(null);
            Object entity = armorStandCtor.newInstance(armorStandType, serverLevel);
            // The two-argument constructor takes no coordinates, so the position is set here,
            // before spawnLine builds the add packet from this entity.
            Method setPos = entityClass.getMethod("setPos", double.class, double.class, double.class);
            setPos.invoke(entity, x, y, z);
            return entity;
        }
        return null;
    }

    private void sendMetadata(Player player, Object entity) throws Exception {
        Object synchedData = entityGetEntityData.invoke(entity);
        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) synchedPackDirty.invoke(synchedData);
        // A null result is replaced with an empty list so the data packet can still be built.
        if (values == null) values = new ArrayList<>();
        // The int cast unboxes the Integer returned by invoke to match the constructor's int
        // parameter.
        Object packet = setEntityDataCtor.newInstance((int) entityGetId.invoke(entity), values);
        sendPacket(player, packet);
    }

    private void sendPacket(Player player, Object packet) throws Exception {
        Object craft = craftPlayerClass.cast(player);
        Object handle = craftPlayerHandle.invoke(craft);
        Object connection = connectionField.get(handle);
        // With a single parameter the packet is passed alone; otherwise the extra slots are filled
        // with null, so a count of 2 sends {packet, null}.
        if (sendPacketParamCount <= 1) {
            sendPacketMethod.invoke(connection, packet);
            return;
        }
        Object[] args = new Object[sendPacketParamCount];
        args[0] = packet;
        for (int i = 1; i < sendPacketParamCount; i++) {
            args[i] = null;
        }
        sendPacketMethod.invoke(connection, args);
    }

    private Object toNmsComponent(String raw) throws Exception {
        // Alternate colour codes are translated, so "&aHi" becomes "Hi" prefixed with the green
        // colour code; null text becomes an empty string first.
        String colored = ChatColor.translateAlternateColorCodes('&', Objects.toString(raw, ""));
        if (craftChatMessageFromString == null) return null;
        Class<?>[] params = craftChatMessageFromString.getParameterTypes();
        Object result;
        if (params.length == 1) {
            // fromStringOrNull(String) or fromString(String)
            result = craftChatMessageFromString.invoke(null, colored);
        } else if (params.length == 2 && params[1] == boolean.class) {
            // fromString(String, boolean)
            result = craftChatMessageFromString.invoke(null, colored, true);
        } else {
            // Fallback for an unknown signature: the string goes first and every later parameter
            // gets a primitive zero or false, or null for object types.
            Object[] args = new Object[params.length];
            args[0] = colored;
            for (int i = 1; i < params.length; i++) {
                args[i] = params[i].isPrimitive() ? primitiveDefault(params[i]) : null;
            }
            result = craftChatMessageFromString.invoke(null, args);
        }
        // Some converter variants return an array of components; its first element is used, and an
        // empty array gives null.
        if (result instanceof Object[] array) {
            return array.length == 0 ? null : array[0];
        }
        return result;
    }

    /**
     * The first packet-taking method with one parameter wins at once; otherwise the first
     * multi-parameter one whose name contains send or packet is kept, and since getMethods has no
     * fixed order, which one that is depends on reflection order.
     */
    private static Method resolveSendPacketMethod(Class<?> connectionClass, Class<?> packetClass) {
        Method oneArg = null;
        Method multiArg = null;
        for (Method method : connectionClass.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 0 || !packetClass.isAssignableFrom(params[0])) continue;
            if (params.length == 1) {
                oneArg = method;
                break;
            }
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (multiArg == null && (methodName.contains("send") || methodName.contains("packet"))) {
                multiArg = method;
            }
        }
        return oneArg != null ? oneArg : multiArg;
    }

    /**
     * Preference order is fromStringOrNull(String), then fromString(String, boolean), then
     * fromString(String), then any case-insensitive match of either name whose first parameter is
     * a String.
     */
    private static Method resolveCraftChatMethod(Class<?> craftChatMessageClass) {
        try {
            return craftChatMessageClass.getMethod("fromStringOrNull", String.class);
        } catch (NoSuchMethodException ignored) {
            try {
                return craftChatMessageClass.getMethod("fromString", String.class, boolean.class);
            } catch (NoSuchMethodException ignored2) {
            }
            try {
                return craftChatMessageClass.getMethod("fromString", String.class);
            } catch (NoSuchMethodException ignored3) {
            }
            for (Method method : craftChatMessageClass.getMethods()) {
                if (!method.getName().equalsIgnoreCase("fromString") && !method.getName().equalsIgnoreCase("fromStringOrNull")) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length >= 1 && params[0] == String.class) {
                    return method;
                }
            }
            return null;
        }
    }

    /**
     * Boxed zero or false values for primitive parameters, since reflection cannot pass null where
     * a primitive is expected.
     */
    private static Object primitiveDefault(Class<?> primitiveType) {
        if (primitiveType == boolean.class) return false;
        if (primitiveType == byte.class) return (byte) 0;
        if (primitiveType == short.class) return (short) 0;
        if (primitiveType == int.class) return 0;
        if (primitiveType == long.class) return 0L;
        if (primitiveType == float.class) return 0f;
        if (primitiveType == double.class) return 0d;
        if (primitiveType == char.class) return '\0';
        return null;
    }

    /**
     * The first pass prefers a four-parameter constructor ending in three doubles without checking
     * the first parameter; the second accepts a two-parameter one whose first parameter can take
     * an EntityType.
     */
    private static Constructor<?> resolveArmorStandConstructor(Class<?> armorStandClass, Class<?> entityTypeClass) {
        for (Constructor<?> ctor : armorStandClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 4
                    && params[1] == double.class
                    && params[2] == double.class
                    && params[3] == double.class) {
                return ctor;
            }
        }
        for (Constructor<?> ctor : armorStandClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 2
                    && entityTypeClass != null
                    && params[0].isAssignableFrom(entityTypeClass)) {
                return ctor;
            }
        }
        return null;
    }

    /**
     * Accepts the first public one-parameter constructor that can take an Entity, which spawnLine
     * calls with the unspawned armor stand.
     */
    private static Constructor<?> resolveAddPacketCtor(Class<?> addPacketClass, Class<?> entityClass) {
        for (Constructor<?> ctor : addPacketClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 1 && params[0].isAssignableFrom(entityClass)) {
                return ctor;
            }
        }
        return null;
    }

    /**
     * Requires an (int id, List values) shape, matching how sendMetadata passes the entity id and
     * packed data values.
     */
    private static Constructor<?> resolveMetadataPacketCtor(Class<?> metaPacketClass) {
        for (Constructor<?> ctor : metaPacketClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 2 && params[0] == int.class && List.class.isAssignableFrom(params[1])) {
                return ctor;
            }
        }
        return null;
    }

    /**
     * Requires a single int-array parameter so removeLines can pass all ids in one packet.
     */
    private static Constructor<?> resolveRemovePacketCtor(Class<?> removePacketClass) {
        for (Constructor<?> ctor : removePacketClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 1 && params[0].isArray() && params[0].getComponentType() == int.class) {
                return ctor;
            }
        }
        return null;
    }

    /**
     * Pairs the id used for removal with the entity object reused for updates; both fields are
     * final and read only by the enclosing adapter.
     */
    static final class LineHandle {
        private final int entityId;
        private final Object nmsEntity;

        LineHandle(int entityId, Object nmsEntity) {
            this.entityId = entityId;
            this.nmsEntity = nmsEntity;
        }
    }
}
