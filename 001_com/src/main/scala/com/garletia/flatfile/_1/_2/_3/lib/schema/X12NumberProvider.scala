package com.garletia.flatfile._1._2._3.lib.schema

/**
 * Supplies control numbers per interchange, group and transaction set. Interchange and group
 * numbers are Int, but set numbers are String, so callers must not assume a set number is numeric.
 * The interchange and group ids passed in are strings chosen by the caller, and the methods return
 * the next number for that scope.
 */
trait X12NumberProvider {
  /**
    * Build the identifier for an interchange.
    */
  def interchangIdentifier(senderQual: String,
                           senderId: String,
                           receiverQual: String,
                           receiverId: String): String

  /**
    * Determine the next control number to use for an interchange.
    * @param interchangeId identifier for the interchange, as built by interchangIdentifier
    * @return a value to be used for an interchange control number.
    */
  def nextInterchange(interchangeId: String): Int

  /**
    * Determine the next control number to use for a functional group.
    * @param interchangeId identifier for the interchange containing the group
    * @param senderId identifier for the sender in the group
    * @param receiverId identifier for the receiver in the group
    * @return a value to be used for a group control number.
    */
  def nextGroup(interchangeId: String, senderId: String, receiverId: String): Int

  /**
    * Determine the next control number to use for a transaction set (message).
    * @param interchangeId identifier for the interchange containing the group
    * @param senderId identifier for the sender in the group containing the transaction set
    * @param receiverId identifier for the receiver in the group containing the transaction set
    * @return a value to be used for a transaction set control number.
    */
  def nextSet(interchangeId: String, senderId: String, receiverId: String): String
}
