/*
 * Drives the control panel's Analyze button end to end in a started host. analyze picks Homo
 * sapiens, points the four path settings at a SampleData study and presses Analyze. The tests then
 * read the host's last task status and the results archive. table reads a tab-separated archive
 * entry into a map keyed by its first cell. One test checks the archive's entries and expected
 * values. The other checks that an unknown gene or a non-numeric value fails the task with a
 * message that names it.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.enviz.ui.model.SampleInputPath;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.cytoscape.work.FinishStatus;
import org.junit.After;
import org.junit.Test;

/** Analyze in the control panel: the mHG enrichment of a small study, and bad input reported. */
public class AnalysisTest {

    @After
    public void closeDialogs() throws Exception {
        // The windows are disposed on the event thread, and the call waits for that, so no dialog
        // from a failed analysis stays open into the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    static HostFixture analyze(SampleData data) throws Exception {
        HostFixture host = HostFixture.started(true);
        JComboBox<?> organisms = HostFixture.comboWith(host.panel(), "Homo sapiens");
        // The selection is made on the event thread and finishes before the paths are set.
        SwingUtilities.invokeAndWait(() -> organisms.setSelectedItem("Homo sapiens"));
        EnrichmentInputPath.INSTANCE.setPath(data.primary.getPath());
        SampleInputPath.INSTANCE.setPath(data.pivots.getPath());
        DataInputPath.INSTANCE.setPath(data.annotations.getPath());
        // These settings are static instances, so each call replaces what the previous analysis
        // set.
        LogOutputPath.INSTANCE.setPath(data.results.getPath());
        HostFixture.press(host.panel(), "Analyze");
        return host;
    }

    /** The rows of a table of the archive: first cell to the other cells. */
    static Map<String, String[]> table(ZipFile zip, String entry) throws Exception {
        Map<String, String[]> rows = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry(entry))))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] cells = line.split("\t");
                // A repeated first cell overwrites the earlier row, and a line without tabs maps
                // to an empty array.
                rows.put(cells[0], java.util.Arrays.copyOfRange(cells, 1, cells.length));
            }
        }
        return rows;
    }

    @Test
    public void analyzeWritesTheEnrichmentArchive() throws Exception {
        SampleData data = new SampleData();
        HostFixture host = analyze(data);
        assertEquals(FinishStatus.Type.SUCCEEDED, host.desktop.getTasks().getLastStatus().getType());
        try (ZipFile zip = new ZipFile(data.results)) {
            for (String e : new String[] {"correlation.tab", "mHG_Threshold.positive.tab", "mHG_lower_b.negative.tab",
                    "mHG_upper_B.tab", "analysis_statistics.json", "enrichments.positive.tab", "enrichments.negative.tab"})
                assertNotNull(e, zip.getEntry(e));
            // M1 rises with G1-G4: correlation 1, and falls with G9-G12: -1.
            String[] corr = table(zip, "correlation.tab").get("M1");
            // With twelve genes, index 0 and index 11 are the first and last value columns after
            // the key.
            assertEquals(1.0, Double.parseDouble(corr[0]), 1e-6);
            assertEquals(-1.0, Double.parseDouble(corr[11]), 1e-6);
            assertEquals("4", table(zip, "mHG_upper_B.tab").get("B")[0]);
            // The annotations of the genes at either end of M1's ranking are enriched; the mix is not.
            String[] pos = table(zip, "enrichments.positive.tab").get("M1");
            String[] neg = table(zip, "enrichments.negative.tab").get("M1");
            // Enrichment may fall on either side of the ranking, so each annotation's score is the
            // larger of its positive and negative values; A1 and A2 must exceed 1.5 and also beat
            // A3.
            double a1 = Math.max(Double.parseDouble(pos[0]), Double.parseDouble(neg[0]));
            double a2 = Math.max(Double.parseDouble(pos[1]), Double.parseDouble(neg[1]));
            double a3 = Math.max(Double.parseDouble(pos[2]), Double.parseDouble(neg[2]));
            assertTrue(a1 + " " + a3, a1 > 1.5 && a1 > a3);
            assertTrue(a2 + " " + a3, a2 > 1.5 && a2 > a3);
        }
        // After analysis, the report path setting must equal the archive that was written.
        assertEquals(data.results.getPath(), com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath());
    }

    @Test
    public void geneMissingFromTheAnnotationsOrABadValueIsReported() throws Exception {
        SampleData data = new SampleData();
        String[] genes = SampleData.genes();
        // The third gene is renamed so the annotations table lacks one of the study's genes; all
        // memberships are zero.
        genes[2] = "UNKNOWN";
        double[][] none = new double[12][3];
        data.write("annotations.tab", SampleData.table("Gene", new String[] {"A1", "A2", "A3"}, genes, none));
        HostFixture host = analyze(data);
        FinishStatus status = host.desktop.getTasks().getLastStatus();
        assertEquals(FinishStatus.Type.FAILED, status.getType());
        assertTrue(status.getException().getMessage(), status.getException().getMessage().contains("UNKNOWN"));

        // A fresh study, so only the pivot file differs from a valid run.
        data = new SampleData();
        // A one-pivot table whose third sample value is not a number; the failure message must
        // quote it as 'x'.
        data.write("pivots.tab", "Pivot\tS1\tS2\tS3\tS4\tS5\tS6\nM1\t1\t2\tx\t4\t5\t6\n");
        host = analyze(data);
        status = host.desktop.getTasks().getLastStatus();
        assertEquals(FinishStatus.Type.FAILED, status.getType());
        assertTrue(status.getException().getMessage(), status.getException().getMessage().contains("'x'"));
    }
}
