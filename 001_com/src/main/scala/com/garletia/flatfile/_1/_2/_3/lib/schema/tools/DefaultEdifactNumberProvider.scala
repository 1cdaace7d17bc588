/*
 * Issues EDIFACT control numbers from three separate in-memory counters, one for interchanges, one
 * for groups and one for messages. Every argument is ignored, so all senders and receivers share
 * the same sequences.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import com.garletia.flatfile._1._2._3.lib.schema.EdifactNumberProvider

class DefaultEdifactNumberProvider() extends EdifactNumberProvider {

  var interNum = 0
  var groupNum = 0
  var setNum   = 0

  /**
   * Always returns an empty token, so the context passed to the next methods carries no per-party
   * data.
   */
  override def contextToken(senderQual: String,
                            senderId: String,
                            receiverQual: String,
                            receiverId: String): String = ""

  override def nextInterchange(context: String): String = {
    // Counters start at 0, so the first call returns "1" and the next returns "2". Each counter
    // advances only through its own method.
    interNum = interNum + 1
    interNum.toString
  }
  override def nextGroup(context: String,
                         senderQual: String,
                         senderId: String,
                         receiverQual: String,
                         receiverId: String): String = {
    groupNum = groupNum + 1
    groupNum.toString
  }

  override def nextMessage(context: String,
                           msgType: String,
                           msgVersion: String,
                           msgRelease: String,
                           agency: String): String = {
    setNum = setNum + 1
    setNum.toString
  }
}
