package com.garletia.flatfile._1._2._3.lib.lexical

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.GenericType

/**
 * Format of a value: converts the lexer's current token to a value, and a value to a token.
 */
trait TypeFormat {
  def code: String

  def genericType: GenericType

  def minLength: Int

  def maxLength: Int

  def parse(lexer: LexerBase): Any

  def write(value: Any, writer: WriterBase): Unit

  /** Hands each option of the format, as key and value, to the writer (for schema output). */
  def writeOptions(writer: (String, Any) => Unit): Unit
}
