/*
 * Pairs a group syntax error code with its descriptive text.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment._

case class X12HandlerGroupError(error:GroupSyntaxError, text:String)
