/*
 * Holds one HL7 acknowledgment error: segment number, fatality, error category, code and text,
 * each exposed through a Java-style bean getter.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.HL7Acknowledgment.ErrorCode

import scala.beans.BeanProperty

case class HL7Error(
                     @BeanProperty segment: Int,
                     @BeanProperty fatal:Boolean,
                     @BeanProperty errorType:ErrorCode,
                     @BeanProperty errorCode:String,
                     @BeanProperty errorText:String) {
  /**
   * No-argument constructor: segment 0, non-fatal, ErrorMessageAccepted category, blank code and
   * text.
   */
  def this() = this(0, false, HL7Acknowledgment.ErrorMessageAccepted, "", "")
}
