package com.garletia.flatfile._1._2._3.lib.schema

object HL7Acknowledgment {

  /** An HL7 message error condition (table 0357): code and text. */
  case class ErrorCode(code: Int, text: String)

  val ErrorMessageAccepted = ErrorCode(0, "Message accepted")
}
