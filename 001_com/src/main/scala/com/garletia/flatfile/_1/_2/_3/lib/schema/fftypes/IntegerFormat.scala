package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import java.math.BigInteger
import java.text.DecimalFormat
import java.util.Locale
import java.util.Map
import spire.math.Number
import com.garletia.flatfile._1._2._3.lib.lexical._
import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants._
import com.garletia.flatfile._1._2._3.lib.lexical.formats._

/**
 * Provides the Integer format.
 */
object IntegerFormat extends FormatFactory {
  val code: String = "Integer"
  /**
   * This form never uses overpunch sign encoding.
   */
  def apply(width: Int, sign: NumberSign, fill: FillMode): TypeFormat = new IntegerFormatImpl(width, sign, fill, false)

  /**
   * Creates an IntegerFormat specification.
   * @param width the number of character positions the field occupies
   * @param sign the sign convention the field supports
   * @param fill the padding direction for partial-width entries
   * @param zoned whether or not the fields supports the overpunch encoding, usually in the context of zoned
   *        decimal, to encode the sign
   */
  def apply(width: Int, sign: NumberSign, fill: FillMode, zoned: Boolean): TypeFormat = new IntegerFormatImpl(width, sign, fill, zoned)

  /**
   * Creates a format specification using a pattern in the Java format defined by the Java DecimalFormat class,
   * parsing integer values only.
   * @param width the number of character positions the field occupies
   * @param pattern as defined by java.text.DecimalFormat
   * @param locale the Locale defining the characters for the pattern compatibility
   * @param fill the padding direction for partial-width entries
   */
  def apply(width: Int, pattern: String, locale: Locale, fill: FillMode): TypeFormat = new IntegerPatternImpl(width, pattern, locale, fill)

  override def readFormat(width: Int, map: Map[String, Any]): TypeFormat = {
    // A pattern key selects the DecimalFormat form; a null map or one without it uses the sign,
    // fill and zoned settings.
    if (map != null && map.containsKey(patternKey)) {
      val pattern = getPattern(map)
      val locale = getLocale(map)
      val fill = getFill(map)
      apply(width, pattern, locale, fill)
    } else {
      val sign = getSign(map)
      val fill = getNumberFill(map)
      val zoned = getZoned(map)
      apply(width, sign, fill, zoned)
    }
  }

  /**
   * @param width the number of character positions the field occupies
   * @param sign the sign convention the field supports
   * @param fill the padding direction for partial-width entries
   * @param zoned whether or not the fields supports the overpunch encoding, usually in the context of zoned
   *        decimal, to encode the sign
   */
  private case class IntegerFormatImpl(width: Int, sign: NumberSign, fill: FillMode, zoned: Boolean) extends ZonedFormatBase(code, width, sign, fill, zoned) {

    override def genericType: GenericType = GenericType.INTEGER

    def parse(lexer: LexerBase): Any = {
      // The sign is read from the token only when zoned is set, and before the digits are checked;
      // otherwise neg stays false.
      val neg = zoned && checkNegative(lexer.tokenBuilder)
      val digits = checkIntegerFormat(lexer)
      val value = convertSizedInteger(lexer, digits)
      if (neg) {
        // Results other than Int, Long or BigInteger would raise a MatchError here.
        value match {
          case i: Int => -i
          case l: Long => -l
          case bi: BigInteger => bi.negate()
        }
      } else value
    }

    def write(value: Any, writer: WriterBase) {
      writer.startToken()
      value match {
        case n: Number =>
          // Writes with the narrowest type that holds the value: 5000000000 is too large for Int,
          // so it is written as a Long.
          if (n.canBeInt) {
            writeIntegerValue(n.toInt, writer)
          } else if (n.canBeLong) {
            writeIntegerValue(n.toLong, writer)
          } else {
            writeIntegerValue(n.toBigInt.bigInteger, writer)
          }
        case n: java.lang.Number =>
          writeIntegerValue(n, writer)
        case _ =>
          wrongType(value, writer)
          // Even after a wrong-type report, a padded "0" is written so the field keeps its width.
          writePadded("0", false, writer)
      }
    }

    def writeOptions(writer: (String, Any) => Unit) {
      writeSign(sign, writer)
      writeNumberFill(fill, writer)
      writeZoned(zoned, writer)
    }
  }

  /**
   * @param width the number of character positions the field occupies
   * @param pattern as defined by java.text.DecimalFormat
   * @param locale the Locale defining the characters for the pattern compatibility
   * @param fill the padding direction for partial-width entries
   */
  private case class IntegerPatternImpl(width: Int, pattern: String, locale: Locale, fill: FillMode) extends StringFormatBase(code, width, width, fill) with FlatFileFormat {
    override def genericType: GenericType = GenericType.INTEGER

    /**
     * A new instance per call keeps setParseIntegerOnly local, and DecimalFormat is not
     * synchronized.
     */
    private[this] def buildFormat: DecimalFormat = {
      new DecimalFormat(pattern, new java.text.DecimalFormatSymbols(locale))
    }

    protected def parseToken(lexer: LexerBase): java.lang.Number = {
      val format = buildFormat
      // Parsing stops at the decimal separator, so "12.7" yields 12; text with no leading number
      // makes parse throw a ParseException.
      format.setParseIntegerOnly(true)
      format.parse(lexer.token)
    }

    protected def buildToken(value: Any, writer: WriterBase): String = value match {
      case n: Number =>
        if (n.canBeInt) {
          buildFormat.format(n.toInt)
        } else if (n.canBeLong) {
          buildFormat.format(n.toLong)
        } else {
          buildFormat.format(n.toBigInt.bigInteger)
        }
      case n: java.lang.Number =>
        buildFormat.format(n)
      case _ =>
        wrongType(value, writer)
        ""
    }

    def writeOptions(writer: (String, Any) => Unit) {
      writer(patternKey, pattern)
      writer(localeKey, locale.getCountry)
      writeFill(fill, writer)
    }
  }
}
