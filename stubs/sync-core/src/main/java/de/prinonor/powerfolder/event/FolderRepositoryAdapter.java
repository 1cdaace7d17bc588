// Stand-in for the sync core's empty folder repository listener; UI listeners by default, so in the event dispatch thread.
package de.prinonor.powerfolder.event;

public abstract class FolderRepositoryAdapter implements FolderRepositoryListener {

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return true;
    }
}
