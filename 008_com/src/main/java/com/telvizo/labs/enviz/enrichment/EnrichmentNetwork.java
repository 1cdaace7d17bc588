/*
 * Runs an enrichment analysis that relates each pivot (a row of the pivot matrix, or of a
 * precomputed correlation matrix) to each annotation gene set, and packs the results into one zip
 * archive. The constructor reads and cross-checks the inputs. run() then calls computeEnrichments,
 * which ranks the genes by their correlation with each pivot, scores every annotation at both ends
 * of that ranking with mHG tests, writes per-pivot rows to tab files beside the output and fills
 * the score matrices. With simulations on, computeSignificantPivots reuses those matrices and
 * permutes pivot samples to keep only annotations that chance rarely beats. writeOutput then moves
 * the tab files into the zip and adds annotation sizes, statistics and the enrichment matrices,
 * while progress and cancellation go through the input's listener and isCancelled flag.
 */
package com.telvizo.labs.enviz.enrichment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipOutputStream;

/**
 * Creates the matrices required to compute the enrichment network.
 */
public class EnrichmentNetwork 
    {
    /*
     * Primary data: the rows are the genes and the columns are the samples.
     * Pivot data: the rows are the pivots (i.e. miRNA) and the columns are the samples.
     */
    private DataMatrix primaryData;
    /**
     * Holds one row per pivot; its row count sets how many pivots are processed, and in
     * correlation-file mode only its row names are filled.
     */
    private DataMatrix pivotData;
    /**
     * The correlation data (alternative to primary and pivot data)
     */
    private DataMatrix correlationData;
    /**
     * Mapping annotation name -> Set of gene indexes
     */
    Map annotationSets;
    /**
     * Fixes the column order of every annotation-indexed matrix and output file, and serves as the
     * key list for annotationSets.
     */
    String[] annotationNames;
    /**
     * True when pivot rows hold raw sample values, which correlation and shuffling both need, and
     * false when correlations come ready-made from a file.
     */
    private boolean usePivotData;
    /**
     * Rows are pivots and columns are annotations, and each cell holds -log10 of a corrected mHG
     * p-value, so 0 means no enrichment and larger means stronger.
     */
    private DataMatrix negativeScores;
    private DataMatrix positiveScores;
    private DataMatrix positiveEnrichments;
    private DataMatrix negativeEnrichments;
    private ProgressListener progressListener;
    private AnalysisInput input;
    /**
     * Directory of the output zip plus a separator; the intermediate tab files are written here
     * before being zipped.
     */
    private String outputPrefix;
    private boolean  runSimulations ;
    /**
     * Reads and validates the input files.
     * 
     * @param aInput
     *            The inputs
     */
    public EnrichmentNetwork(final AnalysisInput aInput) throws IOException 
	{
	// Logging goes to standard error so it stays apart from the result lines that example() prints
	// to standard out.
	System.err.println("begin EnrichmentNetwork.constructor, aInput: " + aInput.toString());
	input = aInput;
	progressListener = aInput.getProgressListener();
	runSimulations = aInput.isRunSimulations();
	// Without a correlation file, the primary and pivot matrices are both read; the reported
	// percentages 0, 25, 50 and 75 mark the reading stages.
	if(aInput.getCorrelationDataFile() == null)
	    {
	    reportProgress(0, "Reading primary data file");
	    primaryData = new DataMatrix();
	    primaryData.readFile(aInput.getPrimaryDataFile());

	    reportProgress(25, "Reading pivot data file");
	    pivotData = new DataMatrix();
	    pivotData.readFile(aInput.getPivotDataFile());
	    usePivotData = true;
	    }
	else
	    {
	    // The two input modes exclude each other, so a correlation file combined with either raw
	    // matrix is rejected before anything is read.
	    if(aInput.getPrimaryDataFile() != null || aInput.getPivotDataFile() != null)
		{
		throw new IllegalArgumentException("The correlation data file cannot be set if the primary or pivot data files are already set.");
		}

	    reportProgress(25, "Reading correlation data file");
	    correlationData = new DataMatrix();
	    correlationData.readFile(aInput.getCorrelationDataFile());
	    //emulate the primary / pivot format
	    primaryData = new DataMatrix();
	    // Correlation columns become the gene list and correlation rows become the pivots, so the
	    // later loops can index both modes the same way. The empty sample-name arrays make
	    // validatePivots compare 0 with 0 and pass.
	    primaryData.rowNames = correlationData.getColumnNames();
	    primaryData.columnNames = new String[] {};
	    pivotData = new DataMatrix();
	    pivotData.rowNames = correlationData.getRowNames();
	    pivotData.columnNames = new String[] {};
	    usePivotData = false;
	    }

	// read annotation file
	reportProgress(50, "Reading annotations file");
	AnnotationFile annotationFile = new AnnotationFile();
	annotationFile.readFile(aInput.getAnnotationFile());

	// validate input
	reportProgress(75, "Validating input files");
	File outputFile = new File( aInput.getOutputFile() ).getAbsoluteFile();
	// For an output of /data/out/result.zip the prefix becomes /data/out/ with the platform
	// separator, so getParent must not be null; making the path absolute first keeps a bare file
	// name from yielding null.
	outputPrefix = outputFile.getParent() + File.separatorChar;
	annotationSets = annotationFile.getAnnotationSets();
	annotationNames = annotationFile.annotationNames;
	// Must run last, because it needs both primaryData and the annotation gene names in place.
	validateGenes(annotationFile.geneNames);
    }

    /**
     * Compares genes by position and ignores case, so the annotation file must list genes in the
     * same order as the primary rows and have at least as many entries. One mismatch stops
     * construction with a DataMismatchException.
     */
    private void validateGenes(String[] aGenes)
	{
	for (int i = 0; i < primaryData.rowNames.length; i++)
	    {
	    if (!primaryData.rowNames[i].equalsIgnoreCase(aGenes[i]))
		{
		throw new DataMismatchException("gene " + i + " does not match: " + primaryData.rowNames[i] + " != " + aGenes[i]);
		}
	    }
	validatePivots();
	}

    /**
     * Checks that the primary and pivot matrices have the same sample count and that the samples
     * line up by position, ignoring case, because correlate pairs values index by index.
     */
    private void validatePivots()
	{
	if (pivotData.columnNames.length != primaryData.columnNames.length)
	    {
	    throw new DataMismatchException("The length of pivots ("+ pivotData.columnNames.length + 
		    ") does not match the length of primary data (" + primaryData.columnNames.length + ")!");
	    }
	for (int i = 0; i < primaryData.columnNames.length; i++)
	    {
	    if (!primaryData.columnNames[i].equalsIgnoreCase(pivotData.columnNames[i]))
		{
		throw new DataMismatchException("exp " + i + " does not match: " + primaryData.columnNames[i] + " != " + pivotData.columnNames[i]);
		}
	    }
	}

    /**
     * For each pivot, gets a correlation value per gene, sorts the gene indexes by it, and runs
     * two mHG tests per annotation: one on the top mhgMaxIndex genes of the ranking and one on the
     * bottom mhgMaxIndex read from the end. Scores go into positiveScores and negativeScores, and
     * thresholds, lower b values and correlations are streamed to tab files one pivot row at a
     * time.
     */
    private void computeEnrichments() throws FileNotFoundException 
	{
	initPositiveNegativeScores();
	int numOfGenes = primaryData.rowNames.length;
	// Boxed Integers are needed because Arrays.sort with a Comparator only accepts object arrays.
	// The array is reused for every pivot and re-sorted each time.
	Integer[] values = new Integer[numOfGenes];
	for (int i = 0; i < values.length; i++) 
	    {
	    values[i] = i;
	    }
	long startTime = System.currentTimeMillis();

	// Each PrintWriter creates or truncates its file under outputPrefix; a directory that cannot
	// be written throws FileNotFoundException before any pivot is processed.
	PrintWriter correlationOut = new PrintWriter(this.outputPrefix + "correlation.tab");
	PrintWriter posThresholdsOut = new PrintWriter(this.outputPrefix + "mHG_Threshold.positive.tab");
	PrintWriter negThresholdsOut = new PrintWriter(this.outputPrefix + "mHG_Threshold.negative.tab");
	PrintWriter posLowerBOut = new PrintWriter(this.outputPrefix + "mHG_lower_b.positive.tab");
	PrintWriter negLowerBOut = new PrintWriter(this.outputPrefix + "mHG_lower_b.negative.tab");

	//writes headers
	writeHeader(correlationOut, "Gene", primaryData.rowNames);
	writeHeader(posThresholdsOut, "Annotations", annotationNames);
	writeHeader(negThresholdsOut, "Annotations", annotationNames);
	writeHeader(posLowerBOut, "Annotations", annotationNames);
	writeHeader(negLowerBOut, "Annotations", annotationNames);

	float pValThreshold = input.getPValueThreshold();
	// Caps the scanned prefix so values[k] and values[length-1-k] stay in range; asking for 3000
	// with 1200 genes scans all 1200 from each end.
	int mhgMaxIndex = Math.min(input.getMhgMaxIndex(), numOfGenes);

	// A cancel breaks out here, leaving the later score rows zero and the tab files partial;
	// writeOutput then deletes those files.
	for (int i = 0; i < pivotData.rowNames.length; i++) 
	    {
	    if(input.isCancelled())
		{
		break;
		}
	    
	    reportPivotProgress(startTime, i, pivotData.rowNames.length);

	    float[] correlationVec = null; 
	    // In pivot mode the correlation is computed from the pivot's samples. The enum's ordinal
	    // is what reaches correlate, so reordering the CorrelationType constants changes the value
	    // passed.
	    if(usePivotData)
		{
		float[] pivotRow = pivotData.data[i];
		correlationVec = primaryData.correlate(pivotRow, input.getCorrelationType().ordinal());
		}
	    else
		{
		//
		//correlation is available in the correlationData
		//
		correlationVec = correlationData.getRow(i);
		}
	    //
	    Arrays.sort(values, new CorrectedScoreComparator(this, correlationVec));

	    // compute hypergeometric test for each annotation
	    float[] posScoresVec = new float[annotationNames.length];
	    float[] negScoresVec = new float[annotationNames.length];
	    int[] negativeThresholds = new int[annotationNames.length];
	    int[] positiveThresholds = new int[annotationNames.length];
	    int[] negLowerBs = new int[annotationNames.length];
	    int[] posLowerBs = new int[annotationNames.length];
	    // For each annotation, builds two 0/1 arrays of length mhgMaxIndex. With values =
	    // [4,0,2,1,3], gene set {2,3} and mhgMaxIndex 3, the front reads 4,0,2 giving [0,0,1] and
	    // the back reads 3,1,2 giving [1,0,1].
	    for (int j = 0; j < annotationNames.length; j++) 
		{
		int[] posLogicArray = new int[mhgMaxIndex];
		int[] negLogicArray = new int[mhgMaxIndex];

		Set geneSet = (Set) annotationSets.get(annotationNames[j]);
		int sampleSize = geneSet.size();
		for (int k = 0; k < mhgMaxIndex; k++) 
		    {
		    if (geneSet.contains(values[k])) 
			{
			posLogicArray[k] = 1;
			}
		    if (geneSet.contains(values[values.length - 1 - k])) 
			{
			negLogicArray[k] = 1;
			}
		    }
		// Each test gets the total gene count, the hit pattern over the scanned prefix and the
		// annotation size.
		MhgResult hgtPos = HypergeometricTest.computeMhg(numOfGenes, posLogicArray, sampleSize);
		MhgResult hgtNeg = HypergeometricTest.computeMhg(numOfGenes, negLogicArray, sampleSize);
		// updates the p-value
		if (hgtPos.pValue > pValThreshold) 
		    {
		    // Above the threshold, a cheap bound of pValue times the set size, capped at 1, is
		    // used. For example 0.02 × 40 gives 0.8, while 0.05 × 40 = 2.0 is capped to 1.0. At or
		    // below the threshold, computeExactPValue over the same prefix length is called
		    // instead.
		    hgtPos.correctedPValue = Math.min(1.0, hgtPos.pValue * sampleSize);
		    } 
		else 
		    {
		    hgtPos.computeExactPValue(mhgMaxIndex);
		    }
		if (hgtNeg.pValue > pValThreshold) 
		    {
		    hgtNeg.correctedPValue = Math.min(1.0, hgtNeg.pValue * sampleSize);
		    } 
		else 
		    {
		    hgtNeg.computeExactPValue(mhgMaxIndex);
		    }

		// A corrected p-value of 1 scores 0 and 1e-5 scores 5, while a corrected value of 0 would
		// give positive infinity because log10(0) is negative infinity.
		posScoresVec[j] = -(float) Math.log10(hgtPos.correctedPValue);
		negScoresVec[j] = -(float) Math.log10(hgtNeg.correctedPValue);
		negativeThresholds[j] = hgtPos.n;
		positiveThresholds[j] = hgtNeg.n;
		negLowerBs[j] = hgtPos.b;
		posLowerBs[j] = hgtNeg.b;
		}
	    // Whole rows are replaced here, so a row for a pivot skipped by cancellation keeps the
	    // zeros from initPositiveNegativeScores.
	    positiveScores.data[i] = posScoresVec;
	    negativeScores.data[i] = negScoresVec;

	    writeIntRow(negThresholdsOut, pivotData.rowNames[i], negativeThresholds);
	    writeIntRow(posThresholdsOut, pivotData.rowNames[i], positiveThresholds);
	    writeIntRow(negLowerBOut, pivotData.rowNames[i], negLowerBs);
	    writeIntRow(posLowerBOut, pivotData.rowNames[i], posLowerBs);
	    writeFloatRow(correlationOut, pivotData.rowNames[i], correlationVec);
	    }
	// PrintWriter does not throw on write errors, and closing flushes the buffered rows so
	// addFileToZip later reads complete files.
	correlationOut.close();
	posThresholdsOut.close();
	negThresholdsOut.close();
	posLowerBOut.close();
	negLowerBOut.close();
	}

    /**
     * Both score matrices share the pivot row names and annotation names arrays by reference and
     * start as all zeros, sized pivots × annotations.
     */
    private void initPositiveNegativeScores() 
	{
	// pivots are the rows
	negativeScores = new DataMatrix();
	negativeScores.rowNames = pivotData.rowNames;
	negativeScores.columnNames = annotationNames;
	negativeScores.data = new float[negativeScores.rowNames.length][negativeScores.columnNames.length];

	positiveScores = new DataMatrix();
	positiveScores.rowNames = pivotData.rowNames;
	positiveScores.columnNames = annotationNames;
	positiveScores.data = new float[positiveScores.rowNames.length][positiveScores.columnNames.length];
	}

    /**
     * Permutation test for scores that pass the significance threshold. A first pass collects each
     * pivot's candidate annotations on each side, and a second pass shuffles that pivot's sample
     * values numOfSimulations times. Each shuffle recomputes the correlation ranking and the mHG
     * score for the candidates only, and counts how often a shuffled score beats the observed one.
     * Only candidates beaten at most numOfBetterAllowed times keep their score in the enrichment
     * matrices, and everything else stays 0.
     */
    private void computeSignificantPivots() 
	{
	// Shuffling needs raw pivot samples, so correlation-file mode leaves this step out even when
	// simulations are requested.
	if(!this.runSimulations || this.usePivotData == false)
	    {
	    return;
	    }
	
	initEnrichmentArrays();

	// Unseeded, so the surviving set can differ between runs near the numOfBetterAllowed cut-off.
	Random rand = new Random();

	int numOfGenes = primaryData.rowNames.length;
	// This counts samples (pivot columns): it is the length copied from each pivot row.
	int numOfSamples = pivotData.columnNames.length;
	Integer[] values = new Integer[numOfGenes];
	for (int i = 0; i < values.length; i++) 
	    {
	    values[i] = i;
	    }
	long t1 = System.currentTimeMillis();
	float pValThreshold = input.getPValueThreshold();
	int mhgMaxIndex = Math.min(input.getMhgMaxIndex(), numOfGenes);

	int numOfSimulations = input.getNumOfSimulations();
	float significancePivotThreshold = input.getSignificancePivotThreshold();
	float numOfBetterAllowed = input.getNumOfBetterAllowed();

	// Used as the pivot total when estimating simulation time, since only pivots with candidates
	// get simulated.
	int numSignificantPivots = 0;
	// Four parallel arrays, one list per pivot: index lists hold annotation columns and score
	// lists hold the observed score at the same position.
	ArrayList<Integer>[] posIndexes = new ArrayList[pivotData.rowNames.length];
	ArrayList<Integer>[] negIndexes = new ArrayList[pivotData.rowNames.length];
	ArrayList<Float>[] posScores = new ArrayList[pivotData.rowNames.length];
	ArrayList<Float>[] negScores = new ArrayList[pivotData.rowNames.length];
	for (int i = 0; i < pivotData.rowNames.length; i++) 
	    {
	    if(input.isCancelled())
		{
		break;
		}
	    reportProgress(i * 100 / pivotData.rowNames.length, "Searching for signifcant pivots " + (i + 1) + "/" + pivotData.rowNames.length);

	    ArrayList<Integer> positivePivotIndexes = new ArrayList<Integer>();
	    ArrayList<Float> positivePivotScores = new ArrayList<Float>();
	    float[] posScoreVec = positiveScores.getRow(i);
	    for (int j = 0; j < posScoreVec.length; j++) 
		{
		// Uses >= so a score exactly equal to the threshold, such as 15.0 against 15.0, becomes a
		// candidate.
		if (posScoreVec[j] >= significancePivotThreshold) 
		    {
		    positivePivotIndexes.add(j);
		    positivePivotScores.add(posScoreVec[j]);
		    }
		}
	    ArrayList<Integer> negativePivotIndexes = new ArrayList<Integer>();
	    ArrayList<Float> negativePivotScores = new ArrayList<Float>();
	    float[] negScoreVec = negativeScores.getRow(i);
	    for (int j = 0; j < negScoreVec.length; j++) 
		{
		if (negScoreVec[j] >= significancePivotThreshold) 
		    {
		    negativePivotIndexes.add(j);
		    negativePivotScores.add(negScoreVec[j]);
		    }
		}
	    if (!positivePivotIndexes.isEmpty() || !negativePivotIndexes.isEmpty()) 
		{
		numSignificantPivots++;
		}
	    posIndexes[i] = positivePivotIndexes;
	    negIndexes[i] = negativePivotIndexes;
	    posScores[i] = positivePivotScores;
	    negScores[i] = negativePivotScores;
	    }
	System.out.println("numSignificantPivots=" + numSignificantPivots);

	long simulationStartTime = System.currentTimeMillis();
	// Counts pivots fully simulated so far; it feeds the progress estimate and turns on the
	// early-stop check shown below.
	int simulatedPivots = 0;
	for (int i = 0; i < pivotData.rowNames.length; i++) 
	    {
	    if(input.isCancelled())
		{
		break;
		}
	    ArrayList<Integer> positivePivotIndexes = posIndexes[i];
	    ArrayList<Float> positivePivotScores = posScores[i];
	    ArrayList<Integer> negativePivotIndexes = negIndexes[i];
	    ArrayList<Float> negativePivotScores = negScores[i];

	    // Pivots with no candidate on either side keep all-zero enrichment rows.
	    if (positivePivotIndexes.isEmpty() && negativePivotIndexes.isEmpty()) 
		{
		continue;
		}

	    // One counter per candidate, parallel to the candidate index lists.
	    int[] numOfBetterPos = new int[positivePivotIndexes.size()];
	    int[] numOfBetterNeg = new int[negativePivotIndexes.size()];

	    float[] pivotVec = new float[numOfSamples];
	    // shuffle works in place, so a copy protects pivotData. Shuffling the same copy again each
	    // round still gives a uniformly random order.
	    System.arraycopy(pivotData.data[i], 0, pivotVec, 0, numOfSamples);
	    for (int j = 0; j < numOfSimulations; j++) 
		{
		// Returns at once instead of breaking, so no enrichment row is written for this pivot or
		// any later one.
		if(input.isCancelled())
		    {
		    return;
		    }
		// Every 100 simulations, progress is reported and the early-stop rule is checked. Once
		// every candidate has been beaten more than numOfBetterAllowed times, further shuffles
		// cannot change the outcome. The check is skipped while simulatedPivots is 0, so the first simulated
		// pivot always runs all simulations.
		if (j % 100 == 0) 
		    {
		    reportSimulationProgress(simulationStartTime, simulatedPivots, numSignificantPivots, j, numOfSimulations);
		    int minBetterNum = Integer.MAX_VALUE;
		    if (simulatedPivots > 0) 
			{
			for (int l = 0; l < numOfBetterPos.length; l++) 
			    {
			    minBetterNum = Math.min(minBetterNum, numOfBetterPos[l]);
			    }
			for (int l = 0; l < numOfBetterNeg.length; l++) 
			    {
			    minBetterNum = Math.min(minBetterNum, numOfBetterNeg[l]);
			    }
			if (minBetterNum > numOfBetterAllowed) 
			    {
			    break;
			    }
			}
		    }
		shuffle(pivotVec, rand); //shuffles pivotVec in place
		float[] correlationVec = primaryData.correlate(pivotVec, input.getCorrelationType().ordinal());
		// Correlating the shuffled samples against the unchanged genes breaks the link between
		// pivot and genes while keeping the pivot's value distribution.
		Arrays.sort(values, new CorrectedScoreComparator(this, correlationVec)); //sorts gene indexes by correlation score

		// Repeats the positive-side scoring of computeEnrichments for candidate annotations only,
		// using the front of the shuffled ranking.
		for (int k = 0; k < numOfBetterPos.length; k++) 
		    {
		    int annotationIndex = positivePivotIndexes.get(k);
		    int[] posLogicArray = new int[mhgMaxIndex];
		    Set geneSet = (Set) annotationSets.get(annotationNames[annotationIndex]);
		    int sampleSize = geneSet.size();
		    for (int l = 0; l < mhgMaxIndex; l++) 
			{
			if (geneSet.contains(values[l])) 
			    {
			    posLogicArray[l] = 1;
			    }
			}
		    MhgResult hgtPos = HypergeometricTest.computeMhg(numOfGenes, posLogicArray, sampleSize);
		    // updates the p-value
		    if (hgtPos.pValue > pValThreshold) 
			{
			hgtPos.correctedPValue = Math.min(1.0, hgtPos.pValue * sampleSize);
			} 
		    else 
			{
			hgtPos.computeExactPValue(mhgMaxIndex);
			}
		    float hgtPosScore = -(float) Math.log10(hgtPos.correctedPValue);
		    // Only a strictly higher shuffled score counts, so a tie does not count against the
		    // candidate.
		    if (hgtPosScore > positivePivotScores.get(k)) 
			{
			numOfBetterPos[k]++;
			}
		    }
		// The negative side reads the ranking from its end, as in computeEnrichments.
		for (int k = 0; k < numOfBetterNeg.length; k++) 
		    {
		    int annotationIndex = negativePivotIndexes.get(k);
		    int[] negLogicArray = new int[mhgMaxIndex];
		    Set geneSet = (Set) annotationSets.get(annotationNames[annotationIndex]);
		    int sampleSize = geneSet.size();
		    for (int l = 0; l < mhgMaxIndex; l++) 
			{
			if (geneSet.contains(values[values.length - 1 - l])) 
			    {
			    negLogicArray[l] = 1;
			    }
			}
		    MhgResult hgtNeg = HypergeometricTest.computeMhg(numOfGenes, negLogicArray, sampleSize);
		    // updates the p-value
		    if (hgtNeg.pValue > pValThreshold) 
			{
			hgtNeg.correctedPValue = Math.min(1.0, hgtNeg.pValue * sampleSize);
			} 
		    else 
			{
			hgtNeg.computeExactPValue(mhgMaxIndex);
			}
		    float hgtNegScore = -(float) Math.log10(hgtNeg.correctedPValue);
		    if (hgtNegScore > negativePivotScores.get(k)) 
			{
			numOfBetterNeg[k]++;
			}
		    }
		}
	    // With numOfBetterAllowed 10, a candidate beaten 7 times keeps its observed score and one
	    // beaten 11 times stays 0. After an early stop the counts cover only the shuffles run so
	    // far.
	    float[] posEnrichmentVec = new float[annotationNames.length];
	    for (int k = 0; k < numOfBetterPos.length; k++) 
		{
		int index = positivePivotIndexes.get(k);
		if (numOfBetterPos[k] <= numOfBetterAllowed) 
		    {
		    posEnrichmentVec[index] = positiveScores.getRow(i)[index];
		    }
		}
	    negativeEnrichments.data[i] = posEnrichmentVec;
	    float[] negEnrichmentVec = new float[annotationNames.length];
	    for (int k = 0; k < numOfBetterNeg.length; k++) 
		{
		int index = negativePivotIndexes.get(k);
		if (numOfBetterNeg[k] <= numOfBetterAllowed) 
		    {
		    negEnrichmentVec[index] = negativeScores.getRow(i)[index];
		    }
		}
	    positiveEnrichments.data[i] = negEnrichmentVec;
	    simulatedPivots++;
	    }
	}

    private void initEnrichmentArrays() 
	{
	// pivots are the rows
	positiveEnrichments = new DataMatrix();
	positiveEnrichments.rowNames = pivotData.rowNames;
	positiveEnrichments.columnNames = annotationNames;
	positiveEnrichments.data = new float[negativeScores.rowNames.length][negativeScores.columnNames.length];

	negativeEnrichments = new DataMatrix();
	negativeEnrichments.rowNames = pivotData.rowNames;
	negativeEnrichments.columnNames = annotationNames;
	negativeEnrichments.data = new float[positiveScores.rowNames.length][positiveScores.columnNames.length];
	}

    /**
     * A cancelled run produces no zip and deletes the five intermediate tab files. Otherwise each
     * tab file is copied into the archive and then removed, followed by the generated entries.
     */
    private void writeOutput() throws IOException 
	{
	if(input.isCancelled())
	    {
	    // delete files and return
	    new File(this.outputPrefix + "correlation.tab").delete();
	    new File(this.outputPrefix + "mHG_Threshold.positive.tab").delete();
	    new File(this.outputPrefix + "mHG_Threshold.negative.tab").delete();
	    new File(this.outputPrefix + "mHG_lower_b.positive.tab").delete();
	    new File(this.outputPrefix + "mHG_lower_b.negative.tab").delete();
	    return;
	    }
	int numOfFiles = this.runSimulations ? 12 : 8;
	// Creates or overwrites the zip at the configured output path; the entry names are bare file
	// names, so the archive is flat.
	ZipOutputStream out = new ZipOutputStream(new FileOutputStream(input.getOutputFile()));
	reportProgress(0, "Creating output file 1/" + numOfFiles);
	addFileToZip(this.outputPrefix + "correlation.tab", out);
	reportProgress(12, "Creating output file 2/" + numOfFiles);
	addFileToZip(this.outputPrefix + "mHG_Threshold.positive.tab", out);
	reportProgress(25, "Creating output file 3/" + numOfFiles);
	addFileToZip(this.outputPrefix + "mHG_Threshold.negative.tab", out);
	reportProgress(37, "Creating output file 4/" + numOfFiles);
	addFileToZip(this.outputPrefix + "mHG_lower_b.positive.tab", out);
	reportProgress(50, "Creating output file 5/" + numOfFiles);
	addFileToZip(this.outputPrefix + "mHG_lower_b.negative.tab", out);
	reportProgress(62, "Creating output file 6/" + numOfFiles);
	// Annotation sizes and statistics come from memory, so they are written straight into the zip
	// with no temp file.
	addAnnotationSizesEntry("mHG_upper_B.tab", out);
	writeStatisticsJson("analysis_statistics.json", out);

	// Without simulations, the score matrices themselves become the enrichment entries.
	if (!this.runSimulations) 
	    {
	    reportProgress(75, "Creating output file 7/" + numOfFiles);
	    negativeScores.writeToZip("enrichments.positive.tab", out);
	    reportProgress(87, "Creating output file 8/" + numOfFiles);
	    positiveScores.writeToZip("enrichments.negative.tab", out);
	    } 
	else 
	    {
	    reportProgress(75, "Creating output file 9/" + numOfFiles);
	    positiveEnrichments.writeToZip("enrichments.positive.tab", out);
	    reportProgress(87, "Creating output file 10/" + numOfFiles);
	    negativeEnrichments.writeToZip("enrichments.negative.tab", out);
	    }

	reportProgress(100, "Finished Creating output files");
	// Closing writes the zip's central directory; without it the archive cannot be read.
	out.close();
	}

    /**
     * Copies the file's bytes into a new entry named after the file, in 8 KB chunks, then deletes
     * the source. An empty file yields an empty entry.
     */
    private void addFileToZip(String file, ZipOutputStream out) throws IOException 
	{
	byte[] buf = null;
	buf = new byte[8192];
	File f = new File(file);
	String name = f.getName();
	out.putNextEntry(new java.util.zip.ZipEntry(name));
	FileInputStream in = new FileInputStream(f);
	int len;
	while ((len = in.read(buf)) > 0) 
	    {
	    out.write(buf, 0, len);
	    }
	out.closeEntry();
	in.close();
	f.delete();
	}

    /**
     * Writes the statistics as hand-assembled JSON text. Counts are bare numbers, and the settings
     * are quoted strings, including the boolean and the numeric ones.
     */
    private void writeStatisticsJson(String aName, ZipOutputStream out) throws IOException 
	{
	out.putNextEntry(new java.util.zip.ZipEntry(aName));
	PrintWriter w = new PrintWriter(out);
	w.println("{\"AnalysisStatistics\": " + "   {");
	w.println("\t\"numberOfPrimaryData\": " + getGeneCount() + ",");
	w.println("\t\"numberOfPivots\": " + getPivotCount() + ",");
	w.println("\t\"numberOfAnnotations\": " + getAnnotationCount() + ",");
	w.println("\t\"correlationType\": \"" + input.getCorrelationType() + "\",");
	w.println("\t\"runSimulations\": \"" + input.isRunSimulations() + "\",");
	w.println("\t\"numOfSimulations\": \"" + input.getNumOfSimulations() + "\",");
	w.println("\t\"numOfBetterAllowed\": \"" + input.getNumOfBetterAllowed() + "\",");
	w.println("\t\"organism\": \"" + input.getOrganism() + "\"");
	w.println("\t" + "}");
	w.println("}");
	// Only flushes and never closes the writer, because closing it would also close the zip stream
	// and end the archive.
	w.flush();
	out.closeEntry();
	}

    /**
     * Both calls go to the listener from the input, so one must have been set before construction.
     */
    private void reportProgress(int aPercentCompleted, String aMessage) 
	{
	progressListener.reportPercent(aPercentCompleted);
	progressListener.reportMessage(aMessage);
	}

    /**
     * @return the pivot count
     */
    public final int getPivotCount() 
	{
	// In correlation-file mode this is the number of correlation rows.
	return pivotData.rowNames.length;
	}

    /**
     * @return the annotation count
     */
    public final int getAnnotationCount() 
	{
	return annotationNames.length;
	}

    /**
     * @return the gene count
     */
    public final int getGeneCount() 
	{
	// In correlation-file mode this is the number of correlation columns.
	return primaryData.rowNames.length;
	}

    public static final void main(String[] args) throws IOException {
	long t1 = System.currentTimeMillis();
	example();
	System.err.println("finished running in " + (System.currentTimeMillis() - t1) / 1000 + " s");
    }

    /**
     * computeEnrichments must run first, because the simulation step reads the score matrices it
     * fills, and writeOutput needs every matrix in place.
     */
    public final void run() throws IOException {
	computeEnrichments();
	if(this.runSimulations) 
	    computeSignificantPivots();
	writeOutput();
    }

    /**
     * Runs an example analysis with simulations on. The threshold of -1 sends every non-negative
     * p-value through the capped pValue × size bound rather than computeExactPValue, and only
     * scores of at least 15 are simulated.
     */
    public static final void example() throws IOException {
	AnalysisInput aInput = new AnalysisInputImpl();
	aInput.setCorrelationType( AnalysisInput.CorrelationType.Pearson);
	aInput.setOrganism("Homo sapiens");
	aInput.setOutputFile("C:\\workspace\\EnrichmentNetworks\\output10.zip");
	aInput.setPrimaryDataFile("C:\\Roy\\Data\\EnrichmentNetworks\\Enerly2\\Enerly_GeneExpression.tab");
	aInput.setPivotDataFile("C:\\Roy\\Data\\EnrichmentNetworks\\Enerly2\\Enerly_miRNAExpression.tab");
	aInput.setAnnotationFile("C:\\Roy\\Data\\EnrichmentNetworks\\Enerly2\\Enerly_GO_Annotation.tab");
	aInput.setMhgMaxIndex(3 * 1000);
	aInput.setPValueThreshold(-1.0f);
	aInput.setProgressListener(new ConsoleProgressListener());
	aInput.setRunSimulations(true);
	aInput.setSignificancePivotThreshold(15.0f);
	aInput.setNumOfSimulations(1000);
	EnrichmentNetwork net = new EnrichmentNetwork(aInput);
	net.run();
	System.out.println("Num Of genes=" + net.getGeneCount());
	System.out.println("Num Of pivots=" + net.getPivotCount());
	System.out.println("Num Of annots=" + net.getAnnotationCount());
	}

    /**
     * Writes a header row of tab-separated columns, with the label first and one column per name.
     */
    private static void writeHeader(PrintWriter out, String first, String[] rest) {
	out.print(first);
	for (String s : rest) {
	    out.print('\t');
	    out.print(s);
	}
	out.println();
    }

    /**
     * Writes one row: the row name, then each value after a tab, in Java's default float text
     * form.
     */
    private static void writeFloatRow(PrintWriter out, String rowName, float[] data) {
	out.print(rowName);
	for (float v : data) {
	    out.print('\t');
	    out.print(v);
	}
	out.println();
    }

    private static void writeIntRow(PrintWriter out, String rowName, int[] data) {
	out.print(rowName);
	for (int v : data) {
	    out.print('\t');
	    out.print(v);
	}
	out.println();
    }

    private void addAnnotationSizesEntry(String aName, ZipOutputStream out) throws IOException {
	out.putNextEntry(new java.util.zip.ZipEntry(aName));
	PrintWriter w = new PrintWriter(out);
	writeAnnotationSizes(w);
	w.flush();
	out.closeEntry();
    }

    /**
     * Writes the annotation header followed by one row labelled B that holds each annotation's
     * gene-set size in header order.
     */
    private void writeAnnotationSizes(PrintWriter out) {
	writeHeader(out, "Annotations", annotationNames);
	out.print("B");
	for (int i = 0; i < annotationNames.length; i++) {
	    Set geneSet = (Set) annotationSets.get(annotationNames[i]);
	    out.print('\t');
	    out.print(geneSet.size());
	}
	out.println();
    }

    /**
     * Shuffles the data.
     * 
     * @param arr
     *            the array to shuffle.
     * @param rand
     *            the Random object to use.
     */
    public static final void shuffle(float[] arr, Random rand) {
	// Fisher–Yates shuffle: walking from the end, each slot swaps with a random slot at or before
	// it. For length 3, slot 2 swaps with a pick from 0 to 2, then slot 1 with a pick from 0 to 1,
	// so all 6 orders are equally likely.
	for (int i = arr.length; i > 1; i--)
	    swap(arr, i - 1, rand.nextInt(i));
    }

    private static void swap(float[] arr, int i, int j) {
	float tmp = arr[i];
	arr[i] = arr[j];
	arr[j] = tmp;
    }

    /**
     * @param totalSecondsLeft
     *            the total seconds left
     * @return a human readable string
     */
    public static final String formatDuration(int totalSecondsLeft) {
	// Splits seconds into whole hours, minutes and seconds: 3725 gives 1 h 2 m 5 s. A negative
	// input such as -90 gives 0 h -1 m -30 s.
	int hours = totalSecondsLeft / 3600;
	int tmp = totalSecondsLeft - (hours * 3600);
	int minutes = (tmp) / 60;
	int seconds = tmp - (minutes * 60);
	return hours + " h " + minutes + " m " + seconds + " s";
    }

    /**
     * @param aStartTime
     *            the start time
     * @param aCurrentPivotIndex
     *            the current pivot index
     * @param aPivotCount
     *            the pivot count
     * @param aCurrentSimulationIndex
     *            the current simulation index
     * @param aSimulationCount
     *            the simulation count
     */
    public final void reportSimulationProgress(long aStartTime, int aCurrentPivotIndex, int aPivotCount, int aCurrentSimulationIndex,
	    int aSimulationCount) {
	// Makes the simulation index 1-based, so the first report of a pivot counts one simulation as
	// done.
	aCurrentSimulationIndex++;
	// The long division runs before widening to double, so elapsed time is in whole seconds.
	double elapsedTime = (System.currentTimeMillis() - aStartTime) / 1000;
	// Overall progress is finished pivots plus the fraction of the current one, over the pivot
	// total. Pivot index 2 at simulation 500 of 1000 with 10 pivots gives 2.5 / 10 = 0.25, or 25%,
	// and 60 s elapsed projects 240 s total with 180 s left.
	double completionAmount = ((double) aCurrentPivotIndex + ((double) aCurrentSimulationIndex) / ((double) aSimulationCount))
		/ (double) aPivotCount;
	double totalTime = elapsedTime / completionAmount;
	double timeLeft = totalTime - elapsedTime;
	int completed = (int) (completionAmount * 100);
	StringBuilder sb = new StringBuilder();
	sb.append("Performing simulation ");
	sb.append(aCurrentSimulationIndex);
	sb.append("/");
	sb.append(aSimulationCount);
	sb.append(" for pivot ");
	sb.append(aCurrentPivotIndex + 1);
	sb.append("/");
	sb.append(aPivotCount);
	sb.append(".\n");
	sb.append("Time left: ");
	sb.append(formatDuration((int) timeLeft));
	sb.append(".\n");
	sb.append("Total time: ");
	sb.append(formatDuration((int) totalTime));
	sb.append(".");
	reportProgress(completed, sb.toString());
    }

    /**
     * @param aStartTime
     *            the start time
     * @param aCurrentPivotIndex
     *            the current pivot index
     * @param aPivotCount
     *            the pivot count
     */
    public final void reportPivotProgress(long aStartTime, int aCurrentPivotIndex, int aPivotCount) {
	// Counts the current pivot as done, so pivot index 3 of 8 reports 4/8 and 50%. Time left is
	// extrapolated linearly from the elapsed seconds.
	aCurrentPivotIndex++;
	double elapsedTime = (System.currentTimeMillis() - aStartTime) / 1000;
	double completionAmount = (double) aCurrentPivotIndex / (double) aPivotCount;
	double totalTime = elapsedTime / completionAmount;
	double timeLeft = totalTime - elapsedTime;
	int completed = (int) (completionAmount * 100);
	StringBuilder sb = new StringBuilder();
	sb.append("Calculating enrichment for pivot ");
	sb.append(aCurrentPivotIndex);
	sb.append("/");
	sb.append(aPivotCount);
	sb.append(".\n");
	sb.append("Time left: ");
	sb.append(formatDuration((int) timeLeft));
	sb.append(".\n");
	sb.append("Total time: ");
	sb.append(formatDuration((int) totalTime));
	sb.append(".");
	reportProgress(completed, sb.toString());
    }
}
