/*
 * Plain mutable holder of X12 settings: setters store values as given with no checks, and each
 * field keeps its Java default until set, null for object and Character fields, false for booleans
 * and 0 for ints.
 */
package org.mule.modules.edi.x12;

/**
 * The X12 settings in force for a write: the connector's own, or a B2B provider's.
 */
public class X12Config {

  /**
   * Typed with the module's own enums, so an unset encoding or character set reads back as null
   * and callers must handle that.
   */
  private X12EdiModule.X12CharacterEncoding characterEncoding;
  private X12EdiModule.X12CharacterRestriction stringCharacterSet;
  /**
   * Boxed so it can stay null when no character was set; a primitive char would default to the
   * zero character instead.
   */
  private Character stringSubstitutionChar;
  private String versionIdentifierSuffix;
  /**
   * These boolean settings, down to includeFASchema, are false until their setters are called.
   */
  private boolean valueLengthErrorFail;
  private boolean invalidCharacterInValueFail;
  private boolean wrongValuesRepeatsFail;
  private boolean unknownsSegmentFail;
  private boolean segmentOutOfOrderFail;
  private boolean unusedSegmentPresentFail;
  private boolean wrongSegmentsRepeatsFail;
  private boolean reportSegmentErrors;
  private boolean requireUniqueInterchangeNumbers;
  private boolean requireUniqueGroupNumbers;
  private boolean requireUniqueTransactionNumbers;
  private boolean generate999Acks;
  private boolean includeFASchema;
  /**
   * The four separators follow the X12 roles: data element separator between elements, component
   * separator inside composite elements, repetition separator between repeats, and segment
   * terminator at the end of each segment. Each is a boxed Character, null until set.
   */
  private Character dataSeparator;
  private Character componentSeparator;
  private Character repetitionSeparator;
  private Character segmentTerminator;
  private X12EdiModule.SegmentWhitespace lineEnding;
  private boolean sendUniqueGroupNumbers;
  private boolean sendUniqueTransactionNumbers;
  private String implementationConventionReference;
  /**
   * The three starting control numbers are plain ints, so a value never set reads as 0, the same
   * as an explicit 0.
   */
  private int initialInterchangeNumber;
  private int initialGroupNumber;
  private int initialSetNumber;
  private boolean ackRequested;
  /**
   * Boxed like the separators, so null means no default was set.
   */
  private Character defaultUsageIndicator;

  /**
   * Getters return the stored reference as is, including null.
   */
  public X12EdiModule.X12CharacterEncoding getCharacterEncoding() {
    return characterEncoding;
  }

  public void setCharacterEncoding(X12EdiModule.X12CharacterEncoding characterEncoding) {
    this.characterEncoding = characterEncoding;
  }

  public X12EdiModule.X12CharacterRestriction getStringCharacterSet() {
    return stringCharacterSet;
  }

  public void setStringCharacterSet(X12EdiModule.X12CharacterRestriction stringCharacterSet) {
    this.stringCharacterSet = stringCharacterSet;
  }

  public Character getStringSubstitutionChar() {
    return stringSubstitutionChar;
  }

  /**
   * Any Character is accepted here, null included, and nothing checks it against the string
   * character set.
   */
  public void setStringSubstitutionChar(Character stringSubstitutionChar) {
    this.stringSubstitutionChar = stringSubstitutionChar;
  }

  public String getVersionIdentifierSuffix() {
    return versionIdentifierSuffix;
  }

  /**
   * Stored as given, so null, empty and non-empty suffixes are all kept unchanged.
   */
  public void setVersionIdentifierSuffix(String versionIdentifierSuffix) {
    this.versionIdentifierSuffix = versionIdentifierSuffix;
  }

  public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
    this.valueLengthErrorFail = valueLengthErrorFail;
  }

  public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail) {
    this.invalidCharacterInValueFail = invalidCharacterInValueFail;
  }

  public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail) {
    this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
  }

  public void setUnknownsSegmentFail(boolean unknownsSegmentFail) {
    this.unknownsSegmentFail = unknownsSegmentFail;
  }

  public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail) {
    this.segmentOutOfOrderFail = segmentOutOfOrderFail;
  }

  public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail) {
    this.unusedSegmentPresentFail = unusedSegmentPresentFail;
  }

  public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail) {
    this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
  }

  public void setReportSegmentErrors(boolean reportSegmentErrors) {
    this.reportSegmentErrors = reportSegmentErrors;
  }

  public void setRequireUniqueInterchangeNumbers(boolean requireUniqueInterchangeNumbers) {
    this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
  }

  public void setRequireUniqueGrouplNumbers(boolean requireUniqueGroupNumbers) {
    this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
  }

  public void setRequireUniqueTransactionNumbers(boolean requireUniqueTransactionNumbers) {
    this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
  }

  public void setGenerate999Acks(boolean generate999Acks) {
    this.generate999Acks = generate999Acks;
  }

  public void setIncludeFASchema(boolean includeFASchema) {
    this.includeFASchema = includeFASchema;
  }

  /**
   * Returns null when the separator was never set; unboxing that into a char throws
   * NullPointerException.
   */
  public Character getDataSeparator() {
    return dataSeparator;
  }

  public void setDataSeparator(Character dataSeparator) {
    this.dataSeparator = dataSeparator;
  }

  public Character getComponentSeparator() {
    return componentSeparator;
  }

  public void setComponentSeparator(Character componentSeparator) {
    this.componentSeparator = componentSeparator;
  }

  public Character getRepetitionSeparator() {
    return repetitionSeparator;
  }

  public void setRepetitionSeparator(Character repetitionSeparator) {
    this.repetitionSeparator = repetitionSeparator;
  }

  public Character getSegmentTerminator() {
    return segmentTerminator;
  }

  public void setSegmentTerminator(Character segmentTerminator) {
    this.segmentTerminator = segmentTerminator;
  }

  public X12EdiModule.SegmentWhitespace getLineEnding() {
    return lineEnding;
  }

  public void setLineEnding(X12EdiModule.SegmentWhitespace lineEnding) {
    this.lineEnding = lineEnding;
  }

  public boolean isSendUniqueGroupNumbers() {
    return sendUniqueGroupNumbers;
  }

  public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers) {
    this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
  }

  public boolean isSendUniqueTransactionNumbers() {
    return sendUniqueTransactionNumbers;
  }

  public void setSendUniqueTransactionNumbers(boolean sendUniqueTransactionNumbers) {
    this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
  }

  public String getImplementationConventionReference() {
    return implementationConventionReference;
  }

  /**
   * Kept exactly as passed, null or empty included.
   */
  public void setImplementationConventionReference(String implementationConventionReference) {
    this.implementationConventionReference = implementationConventionReference;
  }

  /**
   * Reads 0 both when never set and when set to 0.
   */
  public int getInitialInterchangeNumber() {
    return initialInterchangeNumber;
  }

  public void setInitialInterchangeNumber(int initialInterchangeNumber) {
    this.initialInterchangeNumber = initialInterchangeNumber;
  }

  public int getInitialGroupNumber() {
    return initialGroupNumber;
  }

  public void setInitialGroupNumber(int initialGroupNumber) {
    this.initialGroupNumber = initialGroupNumber;
  }

  public int getInitialSetNumber() {
    return initialSetNumber;
  }

  public void setInitialSetNumber(int initialSetNumber) {
    this.initialSetNumber = initialSetNumber;
  }

  public boolean isAckRequested() {
    return ackRequested;
  }

  public void setAckRequested(boolean ackRequested) {
    this.ackRequested = ackRequested;
  }

  public Character getDefaultUsageIndicator() {
    return defaultUsageIndicator;
  }

  public void setDefaultUsageIndicator(Character defaultUsageIndicator) {
    this.defaultUsageIndicator = defaultUsageIndicator;
  }
}
