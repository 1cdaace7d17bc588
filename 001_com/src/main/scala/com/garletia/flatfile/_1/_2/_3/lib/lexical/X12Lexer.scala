package com.garletia.flatfile._1._2._3.lib.lexical

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.Charset
import java.util.regex.Pattern

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType

/**
 * Reads X12 a segment at a time, split into its data elements (the tag first). Each ISA header
 * sets the delimiters from its fixed positions; line ends between segments are skipped.
 */
class X12Lexer(in: InputStream, cs: Charset) extends LexerBase {

  private val reader = new BufferedReader(new InputStreamReader(in, cs))

  var dataSeparator = '*'
  var componentSeparator = ':'
  var repetitionSeparator = '^'
  var segmentTerminator = '~'

  /** Data elements of the current segment, the segment tag first. */
  var segment: Array[String] = Array()

  /** Segments read so far. */
  var segmentCount = 0

  def delimiters: String = new String(Array(dataSeparator, componentSeparator, repetitionSeparator, segmentTerminator))

  def tag: String = if (segment.isEmpty) "" else segment(0)

  def split(text: String, separator: Char): Array[String] = text.split(Pattern.quote(separator.toString), -1)

  def init(): Unit = advance()

  /** Moves to the next segment, or to the end. */
  def advance(): Unit = {
    var chr = reader.read()
    while (chr >= 0 && Character.isWhitespace(chr)) chr = reader.read()
    if (chr < 0) {
      segment = Array()
      itemType = ItemType.END
    } else {
      reader.mark(110)
      val header = new Array[Char](105)
      val count = reader.read(header, 0, 105)
      val text = chr.toChar + new String(header, 0, math.max(count, 0))
      val body = if (text.startsWith("ISA") && text.length == 106) {
        dataSeparator = text.charAt(3)
        repetitionSeparator = text.charAt(82)
        componentSeparator = text.charAt(104)
        segmentTerminator = text.charAt(105)
        text.substring(0, 105)
      } else {
        reader.reset()
        val builder = new StringBuilder().append(chr.toChar)
        var next = if (chr == segmentTerminator) -1 else reader.read()
        while (next >= 0 && next != segmentTerminator) {
          builder.append(next.toChar)
          next = reader.read()
        }
        builder.toString.stripSuffix(segmentTerminator.toString)
      }
      segment = split(body, dataSeparator)
      segmentCount += 1
      itemType = ItemType.SEGMENT
    }
  }

  def discardSegment(): Unit = advance()

  def close(): Unit = reader.close()
}
