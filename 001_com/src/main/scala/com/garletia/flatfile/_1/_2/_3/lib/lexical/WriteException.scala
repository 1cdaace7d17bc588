package com.garletia.flatfile._1._2._3.lib.lexical

/**
 * Data that cannot be written as the schema says, or a failure of the output.
 */
class WriteException(msg: String, cause: Throwable) extends Exception(msg, cause) {
  def this(msg: String) = this(msg, null)
}
