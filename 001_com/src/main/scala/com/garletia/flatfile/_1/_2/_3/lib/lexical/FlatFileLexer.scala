package com.garletia.flatfile._1._2._3.lib.lexical

import java.io.{BufferedInputStream, ByteArrayOutputStream, InputStream}
import java.nio.charset.Charset

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType

/**
 * Reads fixed-width fields, measured in bytes, from records that either end at a line end
 * (terminated) or follow each other directly. The bytes of the current field stay at hand for
 * binary formats (rawToken); binary fields are never cut at a line-end byte.
 */
class FlatFileLexer(in: InputStream, charSet: Charset, binary: Boolean, terminated: Boolean, longOk: Boolean,
  shortOk: Boolean) extends LexerBase {

  private val input = new BufferedInputStream(in)
  private val lineEnds = Set("\r", "\n").map(s => s.getBytes(charSet)(0) & 0xFF)
  private var raw = Array.empty[Byte]
  private var lineEnded = false

  def init(): Unit = nextRecord()

  private def peekByte(): Int = {
    input.mark(1)
    val b = input.read()
    input.reset()
    b
  }

  private def nextRecord(): Unit = {
    lineEnded = false
    itemType = if (peekByte() < 0) ItemType.END else ItemType.SEGMENT
  }

  /**
   * The next count bytes as text, without consuming them; stops at the line end of a terminated
   * record.
   */
  def peek(count: Int): String = {
    input.mark(count + 1)
    val bytes = new Array[Byte](count)
    var n = 0
    var b = 0
    while (n < count && { b = input.read(); b >= 0 && !(terminated && lineEnds(b)) }) {
      bytes(n) = b.toByte
      n += 1
    }
    input.reset()
    new String(bytes, 0, n, charSet)
  }

  /**
   * Reads the next field, width bytes, as the current token. A terminated text record that ends
   * first gives a shorter token, an error unless shortOk.
   */
  def load(width: Int): Unit = {
    val bytes = new ByteArrayOutputStream(width)
    var b = 0
    while (bytes.size < width && !lineEnded && { input.mark(1); b = input.read(); b >= 0 }) {
      if (terminated && !binary && lineEnds(b)) {
        input.reset()
        lineEnded = true
      } else bytes.write(b)
    }
    if (bytes.size < width && !shortOk) dataError(s"Record too short: field of $width bytes has ${bytes.size}")
    raw = bytes.toByteArray
    tokenBuilder.setLength(0)
    tokenBuilder.append(new String(raw, charSet))
    itemType = ItemType.DATA_ELEMENT
  }

  def rawToken(): Array[Byte] = raw.clone()

  /**
   * Ends the current record. In terminated input, data left before the line end is an error
   * unless longOk, and is skipped with the line end.
   */
  def endSegment(): Unit = {
    if (terminated) {
      if (!lineEnded && peek(1).nonEmpty && !longOk) dataError("Record longer than its segment")
      skipLine()
    }
    nextRecord()
  }

  private def skipLine(): Unit = {
    var b = input.read()
    while (b >= 0 && !lineEnds(b)) b = input.read()
    while (lineEnds(peekByte())) input.read()
  }

  def discardSegment(): Unit = {
    if (!terminated) throw new LexicalException("Records without terminators cannot be skipped")
    skipLine()
    nextRecord()
  }

  def close(): Unit = input.close()
}
