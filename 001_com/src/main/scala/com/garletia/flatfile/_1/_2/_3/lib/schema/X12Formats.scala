package com.garletia.flatfile._1._2._3.lib.schema

import java.math.{BigDecimal, BigInteger}

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.GenericType
import com.garletia.flatfile._1._2._3.lib.lexical.formats.TypeFormatBase
import com.garletia.flatfile._1._2._3.lib.lexical.{LexerBase, TypeFormat, WriterBase}
import com.garletia.flatfile._1._2._3.lib.schema.fftypes.FormatFactory
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.{LocalDate, LocalTime}

/**
 * X12 data element types: AN (text), ID (code), N0 to N9 (number with implied decimals), R
 * (decimal), DT (date) and TM (time). The length of a number counts its digits only.
 */
object X12Formats {

  val minLengthKey = "minLength"

  abstract class X12Format(code: String, minLength: Int, maxLength: Int, generic: GenericType)
    extends TypeFormatBase(code, minLength, maxLength) {

    def genericType: GenericType = generic

    def valueLength(text: String): Int = text.length

    protected def text(value: Any, writer: WriterBase): String

    def write(value: Any, writer: WriterBase): Unit = {
      writer.startToken()
      writer.writeToken(text(value, writer))
    }

    def writeOptions(writer: (String, Any) => Unit): Unit = writer(minLengthKey, minLength)
  }

  /** Text, trailing spaces dropped on reading and added up to the minimum length on writing. */
  case class StringImpl(typeCode: String, min: Int, max: Int) extends X12Format(typeCode, min, max, GenericType.STRING) {
    def parse(lexer: LexerBase): Any = lexer.token().replaceAll(" +$", "")

    protected def text(value: Any, writer: WriterBase): String = fit(value.toString, ' ', true, writer)
  }

  abstract class NumberFormat(typeCode: String, min: Int, max: Int) extends X12Format(typeCode, min, max, GenericType.REAL) {
    override def valueLength(text: String): Int = text.count(Character.isDigit)

    protected def decimal(value: Any, writer: WriterBase): BigDecimal = value match {
      case d: BigDecimal => d
      case b: BigInteger => new BigDecimal(b)
      case n: spire.math.Number => n.toBigDecimal.bigDecimal
      case n: java.lang.Number => new BigDecimal(n.toString)
      case _ =>
        wrongType(value, writer)
        BigDecimal.ZERO
    }

    /** Digits (and sign) brought to the minimum length with leading zeros, or reported as too long. */
    protected def digits(number: String, writer: WriterBase): String = {
      val sign = if (number.startsWith("-")) "-" else ""
      val body = number.substring(sign.length)
      val count = body.count(Character.isDigit)
      if (count > maxLength) writer.dataError(s"Value $number too long for $code (maximum $maxLength digits)")
      sign + "0" * (minLength - count) + body
    }

    protected def number(lexer: LexerBase)(convert: String => Any): Any =
      try convert(lexer.token()) catch {
        case _: NumberFormatException =>
          invalidInput(lexer)
          0
      }
  }

  /** Whole numbers with implied decimal places: Int, Long or BigInteger, or BigDecimal with decimals. */
  case class ImpliedImpl(decimals: Int, min: Int, max: Int) extends NumberFormat("N" + decimals, min, max) {
    override def genericType: GenericType = if (decimals == 0) GenericType.INTEGER else GenericType.REAL

    def parse(lexer: LexerBase): Any = number(lexer) { text =>
      if (!text.matches("-?[0-9]+")) throw new NumberFormatException(text)
      val unscaled = new BigInteger(text)
      if (decimals > 0) new BigDecimal(unscaled, decimals)
      else if (unscaled.bitLength < 32) unscaled.intValue: Any
      else if (unscaled.bitLength < 64) unscaled.longValue
      else unscaled
    }

    protected def text(value: Any, writer: WriterBase): String =
      digits(decimal(value, writer).movePointRight(decimals).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString, writer)
  }

  /** Decimal numbers with an explicit point, as BigDecimal. */
  case class RealImpl(min: Int, max: Int) extends NumberFormat("R", min, max) {
    def parse(lexer: LexerBase): Any = number(lexer)(text => new BigDecimal(text))

    protected def text(value: Any, writer: WriterBase): String = {
      val plain = decimal(value, writer).stripTrailingZeros.toPlainString
      if (plain.contains('.')) plain else digits(plain, writer)
    }
  }

  /** Dates as CCYYMMDD, or YYMMDD in a field of at most six characters. */
  case class DateImpl(min: Int, max: Int) extends X12Format("DT", min, max, GenericType.DATE) {
    private val formatter = DateTimeFormatter.ofPattern(if (max <= 6) "yyMMdd" else "yyyyMMdd")

    def parse(lexer: LexerBase): Any = LocalDate.parse(lexer.token(), formatter)

    protected def text(value: Any, writer: WriterBase): String = value match {
      case date: LocalDate => date.format(formatter)
      case _ =>
        wrongType(value, writer)
        ""
    }
  }

  /** Times as HHMM, HHMMSS or with tenths to thousandths of seconds. */
  case class TimeImpl(min: Int, max: Int) extends X12Format("TM", min, max, GenericType.DATETIME) {
    private val patterns = Map(4 -> "HHmm", 6 -> "HHmmss", 7 -> "HHmmssS", 8 -> "HHmmssSS")

    def parse(lexer: LexerBase): Any = {
      val text = lexer.token()
      LocalTime.parse(text, DateTimeFormatter.ofPattern(patterns.getOrElse(text.length, "HHmmssSSS")))
    }

    protected def text(value: Any, writer: WriterBase): String = value match {
      case time: LocalTime =>
        val length = if (max < 6 || (time.getSecond == 0 && time.getNano == 0 && min <= 4)) 4 else 6
        time.format(DateTimeFormatter.ofPattern(patterns(length)))
      case _ =>
        wrongType(value, writer)
        ""
    }
  }

  /** Makes a format of one X12 type from maxLength (the width) and minLength in the map. */
  class X12Factory(val code: String, make: (Int, Int) => TypeFormat) extends FormatFactory {
    def readFormat(width: Int, map: java.util.Map[String, Any]): TypeFormat =
      make(option(map, minLengthKey).map(_.toInt).getOrElse(1), width)
  }

  val factories: List[FormatFactory] = List(
    new X12Factory("AN", StringImpl("AN", _, _)),
    new X12Factory("ID", StringImpl("ID", _, _)),
    new X12Factory("R", RealImpl),
    new X12Factory("DT", DateImpl),
    new X12Factory("TM", TimeImpl)) ++ (0 to 9).map(n => new X12Factory("N" + n, ImpliedImpl(n, _, _)))
}
