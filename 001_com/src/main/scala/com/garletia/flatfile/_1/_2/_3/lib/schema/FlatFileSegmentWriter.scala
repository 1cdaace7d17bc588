/*
 * Writes each map in the list under dataKey as one instance of the given segment, then closes the
 * output. All errors surface through the returned Try.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.io.OutputStream
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.WriteException
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Segment

import scala.util.Try

class FlatFileSegmentWriter(out: OutputStream, segment: Segment, config: FlatFileWriterConfig)
  extends FlatFileWriterBase(out, config) {

  def write(map: util.Map[String, Any]): Try[Unit] = {

    Try {
      try {
        val data = getRequiredMapList(SchemaJavaValues.dataKey, map)
        foreachMapInList(data, m => writeSegment(m, segment))
      } catch {
        // A WriteException is rethrown as is, so it is not wrapped a second time.
        case w: WriteException => throw w
        case t: Throwable => {
          logger.error(t)
          // Any other throwable is logged and then wrapped, keeping its message and cause.
          throw new WriteException(s"Writer error: ${t.getMessage}", t)
        }
      } finally {
        try {
          close()
        } catch {
          // The output is closed even after a failure, and a close error is dropped so it never
          // hides the write result.
          case _: Throwable => {}
        }
      }
    }
  }
}
