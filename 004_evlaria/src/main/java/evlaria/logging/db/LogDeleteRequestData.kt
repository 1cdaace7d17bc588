/*
 * Pairs a creation-time cutoff in milliseconds with a byte limit for log deletion.
 */
package evlaria.logging.db

data class LogDeleteRequestData(val timeCreateToDelete: Long, val maxLogSizeInByte: Long)
