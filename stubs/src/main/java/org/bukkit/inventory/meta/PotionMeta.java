// Stand-in for the host's PotionMeta: a potion item's base potion (type, extended, upgraded).
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

/**
 * Only the base potion is kept here; the library's PotionMeta also holds custom effects and a
 * color, which this stub neither stores nor serializes.
 */
public class PotionMeta extends ItemMeta {
    private PotionData base = new PotionData(PotionType.WATER);

    public PotionData getBasePotionData() { return base; }

    @Override
    public PotionMeta clone() { return (PotionMeta) super.clone(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        out.put("potion", base.getType().name());
        if (base.isExtended()) out.put("potion-extended", true);
        if (base.isUpgraded()) out.put("potion-upgraded", true);
        return out;
    }

    @Override
    public void deserialize(Map<?, ?> in) {
        super.deserialize(in);
        if (in.get("potion") != null) {
            base = new PotionData(PotionType.valueOf(String.valueOf(in.get("potion"))),
                    Boolean.TRUE.equals(in.get("potion-extended")), Boolean.TRUE.equals(in.get("potion-upgraded")));
        }
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(((PotionMeta) o).base, base); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + base.hashCode(); }
}
