// Stand-in for the sync core's folder identity: name, id and whether it is a meta folder.
package de.prinonor.powerfolder.disk;

public class FolderInfo {

    private final String name;
    private final String id;
    private final boolean metaFolder;

    public FolderInfo(String name, String id, boolean metaFolder) {
        this.name = name;
        this.id = id;
        this.metaFolder = metaFolder;
    }

    public String getId() {
        return id;
    }

    public boolean isMetaFolder() {
        return metaFolder;
    }

    @Override
    public String toString() {
        return name;
    }
}
