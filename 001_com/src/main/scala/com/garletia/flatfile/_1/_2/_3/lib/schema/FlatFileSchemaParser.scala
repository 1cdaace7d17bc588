/*
 * Tells the parser base whether any type code is Binary or Packed.
 */
package com.garletia.flatfile._1._2._3.lib.schema

object FlatFileSchemaParser {

  def hasBinary(typeCodes: Set[String]): Boolean = typeCodes.contains("Binary") || typeCodes.contains("Packed")
}
