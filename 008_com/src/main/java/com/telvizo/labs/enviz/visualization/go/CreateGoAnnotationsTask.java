/*
 * Builds a tab-separated gene-by-GO matrix file for the genes in a primary data file. It loads the
 * GO term hierarchy, then a gene-to-GO map with direct and parent terms, then a symbol-to-id map
 * limited to the genes in that map. Each primary-data key is resolved to a gene id. The sorted
 * union of those genes' GO ids becomes the header columns, and each gene gets one row of 0/1
 * cells. The presentCount and missingCount fields are filled while rows are written and then read
 * for the summary dialog. On cancellation the loaders are reset and the partial file is deleted.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.TaskCancelledException;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.CompressionType;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.LoadOption;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.enviz.visualization.pathway.TabbedLineReader;
import com.telvizo.labs.lsiutils.MiscUtils;
import com.telvizo.labs.lsiutils.StringUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.cytoscape.work.TaskMonitor;

public class CreateGoAnnotationsTask extends AbstractDataCopyTask {
    private final String gene2GoUrl = "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene2go.gz";
    private final String geneInfoUrl = "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene_info.gz";

    final private File annotationFile;
    private final File primaryDataFile;
    private final String localDataPath;
    private final String hierarchyName;
    /**
     * Running totals of 0 and 1 cells written by writeAnnotationRows; their ratio is reported as
     * the share of gene-GO associations.
     */
    private int missingCount = 0;
    private int presentCount = 0;


    public CreateGoAnnotationsTask(final File aFile, final File pdFile, 
        final String localDataPath, final String hierarchyName) {
        super("Create GO Annotations File");
        annotationFile = aFile;
        primaryDataFile = pdFile;
        this.localDataPath = localDataPath;
        this.hierarchyName = hierarchyName;
    }

    /**
     * Picks gzip when StringUtil reports the suffix after '.' as "gz", so a name such as
     * annotations.gz is written compressed and any other suffix is written as plain text.
     */
    private BufferedWriter openWriter(final String filename) throws IOException {
        CompressionType compType = CompressionType.NO_COMPRESSION;

        if ("gz".equals(StringUtil.getSuffix(filename, '.'))) {
            compType = CompressionType.GZIP_COMPRESSION;
        }
        return FileUtils.openWriter(filename, false, compType);
    }

    @Override
    @SneakyThrows
    public final void run(final TaskMonitor monitor) {
        monitor.setTitle(this.getTaskName());
        BufferedWriter bw = null;
        Map<String, Collection<String>> geneToGos = null;
        Closeable primaryDataStream = null;
        Closeable gene2GoInstream = null;
        GeneGoLoader gene2GoReader = null;
        String gene2GoPath = null;
        GeneSymbolMapper geneInfoReader = null;

        try {
            final ProgressListener progress = new ProgressListener(this, monitor);
            // GO terms load first; when the returned reporter says isDone, the task stops before
            // any gene data is read. Its timings appear in the summary.
            final StatusReporter goLevelsProgress = GoTermSource.INSTANCE.load(progress);
            goLevelsProgress.setListener(progress);

            if (goLevelsProgress.isDone()) {
                return;
            }

            // Progress is reset before each phase so every load reports from zero.
            progress.reset();
            
            // Load the gene-->GO mapping file
            gene2GoReader = new GeneGoLoader(
                        gene2GoUrl, localDataPath, hierarchyNameOf(hierarchyName), 
                        EdgeNeighbors.getNoProxy(), 
                        ENVizConfig.INSTANCE.getOldDataFileHandling(),
                        UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE,
                        LoadOption.FULL_DATA_READ);
            
            // GENE_TO_DIRECT_AND_PARENT_GOS gives each gene both its own GO ids and their
            // ancestors, so a matrix cell is 1 for inherited terms too.
            final StatusReporter gene2GoProgress = 
                gene2GoReader.load(GeneGoMode.GENE_TO_DIRECT_AND_PARENT_GOS, progress);
            gene2GoProgress.setListener(progress);

            if (gene2GoProgress.isDone()) {
                return;
            }

            geneToGos = gene2GoReader.getGeneToGos();
            // These gene ids limit the symbol mapping below to genes that can have GO columns.
            final Set<String> gene2GoGeneKeys = geneToGos.keySet();

            progress.reset();

            // Read the gene info and convert it to a symbol to gene number format
            geneInfoReader = new GeneSymbolMapper(
                geneInfoUrl, localDataPath, EdgeNeighbors.getNoProxy(), 
                ENVizConfig.INSTANCE.getOldDataFileHandling(),
                UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE,
                LoadOption.FULL_DATA_READ);
            
            // Synonyms are included so primary data keyed by an alternate symbol can still resolve
            // to an id.
            final StatusReporter geneInfoProgress = 
                geneInfoReader.load(progress, gene2GoGeneKeys, SynonymMode.INCLUDE_SYNONYMS);
            geneInfoProgress.setListener(progress);

            if (geneInfoProgress.isDone()) {
                return;
            }

            System.err.println("GENE2GO Map, num gene keys: " + gene2GoGeneKeys.size());
            System.err.println("GENE2Symbol Map, num gene keys: " + geneInfoReader.getIdToSymbols().keySet().size());

            progress.setStatusMessage("Building GO attribute matrix");
            progress.reset();

            final long start = System.currentTimeMillis();
            monitor.setStatusMessage("Reading primary data & Building Gene List");

            // Despite its name, geneToSymbol holds the symbol-to-ids map that resolveGeneId uses
            // to turn a symbol into an id.
            final Map<String, List<String>> geneToSymbol = geneInfoReader.getSymbolToIds();
            final List<String> genes = collectGenes(geneToGos, geneToSymbol);
        
            // Stops with a message before any file is opened, so an empty primary file leaves no
            // annotation file behind.
            if (genes.isEmpty()) {
                MessageDialogs.showInfo("No genes found--we didn't find any genes in " 
                                           + primaryDataFile.getAbsolutePath() + "!");
                return;
            }

            monitor.setStatusMessage("Writing annotation file header");
            // The sorted GO ids become the header columns, and every row follows the same order.
            final List<String> goList = collectGoIds(geneToGos, geneToSymbol, genes);
            
            if (goList.isEmpty()) {
                MessageDialogs.showInfo("No Gene-GO associations found--we didn't find any GOs that have any of the genes from " 
                                           + primaryDataFile.getAbsolutePath() + "!\nSometimes this occurs if you have the wrong organism.");
                return;
            }

            // The writer is opened only after both checks pass, so early exits never create the
            // file.
            bw = openWriter(annotationFile.getAbsolutePath());
            writeHeader(bw, goList);
            monitor.setStatusMessage("Writing annotation file rows");
            writeAnnotationRows(bw, goList, genes, geneToGos, geneToSymbol, monitor);
            // Tells the input-path model the file now exists.
            DataInputPath.INSTANCE.refreshExists(annotationFile.getAbsolutePath());
            final long stop = System.currentTimeMillis();
            // Covers gene collection through writing, for example 2500 ms gives 2.50 seconds.
            final float buildTimeSecs = (stop - start) / 1000.0f;
            final NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            // Total GOs is the count of distinct GO ids across every gene in the map. The
            // percentage is 1 cells over all cells, for example 3 ones among 3 genes by 4 GOs
            // gives 3/12 = 25.00.
            MessageDialogs.showInfo("Successfully created annotation file '" + annotationFile.getAbsolutePath() + "'. Stats were:\n"
                +String.format("%5s%-40s%s / %s%n", "", "GOs Used / Total GOs:", nf.format(goList.size()), nf.format(countGoIds(geneToGos)))
                +String.format("%5s%-45s%s%n", "", "Num Genes:", nf.format(genes.size()))
                 +String.format("%5s%-30s%4.2f (%s / %s)%n", 
                        "", "% gene-GO associations of total: ", 
                        percentage(presentCount, missingCount + presentCount), 
                        nf.format(presentCount), 
                        nf.format(missingCount + presentCount))
                +"TIMING INFO (in seconds):\n"
                +String.format("%5s%-45s%6.2f%n", "","Time to construct GO Hierarchy data:", 
                               (goLevelsProgress.getProcessingTime() + goLevelsProgress.getDownloadTime())) 
                +String.format("%5s%-42s%6.2f%n", "","Time to construct Symbol->Gene data:", 
                               (geneInfoProgress.getProcessingTime() + geneInfoProgress.getDownloadTime())) 
                +String.format("%5s%-45s%6.2f%n", "","Time to construct Gene->GO data:", 
                               (gene2GoProgress.getProcessingTime() + gene2GoProgress.getDownloadTime())) 
                +String.format("%5s%-45s%6.2f%n", "","Time to construct annotation matrix:", 
                               buildTimeSecs));
        } catch (TaskCancelledException taskCancelled) {
            // Resets each loader that was built and removes the partial annotation file, so a
            // cancelled run leaves no half-written output.
            if (geneInfoReader != null) {
                geneInfoReader.reset();
            }

            if (gene2GoReader != null) {
                gene2GoReader.reset();
            }

            FileUtils.closeQuietly(bw, "We couldn't close the annotations file " + annotationFile.getAbsolutePath());

            if (annotationFile != null) {
                FileUtils.deleteFile(annotationFile);
            }
        } catch (IOException ioe) {
            // Wraps the failure with context but keeps the original as the cause.
            throw new IOException("Something went wrong in reading the primary data or writing the annotation file.\nError: "
                         + ioe.getMessage(), ioe);
        } catch (Exception e) {
            throw new Exception("BUG: We ran across some bug while reading the primary data or writing the annotation file.\nError: "
                         + e.getMessage(), e);
        } finally {
            // Runs on every exit path, including cancellation, after which bw is closed again
            // quietly.
            FileUtils.closeQuietly(primaryDataStream, 
                                   "We couldn't close the primary data file " + primaryDataFile.getAbsolutePath());
            FileUtils.closeQuietly(bw, "We couldn't close the annotations file " + annotationFile.getAbsolutePath());
            FileUtils.closeQuietly(gene2GoInstream, "We couldn't close the gene2go file " + gene2GoPath);
        }
    }
    
    /**
     * Maps a category label to the short name passed to GeneGoLoader. An unknown label makes
     * fromLabel throw IllegalArgumentException, and ALL reaches the default branch.
     */
    private String hierarchyNameOf(final String hierarchyCatAsString) {
        final GoTermCategory hierarchyCat = GoTermCategory.fromLabel(hierarchyCatAsString);

        switch(hierarchyCat) {
        case BIOLOGICAL_PROCESS:
            return "Process";
        case CELLULAR_COMPONENT:
            return "Component";
        case MOLECULAR_FUNCTION:
            return "Function";
        default: {
            MiscUtils.throwIllegalStateException("Was given the illegal hierarchyCat of "
                                                 + hierarchyCatAsString + "!");
            return null;
        }
        }
    }

    /**
     * Casting before dividing avoids integer division: 3 of 12 gives 0.25 * 100 = 25.0. The only
     * caller passes a positive total, since both genes and GO columns are non-empty there.
     */
    private float percentage(final int part, final int total) {
        return (float)part / total * 100;
    }

    /**
     * Counts distinct GO ids across all genes, skipping null collections. This is the denominator
     * of "GOs Used / Total GOs".
     */
    private int countGoIds(final Map<String, Collection<String>> geneToGos) {
        final Set<String> allGos = new HashSet<String>();

        for (final Collection<String> gos : geneToGos.values()) {
            if (gos != null) {
                allGos.addAll(gos);
            }
        }

        return allGos.size();
    }

    /**
     * Returns the key of every row after the header, in file order and with duplicates kept. The
     * reader is closed even if reading fails.
     */
    private List<String> collectGenes(final Map<String, Collection<String>> geneToGos, 
                                      final Map<String, List<String>> geneToSymbol) 
        throws IOException {
        final List<String> genes = new ArrayList<String>();
        final TabbedLineReader pdReader = new TabbedLineReader(primaryDataFile.getAbsolutePath());
        try {
            // Skip the header row!
            pdReader.readNextEntry();

            while (pdReader.readNextEntry()) {
                final String gene = pdReader.getKey();
                genes.add(gene);
            }
        } finally {
            pdReader.close();
        }

        return genes;
    }

    private List<String> collectGoIds(final Map<String, Collection<String>> geneToGos, 
                                      final Map<String, List<String>> geneToSymbol, 
                                      final List<String> genes) {
        final Set<String> goSet = new HashSet<String>(geneToGos.size());
        final Set<String> keySet = geneToGos.keySet();
        
        // Genes that resolve to no id add no GO ids.
        for (String gene : genes) {
            final String geneToUse = resolveGeneId(gene, keySet, geneToSymbol);

            if (geneToUse == null) {
                continue;
            }

            final Collection<String> gos = geneToGos.get(geneToUse);

            if (gos != null) {
                goSet.addAll(gos);
            }
        }

        final List<String> goList = new ArrayList<String>(goSet);
        // Sorting fixes the column order, and writeHeader and writeAnnotationRows both iterate
        // this same list.
        Collections.sort(goList);
        return goList;
    }

    /**
     * A key already present in the gene-to-GO map is used as is; otherwise it is treated as a
     * symbol. For example, a symbol "ABC" that maps to ["101", "202"] gives "101", and an unknown
     * key gives null.
     */
    private String resolveGeneId(final String pri, final Set<String> geneToGosKeySet, 
                                 final Map<String, List<String>> geneToSymbol) {

        if (geneToGosKeySet.contains(pri)) {
            return pri;
        }

        final List<String> geneNums = geneToSymbol.get(pri);

        if (geneNums != null) {
            // Only the first id is used when a symbol maps to several; if that id has no GO entry,
            // the gene's row is all zeros.
            return geneNums.get(0);
        }

        return null;
    }

    /**
     * Writes "Gene" followed by the GO ids, tab-separated with no trailing tab, for example
     * "Gene\tGO:1\tGO:2".
     */
    private void writeHeader(final BufferedWriter bw, List<String> goList) throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("Gene\t");

        final Iterator<String> goIter = goList.iterator();

        while (goIter.hasNext()) {
            sb.append(goIter.next());

            if (goIter.hasNext()) {
                sb.append('\t');
            }
        }

        bw.write(sb.toString());
        bw.newLine();
    }

    private void writeAnnotationRows(final BufferedWriter bw, final List<String> goList, 
                                     final List<String> genes, 
                                     final Map<String, Collection<String>> geneToGos, 
                                     final Map<String, List<String>> geneToSymbol,
                                     final TaskMonitor monitor) 
        throws TaskCancelledException, IOException {
        // Progress is measured in rows, one per gene.
        final ProgressListener progress = new ProgressListener(this, monitor, genes.size());
        progress.setStatusMessage("Writing Annotation Rows");
        progress.updateProgress(0);

        int count = 0;
        final Set<String> keySet = geneToGos.keySet();
        
        // One row per gene, one column per GO term
        for (final String gene : genes) {
            // Each row is labelled with the primary-data key, not the resolved id.
            final StringBuilder sb = new StringBuilder();            
            final String geneToUse = resolveGeneId(gene, keySet, geneToSymbol);
            // gos is null when the gene has no GO entry, which makes every cell 0 and counts each
            // one as missing.
            final Collection<String> gos = geneToGos.get(geneToUse);
            sb.append(gene + '\t');

            final Iterator<String> goIter = goList.iterator();

            while (goIter.hasNext()) {
                final String go = goIter.next();

                // Every cell increments exactly one of the two counters, so their sum is genes
                // times GO columns.
                if (gos != null && gos.contains(go)) {
                    sb.append('1');
                    ++presentCount;
                } else {
                    sb.append('0');
                    ++missingCount;
                }

                if (goIter.hasNext()) {
                    sb.append('\t');
                }
            }

            bw.write(sb.toString());
            bw.newLine();
            progress.updateProgress(++count);

            // Cancellation is checked after each written row, and run then deletes the partly
            // written file.
            if (isCancelled()) {
                throw new TaskCancelledException();
            }
        }
    }
}
