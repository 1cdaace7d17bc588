/*
 * Holds one copybook import result: an error flag, line number, message and full text.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

case class CopybookImportError(error: Boolean, line: Int, message: String, fullText: String)
