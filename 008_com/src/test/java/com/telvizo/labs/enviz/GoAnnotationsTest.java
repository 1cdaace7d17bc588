/*
 * Checks that generating GO Biological Process annotations builds the annotations table. It uses
 * local gzipped gene_info and gene2go files and the GO hierarchy, all placed in the host's
 * app-data directory. Twelve genes of tax id 9606 are mapped, G1-G4 to GO:0000001 and the rest to
 * GO:0000003, plus one gene of another tax id. The resulting table must list each gene with its
 * direct terms and their parents. Afterwards the annotations path setting must point at an
 * existing file.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.labs.enviz.ui.model.DataInputPath;

import java.awt.Window;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The GO annotations file made from the GO hierarchy, gene2go and gene_info (local copies). */
public class GoAnnotationsTest {

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    static void gz(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        // The writer is closed by try-with-resources, which also finishes the gzip stream.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(f.toPath())))) {
            w.write(text);
        }
    }

    @Test
    public void generateMenuBuildsTheGoAnnotationsOfThePrimaryGenes() throws Exception {
        SampleData data = new SampleData();
        HostFixture host = HostFixture.started(true);
        File go = new File(host.config, "app-data/" + ENViz.class.getName() + "/data/go");
        Files.createDirectories(go.toPath());
        Files.writeString(new File(go, "gene_ontology_edit.obo").toPath(), GoTest.OBO);
        StringBuilder info = new StringBuilder("#tax_id\tGeneID\tSymbol\tLocusTag\tSynonyms\n");
        StringBuilder gene2go = new StringBuilder("#tax_id\tGeneID\tGO_ID\tEvidence\tQualifier\tGO_term\tPubMed\tCategory\n");
        for (int g = 1; g <= 12; g++) {
            info.append("9606\t").append(1000 + g).append("\tG").append(g).append("\t-\t-\n");
            // GeneIDs 1001 to 1012. G1-G4 get GO:0000001, whose parent is GO:0000010 in
            // GoTest.OBO; G5-G12 get GO:0000003, which has no parent.
            gene2go.append("9606\t").append(1000 + g).append(g <= 4 ? "\tGO:0000001" : "\tGO:0000003").append("\tIEA\t-\tx\t-\tProcess\n");
        }
        // A gene of tax id 10090 with GO:0000002; that term is absent from the expected header.
        gene2go.append("10090\t2001\tGO:0000002\tIEA\t-\tx\t-\tProcess\n");
        gz(new File(go, "gene_info.gz"), info.toString());
        gz(new File(go, "gene2go.gz"), gene2go.toString());

        File annotations = host.generateAnnotations(data, "GO Biological Process");

        List<String> lines = Files.readAllLines(annotations.toPath());
        assertEquals("with the parents of the direct terms", "Gene\tGO:0000001\tGO:0000003\tGO:0000010", lines.get(0));
        // A header plus one row for each of the twelve genes.
        assertEquals(13, lines.size());
        // G1 has GO:0000001 directly and GO:0000010 through its parent; G12 has only GO:0000003.
        assertEquals("G1\t1\t0\t1", lines.get(1));
        assertEquals("G12\t0\t1\t0", lines.get(12));
        assertTrue(DataInputPath.INSTANCE.isExisting());
    }
}
