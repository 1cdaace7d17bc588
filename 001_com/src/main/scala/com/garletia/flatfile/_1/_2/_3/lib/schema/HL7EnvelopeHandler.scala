/*
 * Maps a parsed MSH segment to the EdiSchema structure to use, or throws LexicalException.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.LexicalException

trait HL7EnvelopeHandler {
  @throws(classOf[LexicalException])
  def handleMsh(msh: util.Map[String, Any]): EdiSchema.Structure
}
