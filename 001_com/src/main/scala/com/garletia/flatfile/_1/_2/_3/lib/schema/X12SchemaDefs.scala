package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Segment

/**
 * Keys of X12 envelope values (element keys of the ISA, GS and ST segments) and of the maps that
 * hold the transaction sets, and the envelope segment definitions.
 */
object X12SchemaDefs {
  val interSenderQualKey = "ISA05"
  val interSenderInfoKey = "ISA06"
  val interReceiverQualKey = "ISA07"
  val interReceiverInfoKey = "ISA08"
  val interControlVersionKey = "ISA12"
  val interControlNumberHeaderKey = "ISA13"
  val interAckRequestedKey = "ISA14"
  val interUsageIndicatorKey = "ISA15"
  val groupFunctionalIdentifierKey = "GS01"
  val groupApplicationSenderKey = "GS02"
  val groupApplicationReceiverKey = "GS03"
  val groupControlNumberHeaderKey = "GS06"
  val groupResponsibleAgencyKey = "GS07"
  val groupVersionReleaseIndustryKey = "GS08"
  val setIdentifierCodeKey = "ST01"
  val setControlNumberHeaderKey = "ST02"
  val setImplementationConventionKey = "ST03"

  /** Map of the ST values of a set (and, at the top of a map to write, their defaults). */
  val setKey = "SetHeader"

  /** Sets by version key, then by set identifier, each a list. */
  val transactionsMap = "Transactions"

  /** Acknowledgment sets (997 or 999) generated for the groups read. */
  val functionalAcksGenerated = "FunctionalAcksGenerated"

  lazy val envelope: EdiSchema = YamlReader.loadResource("/x12/envelope.esl")

  def segment(ident: String): Segment = envelope.segments(ident)
}
