/*
 * Checks that ENViz's stored enrichment range for the report archive survives a session round
 * trip. A visualized host is saved, and ENViz must contribute a file list under its class name.
 * The stored range is then shifted by 0.5 on both bounds, and loading the saved session must bring
 * the original bounds back.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.ui.model.ReportOutputPath;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import java.io.File;
import java.util.List;

import org.cytoscape.session.CySession;
import org.junit.Test;

/** A session saved with ENViz's coloring ranges, then restored. */
public class SessionTest {

    @Test
    public void coloringRangesTravelWithTheSession() throws Exception {
        HostFixture host = GoTest.visualizeGo();
        String archive = ReportOutputPath.INSTANCE.getPath();
        VisualizationStyles styles = VisualizationStyles.defaultInstance;
        Range saved = styles.getEnrichmentRangeByPath(archive);

        CySession session = host.desktop.saveSession();
        List<File> files = session.getAppFileListMap().get(ENViz.class.getName());
        assertFalse("ENViz added its file to the session", files.isEmpty());

        // The shift comes after saving, so only the session still holds the original range.
        styles.storeEnrichmentRange(archive, new Range(saved.getX() + 0.5, saved.getY() + 0.5));
        // Confirms the shift took effect, so the later equality shows that the load restored the
        // range.
        assertNotEquals(saved.getX(), styles.getEnrichmentRangeByPath(archive).getX(), 1e-9);
        host.desktop.loadSession(session);
        assertEquals(saved.getX(), styles.getEnrichmentRangeByPath(archive).getX(), 1e-9);
        assertEquals(saved.getY(), styles.getEnrichmentRangeByPath(archive).getY(), 1e-9);
    }
}
