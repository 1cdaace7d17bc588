/*
 * Writes a small tab-separated study into a fresh temporary folder: 12 genes by 6 samples of
 * primary data, 2 pivots over the same samples, and 3 annotation columns of 0/1 membership.
 * results only names a zip path in that folder, and nothing is written there.
 */
package com.telvizo.labs.enviz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A small made-up study: 12 genes measured in 6 samples, 2 pivots (miRNAs), and 3 annotations.
 * M1 rises with G1-G4 and falls with G9-G12; A1 holds G1-G4, A2 holds G9-G12, A3 a mix.
 */
public final class SampleData {
    public final File dir, primary, pivots, annotations, results;

    public SampleData() throws IOException {
        dir = Files.createTempDirectory("enviz-data").toFile();
        primary = write("primary.tab", matrix("Gene", genes(), primaryRows()));
        pivots = write("pivots.tab", matrix("Pivot", new String[] {"M1", "M2"},
                new double[][] {{1, 2, 3, 4, 5, 6}, {3, 1, 4, 1, 5, 9}}));
        double[][] memberships = new double[12][];
        for (int g = 0; g < 12; g++)
            memberships[g] = new double[] {g < 4 ? 1 : 0, g >= 8 ? 1 : 0, g % 3 == 1 ? 1 : 0};
        annotations = write("annotations.tab", table("Gene", new String[] {"A1", "A2", "A3"}, genes(), memberships));
        results = new File(dir, "results.zip");
    }

    public static String[] genes() {
        String[] g = new String[12];
        for (int i = 0; i < 12; i++)
            g[i] = "G" + (i + 1);
        return g;
    }

    private static double[][] primaryRows() {
        double[][] rows = new double[12][6];
        for (int g = 0; g < 12; g++)
            for (int s = 0; s < 6; s++)
                rows[g][s] = g < 4 ? s * (g + 1) : g >= 8 ? -s * (g - 7) : ((g * 7 + s * 5) % 11);
        return rows;
    }

    private static String matrix(String label, String[] names, double[][] rows) {
        return table(label, new String[] {"S1", "S2", "S3", "S4", "S5", "S6"}, names, rows);
    }

    static String table(String label, String[] columns, String[] names, double[][] rows) {
        StringBuilder sb = new StringBuilder(label);
        for (String c : columns)
            sb.append('\t').append(c);
        sb.append('\n');
        // Each name needs a row in rows at the same index.
        for (int r = 0; r < names.length; r++) {
            sb.append(names[r]);
            for (double v : rows[r])
                sb.append('\t').append(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
            sb.append('\n');
        }
        return sb.toString();
    }

    public File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        // Overwrites any existing file of that name.
        Files.writeString(f.toPath(), text);
        return f;
    }
}
