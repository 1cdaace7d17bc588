// Stand-in for the sync core's folder repository listener.
package de.prinonor.powerfolder.event;

public interface FolderRepositoryListener {

    void folderCreated(FolderRepositoryEvent e);

    void folderMoved(FolderRepositoryEvent e);

    /** @return true to be called in the AWT event dispatch thread. */
    boolean fireInEventDispatchThread();
}
