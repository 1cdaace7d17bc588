/*
 * Parses one whole structure from the stream into a map carrying the structure's ident and name,
 * with its parsed content under dataKey. The lexer must be initialised before parseStructure runs.
 * It is closed in the finally block, and a close error is ignored so it cannot mask the parse
 * outcome.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Structure

import scala.util.Try

class FlatFileStructureParser(in: InputStream, cs: Charset, struct: Structure, config: FlatFileParserConfig) extends
  FlatFileParserBase(in, cs, FlatFileSchemaParser.hasBinary(struct.typeCodes), Some(struct), config) {

  def parse(): Try[util.Map[String, Any]] = {
    Try {
      try {
        val map = new util.HashMap[String, Any]()
        lexer.init()
        map.put(SchemaJavaValues.structureId, struct.ident)
        map.put(SchemaJavaValues.structureName, struct.name)
        map.put(SchemaJavaValues.dataKey,
          parseStructure(struct, true, new util.HashMap[String, Any]()))
        map
      } finally {
        try {
          lexer.close()
        } catch {
          case _: Throwable => {}
        }
      }
    }
  }
}
