/*
 * Callbacks that turn ISA, GS and ST envelope segment data into results.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._

trait X12EnvelopeHandler {
  def handleIsa(data:Data):AnyRef
  def handleGs(data:Data):AnyRef
  def handleSt(data:Data):AnyRef
}
