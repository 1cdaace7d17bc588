// Stand-in for the sync core's folder repository event: the folder it is about.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderInfo;

import java.util.EventObject;

public class FolderRepositoryEvent extends EventObject {

    private final transient Folder folder;

    public FolderRepositoryEvent(Object source, Folder folder) {
        super(source);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }

    public FolderInfo getFolderInfo() {
        return folder.getInfo();
    }
}
