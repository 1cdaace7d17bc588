package com.garletia.flatfile._1._2._3.lib.lexical.formats

import com.garletia.flatfile._1._2._3.lib.lexical.{LexerBase, TypeFormat, WriterBase}

/**
 * Base of the formats: the type code and the field's length limits, and the reports of bad data.
 */
abstract class TypeFormatBase(val code: String, val minLength: Int, val maxLength: Int) extends TypeFormat {

  def invalidInput(lexer: LexerBase): Unit = lexer.dataError(s"Invalid $code value '${lexer.token()}'")

  def wrongType(value: Any, writer: WriterBase): Unit = writer.dataError(
    s"Value ${if (value == null) "null" else value.getClass.getName} not allowed for $code")

  /**
   * Text brought to the field's width: past maxLength it is an error and cut, under minLength the
   * fill character goes after it (left) or before it.
   */
  protected def fit(text: String, fill: Char, left: Boolean, writer: WriterBase): String =
    if (text.length > maxLength) {
      writer.dataError(s"Value '$text' too long for $code (maximum $maxLength)")
      text.substring(0, maxLength)
    } else if (text.length < minLength) {
      val padding = fill.toString * (minLength - text.length)
      if (left) text + padding else padding + text
    } else text

  /** Writes text padded with spaces, kept at the left or the right of the field. */
  def writePadded(text: String, left: Boolean, writer: WriterBase): Unit = writer.writeToken(fit(text, ' ', left, writer))
}
