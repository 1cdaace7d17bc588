// Stand-in for the sync core's config entries of the licensed edition: values kept in the Controller's config.
package de.prinonor.powerfolder;

public enum ConfigurationProEntry {

    LICENSE_KEY("license.key"), LICENSE_EMAIL("license.email");

    private final String configKey;

    ConfigurationProEntry(String configKey) {
        this.configKey = configKey;
    }

    public String getValue(Controller controller) {
        return controller.getConfig().getProperty(configKey);
    }

    /** A null value removes the entry. */
    public void setValue(Controller controller, String value) {
        if (value == null) {
            controller.getConfig().remove(configKey);
        } else {
            controller.getConfig().setProperty(configKey, value);
        }
    }
}
