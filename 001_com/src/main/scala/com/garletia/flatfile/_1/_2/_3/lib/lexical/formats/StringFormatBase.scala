package com.garletia.flatfile._1._2._3.lib.lexical.formats

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.FillMode
import com.garletia.flatfile._1._2._3.lib.lexical.{LexerBase, WriterBase}

/**
 * Formats whose token is text with fill around it: the fill is stripped before parseToken and
 * added after buildToken.
 */
abstract class StringFormatBase[T](code: String, minLength: Int, maxLength: Int, fill: FillMode)
  extends TypeFormatBase(code, minLength, maxLength) {

  protected def parseToken(lexer: LexerBase): Any

  protected def buildToken(value: Any, writer: WriterBase): String

  def parse(lexer: LexerBase): Any = {
    val builder = lexer.tokenBuilder
    fill match {
      case FillMode.LEFT => while (builder.length > 0 && builder.charAt(builder.length - 1) == ' ') builder.setLength(builder.length - 1)
      case FillMode.RIGHT => while (builder.length > 0 && builder.charAt(0) == ' ') builder.deleteCharAt(0)
      case FillMode.ZEROES => while (builder.length > 1 && builder.charAt(0) == '0') builder.deleteCharAt(0)
      case _ =>
    }
    parseToken(lexer)
  }

  def write(value: Any, writer: WriterBase): Unit = {
    writer.startToken()
    val text = buildToken(value, writer)
    fill match {
      case FillMode.ZEROES => writer.writeToken(fit(text, '0', false, writer))
      case FillMode.RIGHT => writePadded(text, false, writer)
      case _ => writePadded(text, true, writer)
    }
  }
}
