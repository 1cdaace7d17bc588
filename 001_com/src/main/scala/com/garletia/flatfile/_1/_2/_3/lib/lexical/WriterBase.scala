package com.garletia.flatfile._1._2._3.lib.lexical

import java.io.{BufferedWriter, OutputStream, OutputStreamWriter}
import java.nio.charset.Charset

/**
 * Base of the writers: text goes out in the given character set, token by token.
 */
abstract class WriterBase(out: OutputStream, charSet: Charset) {

  protected val writer = new BufferedWriter(new OutputStreamWriter(out, charSet))

  /**
   * Receives each data error; the default throws, a writer may collect the errors instead.
   */
  var errorHandler: String => Unit = text => throw new WriteException(text)

  /** Starts the next token, writing whatever separates it from the one before. */
  def startToken(): Unit

  def writeToken(text: String): Unit = writer.write(text)

  def dataError(text: String): Unit = errorHandler(text)

  def flush(): Unit = writer.flush()

  def close(): Unit = writer.close()
}
