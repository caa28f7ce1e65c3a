// Stand-in for the host's PersistentDataType: the value kinds a PersistentDataContainer stores.
package org.bukkit.persistence;

/**
 * This stub is a final class with only BYTE, LONG and STRING. The library's PersistentDataType is
 * an interface with many more types, such as INTEGER and DOUBLE.
 */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE", Byte.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>("LONG", Long.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING", String.class);
    private static final PersistentDataType<?, ?>[] ALL = {BYTE, LONG, STRING};

    private final String name;
    private final Class<C> complexType;

    private PersistentDataType(String name, Class<C> complexType) {
        this.name = name;
        this.complexType = complexType;
    }

    Class<C> complexType() { return complexType; }

    String name() { return name; }

    static PersistentDataType<?, ?> byName(String name) {
        for (PersistentDataType<?, ?> type : ALL) {
            if (type.name.equals(name)) return type;
        }
        throw new IllegalArgumentException("Unknown persistent data type " + name);
    }

    Object fromStored(Object raw) {
        if (complexType == String.class) return String.valueOf(raw);
        Number n = raw instanceof Number num ? num : Double.valueOf(String.valueOf(raw));
        if (complexType == Byte.class) return n.byteValue();
        return n.longValue();
    }
}
