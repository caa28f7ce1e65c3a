// Stand-in for the host's Configuration: a root section that may fall back to a defaults configuration.
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
    private Configuration defaults;

    public Configuration getDefaults() { return defaults; }
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
}
