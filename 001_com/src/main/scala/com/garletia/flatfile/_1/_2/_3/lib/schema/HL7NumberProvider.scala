package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.HL7Identity.HL7IdentityInformation

/**
 * Supplies HL7 message control ids (MSH-10) for a sending and receiving application.
 */
trait HL7NumberProvider {
  def nextMessage(sender: HL7IdentityInformation, receiver: HL7IdentityInformation): String
}
