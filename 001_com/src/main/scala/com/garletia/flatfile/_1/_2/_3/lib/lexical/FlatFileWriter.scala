package com.garletia.flatfile._1._2._3.lib.lexical

import java.io.OutputStream
import java.nio.charset.Charset

/**
 * Writes fixed-width fields one after the other, each record followed by the segment terminator.
 */
class FlatFileWriter(out: OutputStream, charSet: Charset, segTerm: String) extends WriterBase(out, charSet) {

  def startToken(): Unit = {}

  /** Writes bytes as they are (binary fields such as packed decimal). */
  def writeRaw(bytes: Array[Byte]): Unit = {
    writer.flush()
    out.write(bytes)
  }

  def endSegment(): Unit = writer.write(segTerm)
}
