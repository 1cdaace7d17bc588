package com.garletia.flatfile._1._2._3.lib.lexical

/**
 * Input that does not fit the schema or the syntax.
 */
class LexicalException(msg: String) extends Exception(msg)
