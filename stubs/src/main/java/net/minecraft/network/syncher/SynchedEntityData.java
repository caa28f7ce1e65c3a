// Stand-in for the host's internal synced entity data: named values, of which the changed ones are packed for a packet.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynchedEntityData {
    public record DataValue(String name, Object value) { }

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new LinkedHashSet<>();

    public void set(String name, Object value) {
        values.put(name, value);
        dirty.add(name);
    }

    public List<DataValue> packDirty() {
        if (dirty.isEmpty()) return null;
        List<DataValue> packed = new ArrayList<>();
        for (String name : dirty) packed.add(new DataValue(name, values.get(name)));
        dirty.clear();
        return packed;
    }
}
