/*
 * Checks the Tabbles plug-in's files. These are a config.xml under the home directory's
 * Documents/Tabbles/Config, and one equivalence file per folder in that folder's meta-folder
 * Tabbles directory. Each test redirects user.home to a temporary folder and restores it
 * afterwards, because the plug-in resolves its paths from that property. The tests cover folders
 * present at start, folders created later, a config that already exists or cannot be read, and
 * stopping when no external program runs.
 */
package de.prinonor.powerfolder.pro.tabbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.SyncProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TabblesPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldHome;
    private Path home;
    private Controller controller;
    private FolderRepository repository;
    private TabblesPlugin plugin;

    @Before
    public void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        // The real path resolves any links in the temporary folder, so the path strings compared
        // later match those the plug-in writes.
        home = tmp.getRoot().toPath().toRealPath();
        Files.createDirectories(home.resolve("Documents"));
        System.setProperty("user.home", home.toString());
        // "node/1" encodes to "bm9kZS8x"; the client id keeps only what a file name may hold.
        controller = new Controller(new Member("alice", "node/1"));
        repository = controller.getFolderRepository();
        plugin = new TabblesPlugin(controller);
    }

    @After
    public void tearDown() {
        // Put back so later tests in the same JVM see the original home.
        System.setProperty("user.home", oldHome);
    }

    private Path configFile() {
        return home.resolve("Documents/Tabbles/Config/config.xml");
    }

    private Path tabblesDir(Folder folder) {
        return repository.getMetaFolderForParent(folder.getInfo()).getLocalBase()
            .resolve("Tabbles");
    }

    private static Element read(Path file) throws Exception {
        Document doc = new SAXReader().read(file.toFile());
        return doc.getRootElement();
    }

    /**
     * Counts the elements of that name whose path attribute equals the given path; the tests use
     * it to require exactly one entry per folder.
     */
    private static int count(Element root, String name, Path path) {
        int n = 0;
        for (Element e : root.elements(name)) {
            n += e.attributeValue("path").equals(path.toString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startWritesConfigAndOneEquivalenceFilePerFolder() throws Exception {
        Folder photos = repository.createFolder("Photos", home.resolve("Photos"));
        Folder work = repository.createFolder("Work", home.resolve("Work"));

        plugin.start();

        Element config = read(configFile());
        // The id is the user name, '@', then the encoded node id with only file-name characters
        // kept.
        assertEquals("alice@bm9kZS8x", config.attributeValue("unique_network_id"));
        assertEquals("True", config.attributeValue("cloud_sharing_enabled"));
        assertEquals("True", config.attributeValue("powerfolder_integration"));
        // With no license in the config, the plug-in writes this key.
        assertEquals("powerfolder-beta-2010",
            config.element("license").attributeValue("key"));
        for (Folder folder : new Folder[]{photos, work}) {
            assertEquals(1, count(config, "cloud_sharing_input_folder", tabblesDir(folder)));
            assertEquals(1, count(config, "cloud_sharing_output_folder", tabblesDir(folder)));
            // Starting the plug-in also switches each folder's meta folder to automatic
            // synchronization.
            assertSame(SyncProfile.AUTOMATIC_SYNCHRONIZATION, repository
                .getMetaFolderForParent(folder.getInfo()).getSyncProfile());

            // The file name carries the client id, so each client writes its own equivalence file.
            Element group = read(tabblesDir(folder).resolve("eq_path_alice@bm9kZS8x.xml"))
                .element("equivalence_group");
            assertEquals(folder.getId(), group.element("meta_id").attributeValue("id"));
            assertEquals("alice@bm9kZS8x", group.element("item").attributeValue("client_id"));
            assertEquals(folder.getLocalBase().toString(),
                group.element("item").attributeValue("path"));
        }
    }

    @Test
    public void newFolderIsSetToAutomaticSyncAndWrittenIn() throws Exception {
        Folder photos = repository.createFolder("Photos", home.resolve("Photos"));
        plugin.start();

        // Created after start, so the plug-in must react to the new folder.
        Folder music = repository.createFolder("Music", home.resolve("Music"));

        assertSame(SyncProfile.AUTOMATIC_SYNCHRONIZATION,
            repository.getMetaFolderForParent(music.getInfo()).getSyncProfile());
        assertTrue(Files.exists(tabblesDir(music).resolve("eq_path_alice@bm9kZS8x.xml")));
        Element config = read(configFile());
        // Rewriting keeps one input and one output entry per folder.
        for (Folder folder : new Folder[]{photos, music}) {
            assertEquals(1, count(config, "cloud_sharing_input_folder", tabblesDir(folder)));
            assertEquals(1, count(config, "cloud_sharing_output_folder", tabblesDir(folder)));
        }
    }

    @Test
    public void existingLicenseIsKeptAndUnreadableConfigLeftAsItIs() throws Exception {
        Files.createDirectories(configFile().getParent());
        // A config the user already had, holding its own license.
        Files.write(configFile(), "<config><license key=\"own\"/></config>".getBytes("UTF-8"));
        repository.createFolder("Photos", home.resolve("Photos"));
        plugin.start();
        assertEquals("own", read(configFile()).element("license").attributeValue("key"));
        // Only one license element is left, so the plug-in keeps the existing one and adds none.
        assertEquals(1, read(configFile()).elements("license").size());

        // Truncated XML that cannot be parsed.
        Files.write(configFile(), "<config".getBytes("UTF-8"));
        Folder music = repository.createFolder("Music", home.resolve("Music"));
        // The unreadable config stays byte for byte as it was, yet the new folder's equivalence
        // file is still written.
        assertEquals("<config", new String(Files.readAllBytes(configFile()), "UTF-8"));
        assertTrue(Files.exists(tabblesDir(music).resolve("eq_path_alice@bm9kZS8x.xml")));
    }

    /**
     * The timeout fails the test if stop hangs while no external program is running.
     */
    @Test(timeout = 10000)
    public void stopWithoutTheExternalProgramReturns() throws Exception {
        repository.createFolder("Photos", home.resolve("Photos"));
        plugin.start();
        plugin.stop();
        assertTrue(Files.exists(configFile()));
    }
}
