package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Structure

/**
 * Error codes reported for interchanges (TA1 note codes), groups (AK9) and transaction sets
 * (AK5), and the 997 and 999 acknowledgment structures.
 */
object X12Acknowledgment {

  case class InterchangeNoteCode(code: String, text: String)

  case class GroupSyntaxError(code: String, text: String)

  case class TransactionSyntaxError(code: String, text: String)

  val InterchangeControlNumberMismatch = InterchangeNoteCode("001", "Control number in header and trailer do not match")
  val InterchangeSenderIdQual = InterchangeNoteCode("005", "Invalid interchange sender ID qualifier")
  val InterchangeSenderId = InterchangeNoteCode("006", "Invalid interchange sender ID")
  val InterchangeReceiverIdQual = InterchangeNoteCode("007", "Invalid interchange receiver ID qualifier")
  val InterchangeReceiverId = InterchangeNoteCode("008", "Invalid interchange receiver ID")
  val InterchangeGroupCount = InterchangeNoteCode("021", "Invalid number of included groups value")
  val InterchangeInvalidContent = InterchangeNoteCode("024", "Invalid interchange content")
  val InterchangeDuplicateNumber = InterchangeNoteCode("025", "Duplicate interchange control number")

  val NotSupportedGroup = GroupSyntaxError("1", "Functional group not supported")
  val NotSupportedGroupVersion = GroupSyntaxError("2", "Functional group version not supported")
  val MissingGroupTrailer = GroupSyntaxError("3", "Functional group trailer missing")
  val GroupControlNumberMismatch = GroupSyntaxError("4", "Group control number in header and trailer do not agree")
  val GroupTransactionCount = GroupSyntaxError("5", "Number of included transaction sets does not match actual count")
  val GroupControlNumberError = GroupSyntaxError("6", "Group control number violates syntax")

  val NotSupportedTransaction = TransactionSyntaxError("1", "Transaction set not supported")
  val MissingTransactionTrailer = TransactionSyntaxError("2", "Transaction set trailer missing")
  val TransactionControlNumberMismatch = TransactionSyntaxError("3", "Control number in header and trailer do not match")
  val WrongSegmentCount = TransactionSyntaxError("4", "Number of included segments does not match actual count")
  val SegmentsInError = TransactionSyntaxError("5", "One or more segments in error")
  val SetNotInGroup = TransactionSyntaxError("6", "Missing or invalid transaction set identifier")
  val BadTransactionSetControl = TransactionSyntaxError("7", "Missing or invalid transaction set control number")

  lazy val trans997: Structure = YamlReader.loadResource("/x12/997.esl").structures("997")

  lazy val trans999: Structure = YamlReader.loadResource("/x12/999.esl").structures("999")
}
