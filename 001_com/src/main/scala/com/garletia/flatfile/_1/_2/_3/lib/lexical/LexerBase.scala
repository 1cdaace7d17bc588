package com.garletia.flatfile._1._2._3.lib.lexical

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType
import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType.ItemType

/**
 * Base of the lexers: the text of the current token and the kind of item reached. Formats read
 * (and may rewrite) the token before converting it.
 */
abstract class LexerBase {

  val tokenBuilder = new java.lang.StringBuilder

  protected var itemType: ItemType = ItemType.END

  /**
   * Receives each data error; the default throws, a parser may collect the errors instead.
   */
  var errorHandler: String => Unit = text => throw new LexicalException(text)

  def token(): String = tokenBuilder.toString

  def currentType(): ItemType = itemType

  def dataError(text: String): Unit = errorHandler(text)

  /** Reads up to the first item. */
  def init(): Unit

  /** Skips the rest of the current segment. */
  def discardSegment(): Unit

  def close(): Unit
}
