/*
 * Pairs a TransactionSyntaxError from X12Acknowledgment with accompanying text.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment.TransactionSyntaxError

case class X12HandlerTransactionError(error: TransactionSyntaxError, text: String)
