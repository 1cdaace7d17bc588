/*
 * Writes the structure held in the map under dataKey, starting from the structure's heading.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.io.OutputStream
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.WriteException
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Structure

import scala.util.Try

class FlatFileStructureWriter(out: OutputStream, structure: Structure, config: FlatFileWriterConfig) extends
  FlatFileWriterBase(out, config) {

  def write(map: util.Map[String, Any]): Try[Unit] = {

    Try {
      try {
        val datamap = getRequiredValueMap(SchemaJavaValues.dataKey, map)
        // When heading holds nothing, no section is written here.
        structure.heading.foreach(seq => writeTopSection(0, datamap, seq))
      } catch {
        // WriteException passes through unchanged, while any other throwable is logged and wrapped
        // in a WriteException.
        case w: WriteException => throw w
        case t: Throwable => {
          logger.error(t)
          throw new WriteException(s"Writer error: ${t.getMessage}", t)
        }
      } finally {
        try {
          close()
        } catch {
          // Close errors are discarded so the Try reports only the write outcome.
          case _: Throwable => {}
        }
      }
    }
  }
}
