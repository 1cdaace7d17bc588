/*
 * Reads a tab-delimited table of floats, plain or gzip, into row names, column names and a data
 * array whose rows run parallel to the names. Each read checks that every row has exactly as many
 * cells as the header, rejects cells that are not numbers and skips blank lines. correlate gives
 * each row's Spearman or Pearson correlation with a vector through one pearson routine, ranking
 * first for Spearman. writeToZip writes the matrix back out as one entry of a zip archive.
 */
package com.telvizo.labs.enviz.enrichment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A named matrix of floats read from a tab-delimited file: a header row whose first cell labels the
 * row names and whose other cells name the columns, then one row per name ("gene\t1.2\t0.4").
 */
class DataMatrix {

    String[] rowNames;
    String[] columnNames;
    /**
     * data[r] holds the values of rowNames[r], one per entry of columnNames.
     */
    float[][] data;

    /** Indexes of correlate's correlation type, the order of AnalysisInput.CorrelationType. */
    static final int SPEARMAN = 0;
    static final int PEARSON = 1;

    /** Reads the matrix; a name ending in ".gz" is read as gzip. */
    final void readFile(final String path) throws IOException {
        // If the gzip stream can't be opened, the raw file stream is closed here before the
        // exception is rethrown; once wrapped, try-with-resources below closes it.
        InputStream in = new FileInputStream(path);
        if (path.endsWith(".gz")) {
            try {
                in = new GZIPInputStream(in);
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            final String header = reader.readLine();
            if (header == null)
                throw new DataMismatchException("The file '" + path + "' is empty.");
            // The -1 limit keeps trailing empty cells, so a row ending in a tab still counts its
            // empty last cell in the width check.
            final String[] headerCells = header.split("\t", -1);
            columnNames = Arrays.copyOfRange(headerCells, 1, headerCells.length);
            final List<String> names = new ArrayList<String>();
            final List<float[]> rows = new ArrayList<float[]>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped, not read as rows.
                if (line.trim().isEmpty())
                    continue;
                final String[] cells = line.split("\t", -1);
                // With header "Gene\tA\tB" (three cells), the row "g1\t1.2" has two cells and
                // fails as having 1 value where the header names 2 columns.
                if (cells.length != headerCells.length)
                    throw new DataMismatchException("In '" + path + "' the row '" + cells[0] + "' has " + (cells.length - 1)
                            + " values, but the header names " + columnNames.length + " columns.");
                final float[] row = new float[columnNames.length];
                for (int i = 0; i < row.length; i++) {
                    try {
                        // Trimming allows spaces around a number; an empty cell still fails to
                        // parse and is reported with its row and column.
                        row[i] = Float.parseFloat(cells[i + 1].trim());
                    } catch (NumberFormatException e) {
                        throw new DataMismatchException("In '" + path + "' the row '" + cells[0] + "' has the value '"
                                + cells[i + 1] + "' in column '" + columnNames[i] + "', which is not a number.");
                    }
                }
                names.add(cells[0]);
                rows.add(row);
            }
            rowNames = names.toArray(new String[0]);
            data = rows.toArray(new float[0][]);
        }
    }

    final float[] getRow(final int index) {
        return data[index];
    }

    final String[] getRowNames() {
        return rowNames;
    }

    final String[] getColumnNames() {
        return columnNames;
    }

    /**
     * The correlation of every row with vec, by Spearman (ranks) or Pearson (values); a row without
     * variance gets 0.
     */
    final float[] correlate(final float[] vec, final int correlationType) {
        // Any type other than SPEARMAN, PEARSON included, is computed on raw values.
        final boolean ranked = correlationType == SPEARMAN;
        // The vector is ranked once and reused for every row; its length must equal the column
        // count, since pearson reads as many entries of it as a row has.
        final float[] x = ranked ? ranks(vec) : vec;
        final float[] result = new float[data.length];
        for (int r = 0; r < data.length; r++)
            result[r] = pearson(ranked ? ranks(data[r]) : data[r], x);
        return result;
    }

    private static float pearson(final float[] a, final float[] b) {
        final int n = a.length;
        double meanA = 0, meanB = 0;
        for (int i = 0; i < n; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= n;
        meanB /= n;
        double cov = 0, varA = 0, varB = 0;
        for (int i = 0; i < n; i++) {
            cov += (a[i] - meanA) * (b[i] - meanB);
            varA += (a[i] - meanA) * (a[i] - meanA);
            varB += (b[i] - meanB) * (b[i] - meanB);
        }
        // For a = {1, 2, 3} and b = {2, 4, 6}, the means are 2 and 4, cov = 4, varA = 2, varB = 8,
        // giving 4 / sqrt(16) = 1; a constant input, or an empty pair, gives 0 rather than
        // dividing by zero.
        return (varA == 0 || varB == 0) ? 0f : (float) (cov / Math.sqrt(varA * varB));
    }

    /** Ranks from 1, ties sharing their mean rank: {5, 1, 5} gives {2.5, 1, 2.5}. */
    static float[] ranks(final float[] values) {
        final Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // Sorts positions by their value, so equal values end up next to each other in order.
        Arrays.sort(order, (i, j) -> Float.compare(values[i], values[j]));
        final float[] ranks = new float[values.length];
        for (int start = 0; start < order.length;) {
            int end = start;
            // Extends the run over every following position whose value equals the run's first.
            while (end + 1 < order.length && values[order[end + 1]] == values[order[start]])
                end++;
            for (int k = start; k <= end; k++)
                ranks[order[k]] = (start + end) / 2f + 1;
            start = end + 1;
        }
        return ranks;
    }

    /** Writes the matrix as one tab-delimited entry of the archive, headed like the other tables. */
    final void writeToZip(final String entryName, final ZipOutputStream out) throws IOException {
        out.putNextEntry(new ZipEntry(entryName));
        // The writer is flushed but never closed, because closing a PrintWriter closes the zip
        // stream under it and would end the whole archive.
        final PrintWriter w = new PrintWriter(out);
        w.print("Annotations");
        for (final String c : columnNames)
            w.print('\t' + c);
        w.println();
        for (int r = 0; r < rowNames.length; r++) {
            w.print(rowNames[r]);
            for (final float v : data[r]) {
                w.print('\t');
                w.print(v);
            }
            w.println();
        }
        // Flushing before closeEntry puts the buffered text into this entry and not into the next.
        w.flush();
        out.closeEntry();
    }
}
