/*
 * Numbers HL7 messages from one in-memory counter, ignoring sender and receiver.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import com.garletia.flatfile._1._2._3.lib.schema.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile._1._2._3.lib.schema.HL7NumberProvider

class DefaultHL7NumberProvider() extends HL7NumberProvider {
  var msgNum = 0

  override def nextMessage(sender: HL7IdentityInformation, receiver: HL7IdentityInformation): String = {
    // The first call returns "1". The count persists for the life of this instance.
    msgNum = msgNum + 1
    msgNum.toString
  }
}
