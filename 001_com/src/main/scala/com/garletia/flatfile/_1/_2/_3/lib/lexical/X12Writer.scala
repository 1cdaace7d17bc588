package com.garletia.flatfile._1._2._3.lib.lexical

import java.io.OutputStream
import java.nio.charset.Charset

import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants.CharacterRestriction

/**
 * Writes X12 segments. Each value is built as a token first; while checked, a character outside
 * the restriction or equal to a delimiter is replaced by the substitution character, or reported
 * when there is none (subChar < 0).
 */
class X12Writer(out: OutputStream, cs: Charset, delims: String, lineEnd: String, restriction: CharacterRestriction,
  subChar: Int) extends WriterBase(out, cs) {

  val dataSeparator: Char = delims.charAt(0)
  val componentSeparator: Char = delims.charAt(1)
  val repetitionSeparator: Char = delims.charAt(2)
  val segmentTerminator: Char = delims.charAt(3)

  /** Delimiters a value may not hold: all four, but a 'U' in the repetition place marks none in use. */
  private val reserved = if (repetitionSeparator == 'U') delims.patch(2, "", 1) else delims

  private val token = new StringBuilder

  /** False while writing envelope values that are delimiters themselves (ISA11, ISA16). */
  var checked = true

  def startToken(): Unit = token.clear()

  override def writeToken(text: String): Unit = text.foreach { chr =>
    if (checked && (reserved.indexOf(chr) >= 0 || !restriction.allows(chr))) {
      if (subChar >= 0) token += subChar.toChar
      else dataError(s"Character '$chr' not allowed in value '$text'")
    } else token += chr
  }

  /** The value built since startToken. */
  def takeToken(): String = token.toString

  /** The values joined by the separator, trailing empty values left out. */
  def trimJoin(values: Seq[String], separator: Char): String =
    values.reverse.dropWhile(_.isEmpty).reverse.mkString(separator.toString)

  /** Writes a segment from its tag and values, trailing empty values left out. */
  def writeSegment(values: Seq[String]): Unit = {
    writer.write(trimJoin(values, dataSeparator))
    writer.write(segmentTerminator)
    writer.write(lineEnd)
  }
}
