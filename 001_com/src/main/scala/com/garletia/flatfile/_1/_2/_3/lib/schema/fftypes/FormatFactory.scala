package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import java.util.Locale

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.{FillMode, NumberSign}

/**
 * Makes a format of one type code from a field width and the options of a schema element; the
 * options are read from, and written back as, keys of the element's map.
 */
trait FormatFactory {
  def code: String

  def readFormat(width: Int, map: java.util.Map[String, Any]): TypeFormat

  val patternKey = "pattern"
  val localeKey = "locale"
  val fillKey = "fill"
  val signKey = "sign"
  val zonedKey = "zoned"
  val implicitKey = "implicit"
  val signedKey = "signed"
  val caseSensitiveKey = "caseSensitive"
  val trueKey = "trueValue"
  val falseKey = "falseValue"

  protected def option(map: java.util.Map[String, Any], key: String): Option[String] =
    if (map == null) None else Option(map.get(key)).map(_.toString)

  def getFill(map: java.util.Map[String, Any]): FillMode = option(map, fillKey).map(FillMode.valueOf).getOrElse(FillMode.LEFT)

  def getNumberFill(map: java.util.Map[String, Any]): FillMode =
    option(map, fillKey).map(FillMode.valueOf).getOrElse(FillMode.ZEROES)

  def getPattern(map: java.util.Map[String, Any]): String = option(map, patternKey).orNull

  /** The locale of the country code given, preferring the country's own language. */
  def getLocale(map: java.util.Map[String, Any]): Locale = option(map, localeKey).filter(_.nonEmpty) match {
    case Some(country) =>
      val locales = Locale.getAvailableLocales.filter(_.getCountry == country)
      locales.find(_.getLanguage == country.toLowerCase).orElse(locales.headOption).getOrElse(new Locale("", country))
    case None => Locale.ROOT
  }

  def getSign(map: java.util.Map[String, Any]): NumberSign =
    option(map, signKey).map(NumberSign.valueOf).getOrElse(NumberSign.OPTIONAL)

  def getZoned(map: java.util.Map[String, Any]): Boolean = option(map, zonedKey).exists(_.toBoolean)

  def getImplicit(map: java.util.Map[String, Any]): Int = option(map, implicitKey).map(_.toInt).getOrElse(0)

  def getSigned(map: java.util.Map[String, Any]): Boolean = option(map, signedKey).forall(_.toBoolean)

  def getCaseSensitive(map: java.util.Map[String, Any]): Boolean = option(map, caseSensitiveKey).exists(_.toBoolean)

  /** The texts for true and false, "Y" and "N" when not given. */
  def getBooleanRepresentation(map: java.util.Map[String, Any]): (String, String) =
    (option(map, trueKey).getOrElse("Y"), option(map, falseKey).getOrElse("N"))

  def writeFill(fill: FillMode, writer: (String, Any) => Unit): Unit = writer(fillKey, fill.name)

  def writeNumberFill(fill: FillMode, writer: (String, Any) => Unit): Unit = writer(fillKey, fill.name)

  def writePattern(pattern: String, writer: (String, Any) => Unit): Unit = writer(patternKey, pattern)

  def writeSign(sign: NumberSign, writer: (String, Any) => Unit): Unit = writer(signKey, sign.name)

  def writeZoned(zoned: Boolean, writer: (String, Any) => Unit): Unit = writer(zonedKey, zoned)

  def writeImplicit(impl: Int, writer: (String, Any) => Unit): Unit = writer(implicitKey, impl)

  def writeSigned(signed: Boolean, writer: (String, Any) => Unit): Unit = writer(signedKey, signed)

  def writeCaseSensitive(caseSensitive: Boolean, writer: (String, Any) => Unit): Unit = writer(caseSensitiveKey, caseSensitive)

  def writeBooleanRepresentation(t: String, f: String, writer: (String, Any) => Unit): Unit = {
    writer(trueKey, t)
    writer(falseKey, f)
  }
}
