package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.analysis.AnalysisService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The analysis results archive (a zip of tab-delimited tables) that an analysis writes.
 */
public class ArchiveAnalysisOutput implements EnrichmentFile {

	private final String path;
	/** Open while tables are read; reopened when read again after close. */
	private ZipFile zip;
	private final Map names = AnalysisService.DEFAULT.getOutputFileNames();

	public ArchiveAnalysisOutput(String path) throws IOException {
		this.path = path;
		this.zip = new ZipFile(path);
	}

	private String name(FileNames file) {
		return (String) names.get(file);
	}

	@Override
	public final String getSourceName() {
		return path;
	}

	@Override
	public final synchronized BufferedReader getReader(String fileName) throws IOException {
		if (zip == null)
			zip = new ZipFile(path);
		final ZipEntry entry = zip.getEntry(fileName);
		if (entry == null)
			throw new IOException("The analysis results '" + path + "' have no '" + fileName + "' table.");
		return new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
	}

	@Override
	public final BufferedReader getCorrelationsReader() throws IOException {
		return getReader(getCorrelationsFileName());
	}

	@Override
	public final BufferedReader getUpperBReader() throws IOException {
		return getReader(getUpperBFileName());
	}

	@Override
	public final BufferedReader getLowerBReader() throws IOException {
		return getReader(getLowerBFileName());
	}

	@Override
	public final BufferedReader getPosEnrichmentsReader() throws IOException {
		return getReader(getPosEnrichmentsFileName());
	}

	@Override
	public final BufferedReader getAnalysisStatisticsReader() throws IOException {
		return getReader(name(FileNames.ANALYSIS_STATISTICS));
	}

	@Override
	public final String getCorrelationsFileName() {
		return name(FileNames.CORRELATION);
	}

	/** The negative mHG thresholds (n) of each pivot and annotation. */
	@Override
	public final String getLowerBFileName() {
		return name(FileNames.CORRELATION_CUTOFFS_NEG);
	}

	/** The positive mHG thresholds (n) of each pivot and annotation. */
	@Override
	public final String getDataFileName() {
		return name(FileNames.CORRELATION_CUTOFFS_POS);
	}

	@Override
	public final String getNegEnrichmentsFileName() {
		return name(FileNames.ENRICHMENT_NEG);
	}

	@Override
	public final String getPosEnrichmentsFileName() {
		return name(FileNames.ENRICHMENT_POS);
	}

	@Override
	public final String getUpperBFileName() {
		return name(FileNames.UPPER_B);
	}

	@Override
	public final String getLowerBPosFileName() {
		return name(FileNames.LOWER_B_POS);
	}

	@Override
	public final String getLowerBNegFileName() {
		return name(FileNames.LOWER_B_NEG);
	}

	@Override
	public final synchronized void close() {
		if (zip == null)
			return;
		try {
			zip.close();
			zip = null;
		} catch (IOException e) {
			System.err.println("We couldn't close the analysis results '" + path + "': " + e.getMessage());
		}
	}

	/**
	 * Read from the annotation names heading the positive enrichments: GO ids make a GO
	 * visualization, WikiPathways ids a pathway one, other names a generic one; a table without
	 * the "Annotations" header is UNKNOWN.
	 */
	@Override
	public final AnnotationCategory getValueType() throws IOException {
		try (BufferedReader reader = getPosEnrichmentsReader()) {
			final String header = reader.readLine();
			if (header == null || !header.startsWith("Annotations\t"))
				return AnnotationCategory.UNKNOWN;
			final String[] cells = header.split("\t");
			boolean allGo = true;
			for (int i = 1; i < cells.length; i++) {
				if (EnrichmentResultsImpl.matchesPathwayId(cells[i]))
					return AnnotationCategory.PATHWAY;
				allGo &= cells[i].startsWith("GO:");
			}
			return allGo ? AnnotationCategory.GO : AnnotationCategory.GENERIC;
		}
	}
}
