// Stand-in for the host's PersistentDataType: the value kinds a PersistentDataContainer stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE", Byte.class);
    public static final PersistentDataType<Short, Short> SHORT = new PersistentDataType<>("SHORT", Short.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>("INTEGER", Integer.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>("LONG", Long.class);
    public static final PersistentDataType<Float, Float> FLOAT = new PersistentDataType<>("FLOAT", Float.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>("DOUBLE", Double.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING", String.class);
    static final PersistentDataType<?, ?>[] ALL = {BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING};

    private final String name;
    private final Class<C> complexType;

    private PersistentDataType(String name, Class<C> complexType) {
        this.name = name;
        this.complexType = complexType;
    }

    public Class<C> getComplexType() { return complexType; }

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
        if (complexType == Short.class) return n.shortValue();
        if (complexType == Integer.class) return n.intValue();
        if (complexType == Long.class) return n.longValue();
        if (complexType == Float.class) return n.floatValue();
        return n.doubleValue();
    }
}
