package com.garletia.flatfile._1._2._3.lib.schema

/**
 * Supplies EDIFACT control references for interchanges (UNB), groups (UNG) and messages (UNH),
 * within a context token chosen for the sender and receiver.
 */
trait EdifactNumberProvider {
  def contextToken(senderQual: String, senderId: String, receiverQual: String, receiverId: String): String

  def nextInterchange(context: String): String

  def nextGroup(context: String, senderQual: String, senderId: String, receiverQual: String, receiverId: String): String

  def nextMessage(context: String, msgType: String, msgVersion: String, msgRelease: String, agency: String): String
}
