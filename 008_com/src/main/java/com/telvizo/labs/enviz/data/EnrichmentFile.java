package com.telvizo.labs.enviz.data;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Supplies named readers and file names for the enrichment inputs. TabDelimitedReader opens the
 * upper B file through getReader with getUpperBFileName, and closes that reader itself with
 * FileUtils.closeQuietly. getValueType may throw IOException; NetworkUpdater.getCategory passes
 * that to MiscUtils.throwIllegalStateException instead of declaring it.
 */
public interface EnrichmentFile {
	/**
	 * Returns the source name or some other key identifying the source.
	 * 
	 * @return
	 */
	String getSourceName();

	/**
	 * Returns a buffered reader to read correlation data from.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getCorrelationsReader() throws IOException;

	/**
	 * Returns a buffered reader to read UpperB data.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getUpperBReader() throws IOException;

	/**
	 * Returns a buffered reader to read LowerB data.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getLowerBReader() throws IOException;

	/**
	 * Returns a buffered reader to read pos enrichment data.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getPosEnrichmentsReader() throws IOException;

	/**
	 * Returns a buffered reader to read analysis statistics data.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getAnalysisStatisticsReader() throws IOException;

	/**
	 * Returns the name of the correlation data source.
	 * 
	 * @return source name
	 */
	String getCorrelationsFileName();

	/**
	 * Returns the name of the LowerB data source.
	 * 
	 * @return source name
	 */
	String getLowerBFileName();

	/**
	 * Returns the name of the data source.
	 * 
	 * @return source name
	 */
	String getDataFileName();

	/**
	 * Returns the name of the neg enrichment data source.
	 * 
	 * @return source name
	 */
	String getNegEnrichmentsFileName();

	/**
	 * Returns the name of the pos enrichment data source.
	 * 
	 * @return source name
	 */
	String getPosEnrichmentsFileName();

	/**
	 * Returns the name of the UpperB data source.
	 * 
	 * @return source name
	 */
	String getUpperBFileName();

	/**
	 * Returns the name of the LowerB pos data source.
	 * 
	 * @return source name
	 */
	String getLowerBPosFileName();

	/**
	 * Returns the name of the LowerB neg data source.
	 * 
	 * @return source name
	 */
	String getLowerBNegFileName();

	/**
	 * Returns a buffered reader to read data from the given source.
	 * 
	 * @return buffered reader
	 * @throws IOException
	 */
	BufferedReader getReader(String fileName) throws IOException;

	/**
	 * Frees any resources.
	 */
	void close();

	/**
	 * Returns the kind of values found in this source.
	 */
	AnnotationCategory getValueType() throws IOException;
}
