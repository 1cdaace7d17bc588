// Stand-in for the sync core's folder repository: joined folders, each with a meta folder, and their listeners.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FolderRepository {

    /** Meta folders live in this subdirectory of their parent's local base. */
    public static final String META_FOLDER_DIR = ".meta";

    private final List<Folder> folders = new CopyOnWriteArrayList<>();
    private final Map<String, Folder> metaFolders = new ConcurrentHashMap<>();
    private final List<FolderRepositoryListener> listeners = new CopyOnWriteArrayList<>();

    public void addFolderRepositoryListener(FolderRepositoryListener listener) {
        listeners.add(listener);
    }

    public Collection<Folder> getFolders() {
        return new ArrayList<>(folders);
    }

    /** @return the meta folder of the given folder, or null if it has none. */
    public Folder getMetaFolderForParent(FolderInfo parent) {
        return metaFolders.get(parent.getId());
    }

    /**
     * Joins the directory as a new folder with its meta folder, creating both directories, and
     * tells the listeners.
     */
    public Folder createFolder(String name, Path localBase) throws IOException {
        String id = UUID.randomUUID().toString();
        Folder folder = new Folder(new FolderInfo(name, id, false), localBase);
        Folder metaFolder = new Folder(new FolderInfo(name, id, true),
            localBase.resolve(META_FOLDER_DIR));
        Files.createDirectories(metaFolder.getLocalBase());
        metaFolders.put(id, metaFolder);
        folders.add(folder);
        fireFolderCreated(new FolderRepositoryEvent(this, folder));
        return folder;
    }

    private void fireFolderCreated(FolderRepositoryEvent e) {
        for (FolderRepositoryListener listener : listeners) {
            if (listener.fireInEventDispatchThread()) {
                EventQueue.invokeLater(() -> listener.folderCreated(e));
            } else {
                listener.folderCreated(e);
            }
        }
    }
}
