/*
 * Reads a flat file whose segments may come in any order. Each segment is looked up by tag in the
 * schema, and its parsed data is added to a list kept under the segment's identifier, inside the
 * map stored under the data key. Unknown segments are reported and skipped. Binary handling is
 * switched on if any schema segment has binary type codes.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants

import scala.util.Try
class FlatFileUnorderedParser(
                               in:     InputStream,
                               cs:     Charset,
                               schema: EdiSchema,
                               config: FlatFileParserConfig)
  extends FlatFileParserBase(in, cs, schema.segments.values.exists(s => FlatFileSchemaParser.hasBinary(s.typeCodes)), None, config) {

  import EdiConstants.ItemType._
  import EdiSchema.StartPosition

  override def parse(): Try[util.Map[String, Any]] = Try {
    try {
      val map = new util.HashMap[String, Any]()
      lexer.init()
      val data = new util.HashMap[String, Any]()
      map.put(SchemaJavaValues.dataKey, data)
      while (lexer.currentType() != END) {
        lookupSegment(schema.tagLookup) match {
          case Some(s) =>
            val segdata = parseSegment(s, StartPosition)

            // add the segment to the list kept under its identifier
            getOrSet(s.ident, new java.util.ArrayList[util.Map[String, Any]](), data)
              .add(segdata)

          case _ =>
            // report and skip segments that are not in the schema
            segmentError(true, "Unrecognized segment")
            lexer.discardSegment()
        }
      }
      map
    } finally {
      try {
        lexer.close()
      } catch {
        // Errors from closing are dropped so they never replace the parse result or its failure.
        case _: Throwable =>
      }
    }
  }

}
