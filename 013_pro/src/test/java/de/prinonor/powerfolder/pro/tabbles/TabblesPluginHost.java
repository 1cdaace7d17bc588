/*
 * Runs the Tabbles plug-in once against a real Controller and shows what it leaves on disk. It
 * points user.home at a scratch or given directory so that every file lands there. Two folders
 * exist before start, and a third is created while the plug-in runs, so both the start path and
 * the new-folder path run. It then prints the new folder's meta-folder sync profile and every XML
 * file under home.
 */
package de.prinonor.powerfolder.pro.tabbles;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Example host: a Controller with two folders in a temporary home (or the directory given as
 * argument) starts the plug-in, joins a third folder and stops the plug-in, then prints the
 * plug-in's config and equivalence files.
 */
public class TabblesPluginHost {

    public static void main(String[] args) throws Exception {
        Path home = args.length > 0
            ? Paths.get(args[0])
            : Files.createTempDirectory("tabbles-home");
        // The plug-in writes its config under Documents/Tabbles/Config, so Documents must exist
        // first.
        Files.createDirectories(home.resolve("Documents"));
        // Changes user.home for the whole JVM; everything after this resolves the home directory
        // here.
        System.setProperty("user.home", home.toString());

        Controller controller = new Controller(new Member("alice", "node-1"));
        FolderRepository repository = controller.getFolderRepository();
        repository.createFolder("Photos", home.resolve("Photos"));
        repository.createFolder("Work", home.resolve("Work"));

        TabblesPlugin plugin = new TabblesPlugin(controller);
        System.out.println("Starting plug-in: " + plugin.getName() + " - "
            + plugin.getDescription());
        plugin.start();
        // Created between start and stop, so only a running plug-in sees it.
        Folder music = repository.createFolder("Music", home.resolve("Music"));
        plugin.stop();

        System.out.println("Meta folder of " + music + ": "
            + repository.getMetaFolderForParent(music.getInfo()).getSyncProfile());
        try (Stream<Path> files = Files.walk(home)) {
            // The cast lets a for-each loop run over the stream's iterator; try-with-resources
            // closes the walk.
            for (Path file : (Iterable<Path>) files.filter(
                p -> p.toString().endsWith(".xml"))::iterator)
            {
                System.out.println("== " + file);
                System.out.println(new String(Files.readAllBytes(file), "UTF-8"));
            }
        }
    }
}
