// Stand-in for the sync core's synchronized folder: a local directory with its identity and sync profile.
package de.prinonor.powerfolder.disk;

import java.nio.file.Path;

public class Folder {

    private final FolderInfo info;
    private final Path localBase;
    private volatile SyncProfile syncProfile;
    private volatile boolean scanRecommended;

    public Folder(FolderInfo info, Path localBase) {
        this.info = info;
        this.localBase = localBase;
    }

    public FolderInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public Path getLocalBase() {
        return localBase;
    }

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(SyncProfile syncProfile) {
        this.syncProfile = syncProfile;
    }

    /** Asks for a full scan of the local base at the next maintenance run. */
    public void recommendScanOnNextMaintenance(boolean recommend) {
        this.scanRecommended = recommend;
    }

    @Override
    public String toString() {
        return info + " @ " + localBase;
    }
}
