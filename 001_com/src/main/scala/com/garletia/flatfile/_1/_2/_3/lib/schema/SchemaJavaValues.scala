package com.garletia.flatfile._1._2._3.lib.schema

/**
 * Keys of the parsed data maps, as Java callers reach them.
 */
object SchemaJavaValues {
  val dataKey = "Data"
  val structureId = "Id"
  val structureName = "Name"
  val structureHeading = "Heading"
  val structureDetail = "Detail"
  val structureSummary = "Summary"
  val structureSchema = "Schema"
  val interchangeKey = "Interchange"
  val groupKey = "Group"
  val delimiterCharacters = "Delimiters"
  val errorsKey = "Errors"
}
