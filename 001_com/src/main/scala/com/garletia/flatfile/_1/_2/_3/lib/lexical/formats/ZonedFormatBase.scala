package com.garletia.flatfile._1._2._3.lib.lexical.formats

import java.math.BigInteger

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile._1._2._3.lib.lexical.{LexerBase, WriterBase}

object ZonedFormatBase {
  /** Overpunched last digits 0 to 9: positive, then negative. */
  val positiveDigits = "{ABCDEFGHI"
  val negativeDigits = "}JKLMNOPQR"
}

/**
 * Integer numbers in a fixed width: a sign character as NumberSign says, or (zoned) the sign
 * overpunched on the last digit.
 */
abstract class ZonedFormatBase(code: String, width: Int, sign: NumberSign, fill: FillMode, zoned: Boolean)
  extends TypeFormatBase(code, width, width) {

  import ZonedFormatBase._

  private def trim(builder: java.lang.StringBuilder): Unit = {
    while (builder.length > 0 && builder.charAt(builder.length - 1) == ' ') builder.setLength(builder.length - 1)
    while (builder.length > 0 && builder.charAt(0) == ' ') builder.deleteCharAt(0)
  }

  /**
   * Turns an overpunched last character back into its digit; true if it carried a negative sign.
   */
  def checkNegative(builder: java.lang.StringBuilder): Boolean = {
    trim(builder)
    if (builder.length == 0) false
    else {
      val last = builder.length - 1
      val neg = negativeDigits.indexOf(builder.charAt(last))
      val pos = positiveDigits.indexOf(builder.charAt(last))
      if (neg >= 0) builder.setCharAt(last, ('0' + neg).toChar)
      else if (pos >= 0) builder.setCharAt(last, ('0' + pos).toChar)
      neg >= 0
    }
  }

  /**
   * Checks the token is digits with the sign allowed, and gives the number of digits. A bad token
   * is reported and read as 0.
   */
  def checkIntegerFormat(lexer: LexerBase): Int = {
    val builder = lexer.tokenBuilder
    trim(builder)
    val signed = builder.length > 0 && (builder.charAt(0) == '-' || builder.charAt(0) == '+')
    val start = if (signed) 1 else 0
    val digits = builder.length - start
    val signOk = sign match {
      case NumberSign.UNSIGNED => !signed
      case NumberSign.ALWAYS => signed || zoned
      case _ => true
    }
    if (digits > 0 && signOk && (start until builder.length).forall(i => Character.isDigit(builder.charAt(i)))) digits
    else {
      invalidInput(lexer)
      builder.setLength(0)
      builder.append('0')
      1
    }
  }

  /** The token as Int, Long or BigInteger, by its number of digits. */
  def convertSizedInteger(lexer: LexerBase, digits: Int): Any =
    if (digits < 10) Integer.parseInt(lexer.token())
    else if (digits < 19) java.lang.Long.parseLong(lexer.token())
    else new BigInteger(lexer.token())

  def writeIntegerValue(value: java.lang.Number, writer: WriterBase): Unit = {
    val number = value match {
      case b: BigInteger => b
      case d: java.math.BigDecimal => d.toBigInteger
      case n => BigInteger.valueOf(n.longValue)
    }
    val neg = number.signum < 0
    val digits = new java.lang.StringBuilder(number.abs.toString)
    if (neg && sign == NumberSign.UNSIGNED && !zoned) writer.dataError(s"Negative value $number not allowed for $code")
    val last = digits.length - 1
    if (zoned && (neg || sign != NumberSign.UNSIGNED)) {
      val punch = if (neg) negativeDigits else positiveDigits
      digits.setCharAt(last, punch.charAt(digits.charAt(last) - '0'))
    }
    val signText = if (zoned) "" else if (neg) "-" else if (sign == NumberSign.ALWAYS) "+" else ""
    fill match {
      case FillMode.ZEROES =>
        val zeros = minLength - signText.length - digits.length
        writer.writeToken(if (zeros > 0) signText + "0" * zeros + digits else fit(signText + digits, '0', false, writer))
      case FillMode.LEFT => writePadded(signText + digits, true, writer)
      case _ => writePadded(signText + digits, false, writer)
    }
  }
}
