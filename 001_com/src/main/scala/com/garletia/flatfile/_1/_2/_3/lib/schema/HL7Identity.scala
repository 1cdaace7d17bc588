package com.garletia.flatfile._1._2._3.lib.schema

object HL7Identity {

  /** An HL7 hierarchic designator (HD): namespace id, universal id and its type. */
  case class HL7IdentityInformation(namespaceId: String, universalId: String, universalIdType: String)
}
