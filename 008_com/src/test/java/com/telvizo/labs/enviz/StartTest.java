/*
 * Drives the ENViz plugin inside a HostFixture as a user would, firing its Apps > ENViz menu
 * actions and checking the fixture's desktop, config folder and open windows. The settings tests
 * shut the host down and read the file saved under app-data/<ENViz class name>, and one then
 * starts a second fixture on the same folder.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.Test;

/** The activator chain, the Apps > ENViz menu and the settings kept between starts. */
public class StartTest {

    /**
     * Fires the named menu action with the fixture's desktop as event source, then flushes the
     * event queue so the caller's checks run after the action's Swing work.
     */
    private static void press(HostFixture host, String title) throws Exception {
        host.action(title).actionPerformed(new ActionEvent(host.desktop, 0, title));
        HostFixture.flushEdt();
    }

    @Test
    public void startMenuStartsEnvizAndTheOtherItemsRun() throws Exception {
        HostFixture host = HostFixture.started(false);
        assertTrue(host.actionTitles().toString(), host.actionTitles().containsAll(java.util.List.of(
                "Apps.ENViz>Start ENViz", "Apps.ENViz>Help", "Apps.ENViz>Sample Dataset", "Apps.ENViz>About ENViz")));
        assertNull("no panel before the start", host.panel());

        press(host, "Start ENViz");
        assertNotNull("the control panel is in the west panel", host.panel());
        assertNull("the Start item goes once started", host.action("Start ENViz"));
        File appDir = new File(host.config, "app-data/" + ENViz.class.getName());
        assertTrue("bundle data copied", new File(appDir, "data/wikipathways/wikipathways_data_Homo_sapiens.tab").isFile());

        press(host, "Help");
        // Help is the first URL opened in this test, so it sits at index 0 and the Sample Dataset
        // URL at index 1.
        String help = host.desktop.getOpenedUrls().get(0);
        assertTrue(help, help.endsWith("help/ENVizUserTutorial.pdf"));
        // File(URI) accepts only file URIs, so the help URL must be one and must name a file that
        // exists.
        assertTrue(new File(new java.net.URI(help)).isFile());
        press(host, "Sample Dataset");
        assertTrue(host.desktop.getOpenedUrls().get(1).endsWith("/ENViz/data.html"));

        press(host, "About ENViz");
        Dialog about = null;
        // Polls up to 50 times, 100 ms apart, about five seconds in all, since the dialog may show
        // after press returns.
        for (int i = 0; i < 50 && about == null; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof com.telvizo.labs.enviz.utils.AboutDialog && w.isShowing())
                    about = (Dialog) w;
            Thread.sleep(100);
        }
        assertNotNull("the About dialog shows", about);
        about.dispose();
    }

    @Test
    public void organismChosenIsSavedAtShutdownAndBackAtTheNextStart() throws Exception {
        HostFixture host = HostFixture.started(true);
        JComboBox<?> organisms = HostFixture.comboWith(host.panel(), "Mus musculus");
        assertNotNull(organisms);
        assertFalse("Mus musculus".equals(organisms.getSelectedItem()));
        javax.swing.SwingUtilities.invokeAndWait(() -> organisms.setSelectedItem("Mus musculus"));
        host.desktop.shutdown();
        File saved = new File(host.config, "app-data/" + ENViz.class.getName() + "/" + ENVizConfig.INSTANCE.generalPropsFile);
        assertTrue(Files.readString(saved.toPath()).contains("Mus musculus"));

        // A second fixture on the same config folder is the next start, and it reads what the
        // shutdown saved.
        HostFixture next = new HostFixture(host.config);
        assertEquals("Mus musculus", HostFixture.comboWith(next.panel(), "Mus musculus").getSelectedItem());
    }

    @Test
    public void aFolderNameWithQuotesIsSavedAsValidSettings() throws Exception {
        HostFixture host = HostFixture.started(true);
        // Only the parent temp folder is created; the quoted folder name need not exist for its
        // path to be saved.
        File dir = new File(Files.createTempDirectory("enviz-data").toFile(), "study \"A\"");
        com.telvizo.labs.enviz.ui.model.EnrichmentInputPath.INSTANCE.setPath(new File(dir, "primary.tab").getPath());
        host.desktop.shutdown();
        File saved = new File(host.config, "app-data/" + ENViz.class.getName() + "/" + ENVizConfig.INSTANCE.generalPropsFile);
        // Parsing the saved file as JSON fails unless the quotes were escaped; the expected value
        // is the input file's parent, so .../study "A"/primary.tab saves .../study "A".
        assertEquals(dir.getPath(), new org.json.JSONObject(Files.readString(saved.toPath())).getString("AnalysisInputDir"));
    }
}
