/*
 * Reads a stream made up of repeated instances of one segment into a map that holds a list under
 * dataKey. The lexer is initialised first. Segments are then parsed and appended until the lexer
 * reports END, and the lexer is closed afterwards whatever happens. Any failure comes back as a
 * Failure from Try.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.{Segment, StartPosition}
import com.garletia.flatfile._1._2._3.lib.schema.SchemaJavaValues.dataKey

import scala.util.Try

class FlatFileSegmentParser(in: InputStream, cs: Charset, segment: Segment, config: FlatFileParserConfig) extends
  FlatFileParserBase(in, cs, FlatFileSchemaParser.hasBinary(segment.typeCodes), None, config) {

  def parse(): Try[util.Map[String, Any]] = {
    Try {
      try {
        val map = new util.HashMap[String, Any]()
        lexer.init()
        var data: util.ArrayList[Any] = new util.ArrayList[Any]()
        map.put(dataKey, data)
        // If the lexer is already at END after init, the list stays empty.
        while (lexer.currentType() != EdiConstants.ItemType.END) {
          data.add(parseSegment(segment, StartPosition))
        }
        map
      } finally {
        try {
          lexer.close()
        } catch {
          // A close error is swallowed so it cannot replace the parsed result or the exception
          // already in flight.
          case _: Throwable => {}
        }
      }
    }
  }
}
