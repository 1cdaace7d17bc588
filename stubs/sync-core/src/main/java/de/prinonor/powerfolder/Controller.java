// Stand-in for the sync core's Controller: this node's identity, its config, a scheduler and the folder repository.
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.disk.FolderRepository;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Controller {

    private final Member mySelf;
    private final Properties config = new Properties();
    private final FolderRepository folderRepository = new FolderRepository();
    private final ScheduledExecutorService scheduler = Executors
        .newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Controller scheduler");
            t.setDaemon(true);
            return t;
        });

    public Controller(Member mySelf) {
        this.mySelf = mySelf;
    }

    public Member getMySelf() {
        return mySelf;
    }

    public Properties getConfig() {
        return config;
    }

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    /** Runs the task once after the delay in milliseconds. */
    public void schedule(Runnable task, long delay) {
        scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
    }
}
