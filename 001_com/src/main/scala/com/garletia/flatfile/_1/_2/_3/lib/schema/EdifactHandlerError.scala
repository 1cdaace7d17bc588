package com.garletia.flatfile._1._2._3.lib.schema

/**
 * Pairs an EDIFACT syntax error code with its descriptive text.
 */
case class EdifactHandlerError(error: String, text: String)
