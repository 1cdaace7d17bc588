/*
 * Connects an external tagging program to the synchronized folders. start rewrites that program's
 * config.xml in the user's Documents folder, writes one equivalence XML file per folder into a
 * "Tabbles" directory inside the folder's meta folder, and then launches the executable. A
 * repository listener repeats the config and equivalence writes whenever a folder is created or
 * moved. stop runs the executable with an "exit" argument and kills it after 20 seconds. The
 * client id derived from the node's nick and id is used both as an attribute in the XML and in the
 * equivalence file names.
 */
package de.prinonor.powerfolder.pro.tabbles;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.os.OSUtil;
import de.prinonor.powerfolder.util.os.Win32.WinUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class TabblesPlugin extends AbstractPFPlugin {

    /**
     * Resolved against the Program Files directory returned by getProgramFilesPath.
     */
    private static final String tabblesExePath = "Yellow blue soft/Tabbles/Tabbles.exe";

    /**
     * Written as the provider attribute of each meta_id element.
     */
    private static final String providerName = "powerfolder";

    /**
     * Resolved against the Documents folder in getConfigPath.
     */
    private static final String configFilePath = "Tabbles/Config/config.xml";
    
    /**
     * Written only when the config has no license element yet, so an existing license is left
     * alone.
     */
    private static final String licenseKeyValue = "powerfolder-beta-2010";    
    
    public TabblesPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("exp.tabbles.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.tabbles.description");
    }

    @Override
    public void start() {
        
        // Config is written before the program is launched, so it starts with the current folder
        // entries. The listener is registered last and handles only later folder changes.
        writeConfig();
        writeEquivalentPathsForAllFolders();
        openTabbles();

        getController().getFolderRepository().addFolderRepositoryListener(new TabblesFolderListener());
    }

    @Override
    public void stop() {
        stopTabbles();
    }

    private void openTabbles() {
        Path progFiles = getProgramFilesPath();
        if (progFiles == null) {
            return;
        }
        Path tabblesExe = progFiles.resolve(tabblesExePath);
        if (Files.notExists(tabblesExe)) {
            return;
        }
        PathUtils.openFile(tabblesExe);
    }

    /**
     * On 64-bit platforms the ProgramFiles(x86) variable is used. Returns null when the variable
     * is unset or blank, and callers then skip starting or stopping.
     */
    private static Path getProgramFilesPath() {
        String prog = System.getenv(OSUtil.is64BitPlatform()
            ? "ProgramFiles(x86)"
            : "PROGRAMFILES");
        if (StringUtils.isBlank(prog)) {
            return null;
        }
        return Paths.get(prog);
    }

    private synchronized void stopTabbles() {
        Path progFiles = getProgramFilesPath();
        if (progFiles == null) {
            return;
        }
        Path tabblesExe = progFiles.resolve(tabblesExePath);
        if (Files.notExists(tabblesExe)) {
            return;
        }
        try {
            final String cmd = tabblesExe.toAbsolutePath() + " exit";
            // The path and argument form a single command string that exec splits on whitespace.
            final Process p = Runtime.getRuntime().exec(cmd);

            // Schedule process kill for safety
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    p.destroy();
                }
            }, 20 * 1000L);

            byte[] buffer = StreamUtils.readIntoByteArray(p.getInputStream());
            // Output is decoded with the platform default charset.
            String out = new String(buffer);
            int retCode = p.waitFor();
            String msg = "Stopped tabbles @ " + tabblesExe + ". exit code: "
                + retCode + ". exit output: " + out;

            logWarning(msg);
        } catch (Exception e) {
            logFine(
                "Unable to stop Tabbles @ " + tabblesExe + ". " + e, e);
        }
    }

    private void writeConfig() {

        Path configPath = getConfigPath();
        logWarning("Tabbles config file: " + configPath);
        Document doc = null;

        // An existing file is read and updated in place; if it is missing, a new document with a
        // "config" root is built instead.
        if (configPath != null && Files.exists(configPath)) {
            SAXReader reader = new SAXReader();

            try {
                // Do not resolve external entities
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                doc = reader.read(Files.newInputStream(configPath));

            } catch (DocumentException | SAXException e) {
                // On a read failure the method returns without writing, so an unreadable file is
                // never overwritten.
                logSevere("Unable to read tabbles config file. " + e);
                return;
            } catch (IOException e) {
                logSevere("Problem reading tabbles config file. " + e);
                return;
            }
        } else {
            doc = DocumentHelper.createDocument();
            doc.addElement("config");
        }

        Element rootElement = doc.getRootElement();
        applyDefaultSettings(rootElement);
        updateSharingFolders(rootElement);

        // With no config path, the document is still built and updateSharingFolders still creates
        // directories and changes sync profiles, but nothing is written.
        if (configPath == null) {
            return;
        }

        try {

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");

            // Parent directories are created because the config directory may not exist yet.
            Files.createDirectories(configPath.getParent());
            XMLWriter output = new XMLWriter(Files.newOutputStream(configPath),
                format);
            output.write(doc);
            output.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ " + configPath
                + ". " + e, e);
        }
    }

    private void applyDefaultSettings(Element root) {

        // Root attributes are overwritten on every run, so external edits to them do not persist.
        setAttribute(root, "unique_network_id", getClientId());

        setAttribute(root, "cloud_sharing_enabled", "True");

        setAttribute(root, "powerfolder_integration", "True");        
        
        Element licenseNode = root.element("license");
        if (licenseNode == null) {
            licenseNode = root.addElement("license");
            setAttribute(licenseNode, "key", licenseKeyValue);
        }        
    }
    
    /**
     * Rebuilds the cloud_sharing entries for every folder's meta "Tabbles" directory while keeping
     * entries for other paths. Paths are compared as real-path strings. For example, a folder
     * whose path had both input and output entries keeps one of each; one with only an output
     * entry gets both re-added; one with only an input entry stays input only.
     */
    private void updateSharingFolders(Element root) {

        Collection<Folder> folders = getController().getFolderRepository()
            .getFolders();

        Set<String> tabbleFolderPaths = new HashSet<>();
        for (Folder folder : folders) {
            try {
                Folder metaFolder = getController().getFolderRepository()
                    .getMetaFolderForParent(folder.getInfo());
                Path tabblesFolder = getTabblesDirectory(metaFolder);
                // getTabblesDirectory creates the directory first, because toRealPath fails on a
                // missing path.
                String tabblesPath = tabblesFolder.toRealPath().toString();
                tabbleFolderPaths.add(tabblesPath);
            } catch (IOException e) {
                logWarning("Unable to retrieve path for folder " + folder
                    + ". " + e, e);
            }
        }

        Set<String> inputFolders = new HashSet<>();
        for (Object o : root.elements("cloud_sharing_input_folder")) {
            Element e = (Element) o;
            String tabblesPath = e.attributeValue("path");
            // A matching input entry is removed and its path remembered. The re-add loop then
            // writes only an input entry for that path, and the output check below keeps that
            // path's existing output entry.
            if (tabbleFolderPaths.contains(tabblesPath)) {
                // Old settings. DELETE
                root.remove(e);
                inputFolders.add(tabblesPath);
            }
        }

        for (Object o : root.elements("cloud_sharing_output_folder")) {
            Element e = (Element) o;
            String tabblesPath = e.attributeValue("path");
            if (tabbleFolderPaths.contains(tabblesPath)
                && !inputFolders.contains(tabblesPath)) {
                // Old settings. DELETE
                root.remove(e);
            }
        }

        for (Folder folder : folders) {
            try {
                Folder metaFolder = getController().getFolderRepository()
                    .getMetaFolderForParent(folder.getInfo());
                Path tabblesFolder = getTabblesDirectory(metaFolder);
                Files.createDirectories(tabblesFolder);

                // The same real-path form used above is written, so the next run's comparison
                // matches these entries.
                String tabblesPath = tabblesFolder.toRealPath().toString();
                Element e = root.addElement("cloud_sharing_input_folder");
                e.addAttribute("path", tabblesPath);
                if (!inputFolders.contains(tabblesPath)) {
                    logWarning("Adding cloud_sharing_output_folder: "
                        + tabblesPath);
                    e = root.addElement("cloud_sharing_output_folder");
                    e.addAttribute("path", tabblesPath);
                } else {
                    logWarning("NOT adding (only input) cloud_sharing_output_folder: "
                        + tabblesPath);
                }

                // Set sync profile of meta folder to auto download
                metaFolder
                    .setSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);

            } catch (Exception e) {
                logSevere("Unable to write Tabbles config entry for folder "
                    + folder + ". " + e, e);
            }
        }

    }

    /**
     * Returns null if the directory cannot be created; callers do not check for null.
     */
    private Path getTabblesDirectory(Folder metaFolder) {
        Path tabblesPath = metaFolder.getLocalBase().resolve("Tabbles");

        try {
            Files.createDirectories(tabblesPath);
            return tabblesPath;
        } catch (IOException e) {
            logWarning("Could not create directory: " + tabblesPath.toAbsolutePath().toString() + "\n" + e.getMessage());
            return null;
        }
    }
    
    private void writeEquivalentPathsForAllFolders() {

        Collection<Folder> folders = getController().getFolderRepository()
            .getFolders();
        for (Folder folder : folders) {
            writeEquivalenceConfig(folder);
        }
    }

    private void writeEquivalenceConfig(Folder folder) {
        Folder metaFolder = getController().getFolderRepository()
            .getMetaFolderForParent(folder.getInfo());

        // A fresh document is built on every call, so the file holds only the current folder's
        // group and this client's item.
        Document doc = DocumentHelper.createDocument();
        doc.addElement("equivalent_paths_section");

        Element rootElement = doc.getRootElement();
        rootElement.clearContent();

        Element equivalenceElement = rootElement
            .addElement("equivalence_group");

        Element metaIdElement = equivalenceElement.addElement("meta_id");
        metaIdElement.addAttribute("provider", providerName);
        metaIdElement.addAttribute("id", folder.getId());

        try {

            String clientId = getClientId();
            Element itemElement = equivalenceElement.addElement("item");
            itemElement.addAttribute("client_id", clientId);
            // The item records the real path of the folder's own base directory on this client,
            // not the meta folder's path.
            setAttribute(itemElement, "path", folder.getLocalBase()
                .toRealPath().toString());
        } catch (IOException e) {
            logWarning("Unable to update Tabbles config. Folder: " + metaFolder
                + ". " + e, e);
        }

        Path dir = getTabblesDirectory(metaFolder);
        // The file name contains the client id, so files written by different clients into the
        // same directory have distinct names.
        Path path = dir.resolve("eq_path_" + getClientId() + ".xml");
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");

            XMLWriter output = new XMLWriter(Files.newOutputStream(path),
                format);
            output.write(doc);
            output.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ " + path + ". "
                + e, e);
        }

        // Requests a scan so that the newly written file is picked up by the meta folder.
        metaFolder.recommendScanOnNextMaintenance(true);
    }

    /**
     * Updates an attribute that already exists and adds it otherwise.
     */
    private void setAttribute(Element elem, String name, String value) {

        Attribute attrib = elem.attribute(name);
        if (attrib != null) {
            attrib.setValue(value);

        } else {
            elem.addAttribute(name, value);
        }
    }

    private String getClientId() {
        // Base64 is written without line breaks, and filename-invalid characters are stripped
        // because the id becomes part of a file name.
        return PathUtils.removeInvalidFilenameChars(getController().getMySelf()
            .getNick()
            + "@"
            + Base64.encodeBytes(getController().getMySelf().getId()
                .getBytes(Convert.UTF8), Base64.DONT_BREAK_LINES));
    }

    private Path getConfigPath() {
        Path configPath = null;
        // On Windows the Documents folder comes from the CSIDL_PERSONAL system folder. Elsewhere
        // ~/Documents is used only if it exists; otherwise null is returned and the config is not
        // written.
        if (WinUtils.isSupported()) {
            // CSIDL_PERSONAL: My Documents
            configPath = Paths.get(WinUtils.getInstance()
                .getSystemFolderPath(WinUtils.CSIDL_PERSONAL, false), configFilePath);
        } else {
            Path documentsPath = Paths.get(System.getProperty("user.home"), "Documents");
            if (Files.exists(documentsPath)) {
                configPath = documentsPath.resolve(configFilePath);
            }
        }
        return configPath;
    }

    private class TabblesFolderListener extends FolderRepositoryAdapter {

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // Meta folders get automatic synchronization as soon as they are created, matching
            // what updateSharingFolders sets on startup.
            if (e.getFolderInfo().isMetaFolder()) {
                e.getFolder().setSyncProfile(
                    SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            }
            // The whole config is rewritten so the new folder gets its sharing entries.
            writeConfig();
            writeEquivalenceConfig(e.getFolder());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // Rewrite config file.
            folderCreated(e);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false keeps these handlers, which do file I/O, off the event dispatch
            // thread.
            return false;
        }
    }
}
