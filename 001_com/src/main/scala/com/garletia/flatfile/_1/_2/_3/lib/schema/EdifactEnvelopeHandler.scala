package com.garletia.flatfile._1._2._3.lib.schema

import java.util

/** EdifactEnvelopeHandler handles the UNB, UNG, and UNH segments.
  * Params for each of the methods are taken from the element values in each segment.
  */
trait EdifactEnvelopeHandler {

  /**
   * Runs on UNB segment.
   */
  def handleUnb(params: util.Map[String, Any]): Any

  /**
   * Runs on UNG segment.
   */
  def handleUng(params: util.Map[String, Any]): EdifactHandlerError

  /**
   * Runs on UNH segment.
   */
  def handleUnh(params: util.Map[String, Any]): Any
}
