/*
 * Records an error against a segment number, with fatal flag, type, code and text; bean getters
 * expose the fields to Java.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants._

import scala.beans.BeanProperty

case class X12Error(
  @BeanProperty
  segment:Int,

  @BeanProperty
  fatal:Boolean,

  @BeanProperty
  errorType:ErrorType,

  @BeanProperty
  errorCode:String,

  @BeanProperty
  errorText:String
) {
  // No-argument constructor with empty, non-fatal defaults
  def this() = this(0, false, ErrorType.INTERCHANGE_NOTE, "", "")
}
