package com.garletia.flatfile._1._2._3.lib.schema.fftypes

/**
 * Marks a format for fixed-width flat-file fields.
 */
trait FlatFileFormat
