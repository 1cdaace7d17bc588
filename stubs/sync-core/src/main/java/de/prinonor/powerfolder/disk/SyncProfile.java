// Stand-in for the sync core's synchronization profiles: only the profile the plug-in sets.
package de.prinonor.powerfolder.disk;

public class SyncProfile {

    public static final SyncProfile AUTOMATIC_SYNCHRONIZATION = new SyncProfile(
        "automatic synchronization");

    private final String name;

    private SyncProfile(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
