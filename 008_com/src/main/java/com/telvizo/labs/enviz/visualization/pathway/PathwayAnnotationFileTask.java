package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.CompressionType;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.lsiutils.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cytoscape.work.TaskMonitor;

/**
 * Writes a tab-separated matrix with one row per gene and one 0/1 column per pathway. A 1 marks
 * that the gene is in that pathway.
 */
public class PathwayAnnotationFileTask extends AbstractDataCopyTask {

	/**
	 * The annotation file we're creating.
	 */
	private final File outputFile;
	
	
	/**
	 * The data file to use as key data to filter pathways donwn to just the
	 * ones that have at least one key.
	 */
	private final File inputFile;

	/**
	 * Identifier for the WikiPathway information.
	 */
	private final String mapFile;

	/**
	 * Stats used to show how many non-zero assocations we made and how many
	 * zero-value associations were created (i.e. how big the file would have
	 * been if uncompressed).
	 */
	private int absentCount = 0, presentCount = 0;

	
	/**
	 * Constructs a new task to load the pathway associations and create
	 * an annotation file.
	 * 
	 * @param outputFile
	 * 	  The annotation file we're creating.
	 * @param inputFile
	 * 	  The data file to use as key data to filter pathways donwn to just the
	 *    ones that have at least one key.
	 * @param mapFile
	 *    Identifier for the WikiPathway information.
	 */
	public PathwayAnnotationFileTask(File outputFile, File inputFile, String mapFile) {
		super("Create Pathway Annotations File");
		this.outputFile = outputFile;
		this.inputFile = inputFile;
		this.mapFile = mapFile;
	}



	@Override
	public final void run(TaskMonitor taskMonitor) {
		try {
			taskMonitor.setTitle(getTaskName());
			TabbedLineReader keyFile = null;
			BufferedWriter writer = null;
			try {
				keyFile = new TabbedLineReader(inputFile.getAbsolutePath());
				taskMonitor.setStatusMessage("Getting gene map...");
				Map inverseMap = PathwayDataSource.DEFAULT.getInverseMap(mapFile);
				Map pathwayMap = PathwayDataSource.DEFAULT.getPathwayMap(mapFile);
				List geneList = readGeneList();
				// Both empty checks return before the writer is created, so no output file is left
				// behind.
				if (geneList.isEmpty()) { 
					MessageDialogs.showError("No genes found--we didn't find any genes in " + inputFile.getAbsolutePath() + "!");
					return;
				}
				taskMonitor.setStatusMessage("Writing annotation file header...");
				List pathways = findPathways(inverseMap,geneList);
				if (pathways.isEmpty()) { 
					MessageDialogs.showError("No Pathway-GO associations found--we didn't find any pathways that have any of the genes from " + inputFile.getAbsolutePath() + "!\nSometimes this occurs if you have the wrong organism.");
					return;
				}
				writer = createWriter(outputFile.getAbsolutePath());
				writeHeader(writer,pathways);
				taskMonitor.setStatusMessage("Writing annotation file rows...");
				writeRows(writer,pathways,geneList,inverseMap);
				// The annotation file path is recorded only after every row has been written.
				DataInputPath.INSTANCE.refreshExists(outputFile.getAbsolutePath());
				NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
				String stats = String.format("%5s%-75s%s / %s%n", "","Pathways / Total Pathways:", formatter.format(pathways.size()), formatter.format(pathwayMap.size()));
				stats += String.format("%5s%-80s%s%n", "", "Number of Genes:", formatter.format(geneList.size()));
				// Total possible equals genes times pathways. For example, 3 genes and 4 pathways
				// give 12, which is presentCount plus absentCount.
				stats += String.format("%5s%-55s%s / %s%n", "", "Gene-Pathway Associations / Total Possible Associations: ", formatter.format(presentCount), formatter.format(absentCount+presentCount));
				MessageDialogs.showError("Successfully created annotation file '" + outputFile.getAbsolutePath() + "'. Stats were:\n" + stats);
			} catch (CopyHaltedException cae) {
				// The writer is closed before the partial file is deleted. The finally block
				// closes it again.
				FileUtils.closeQuietly(writer, "We couldn't close the annotations file " + outputFile.getAbsolutePath());
				if (outputFile!= null) {
					FileUtils.deleteFile(outputFile);
				}
			} catch (IOException ioe) {
				String message = "Something went wrong in reading the primary data or writing the annotation file.\nError: "+ioe.getMessage();
				// Rewrapped with a readable message, keeping the original as the cause.
				throw new IOException(message,ioe);
			} catch (Exception e) {
				String message = "BUG: We ran across some bug while reading the primary data or writing the annotation file.\nError: "+e.getMessage();
				throw new Exception(message,e);
			} finally {
				FileUtils.closeQuietly(keyFile, "We couldn't close the primary data file " + inputFile.getAbsolutePath());
				FileUtils.closeQuietly(writer, "We couldn't close the annotations file " + outputFile.getAbsolutePath());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	
	/**
	 * Creates a writer that can be used to write to the given annotations
	 * file.
	 */
	private BufferedWriter createWriter(String fileName) throws IOException {
		CompressionType compression = CompressionType.NO_COMPRESSION;
		// Only a lowercase "gz" suffix selects gzip, so a name ending in ".GZ" is written
		// uncompressed.
		if ("gz".equals(StringUtil.getSuffix(fileName,'.'))) compression = CompressionType.GZIP_COMPRESSION;
		return FileUtils.openWriter(fileName,false,compression);
	}

	
	/**
	 * Reads all of the genes from the primary data file and returns them
	 * all as a list of strings (one per gene).
	 */
	private List readGeneList() throws IOException {
		List results = new ArrayList();
		TabbedLineReader keyFile = new TabbedLineReader(inputFile.getAbsolutePath());
		try {
			// The first entry is read and discarded as a header row. An empty or header-only file
			// yields an empty list.
			keyFile.readNextEntry();
			while (keyFile.readNextEntry()) {
				results.add(keyFile.getKey());
			}
		} finally {
			keyFile.close();
		}
		return results;
	}


	/**
	 * Find the pathways that have genes that are keys. Use the inverse map
	 * do the look up the pathways.
	 * 
	 * @param inverseMap
	 *   Maps a gene (key) to a list of the pathways it's include in (values).
	 * @param geneList
	 *   The genes to look up (and find the pathways).
	 * 
	 * @return
	 *   A sorted list of the pathways
	 */
	private List findPathways(Map inverseMap, List geneList) {
		// The set removes pathways shared by several genes. Sorting fixes the column order that
		// writeHeader and writeRows both depend on.
		Set uniquePathways = new HashSet(inverseMap.size());
		for (Iterator iter = geneList.iterator(); iter.hasNext();) {
			String nextKey = (String) iter.next();
			List pathways = (List) inverseMap.get(nextKey);
			// Genes that have no entry in the inverse map add no pathways.
			if (pathways != null) {
				uniquePathways.addAll(pathways);
			}
		}
		List results = new ArrayList(uniquePathways);
		Collections.sort(results);
		return results;
	}
	
	
	/**
	 * Writes the header of the Pathway Annotations file, including the
	 * pathways names themselves in alphabetical order.
	 * 
	 * @param writer
	 *   BufferedWriter that can be used to write next line.
	 * @param pathways
	 *   List of pathways to use as headings (in alphabetical order).
	 */
	private void writeHeader(BufferedWriter writer, List pathways) throws IOException {
		// No tab follows the last name, so a line has one more field than there are pathways.
		StringBuilder headerLine = new StringBuilder();
		headerLine.append("Gene\t");
		for (Iterator iter = pathways.iterator(); iter.hasNext();) {
			String pName = (String) iter.next();
			headerLine.append(pName);
			if (iter.hasNext()) {
				headerLine.append('\t');
			}
		}
		writer.write(headerLine.toString());
		writer.newLine();
	}
	
	
	/**
	 * Write the rows for all the key genes. Each row contains a row identifier
	 * (gene symbol) and binary for each column (pathway) that indicates whether
	 * the key is a member of the pathway.
	 * 
	 * @param out
	 *   Writer that can be used to write the next line to.
	 * @param pathways
	 *   List of pathways to consider.
	 * @param geneList
	 *   List of the keys.
	 * @param inverseMap
	 *    Maps a gene (key) to a list of the pathways it's in (values).
	 */
	private void writeRows(BufferedWriter out, List pathways, List geneList, Map inverseMap) throws CopyHaltedException, IOException {
		// Columns are written in the same order as the header, so column positions line up.
		// Duplicate genes produce duplicate rows, and the counters accumulate across all rows.
		for (Iterator iter = geneList.iterator(); iter.hasNext();) {
			String nextGene = (String) iter.next();
			StringBuilder row = new StringBuilder();
			List genePathways = (List) inverseMap.get(nextGene);
			row.append(nextGene + '\t');
			for (Iterator it2 = pathways.iterator(); it2.hasNext();) {
				String nextPathway = (String) it2.next();
				// A gene missing from the inverse map gets a row of all zeros.
				if ((genePathways != null) && genePathways.contains(nextPathway)) {
					row.append("1");
					presentCount++;
				} else {
					row.append("0");
					absentCount++;					
				}
				if (it2.hasNext()) {
					row.append('\t');
				}
			}		
			out.write(row.toString());
			out.newLine();
			// Halting is checked after each complete row is written.
			if (isHalted()) throw new CopyHaltedException();
		}
	}

	/**
	 * Rethrows the given throwable unchanged without having to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure lets a checked exception pass without being declared. The declared
		// return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
