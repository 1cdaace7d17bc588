/*
 * Reads and writes packed decimal fields, where each byte holds two decimal digits as nibbles and
 * the last low nibble holds the sign. The factory builds PackedDecimalImpl from a width, an
 * implicit decimal shift and a signed flag, directly or from an options map. Parsing takes raw
 * bytes from a FlatFileLexer and builds an Integer, Long, BigInteger or BigDecimal from the
 * digits. Writing scales the value, lays its digits into a fresh byte array and hands it to a
 * FlatFileWriter; any other lexer or writer type throws.
 */
package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import java.math.{BigDecimal, RoundingMode}

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.GenericType
import com.garletia.flatfile._1._2._3.lib.lexical.formats.TypeFormatBase
import com.garletia.flatfile._1._2._3.lib.lexical.{FlatFileLexer, FlatFileWriter, LexerBase, TypeFormat, WriterBase}

import scala.collection.mutable

// A packed decimal/binary coded decimal format
object PackedDecimalFormat extends FormatFactory {

  case class PackedDecimalImpl(width: Int, impl: Int, signed: Boolean) extends TypeFormatBase(code, width, width)
    with FlatFileFormat {

    override def genericType: GenericType = GenericType.REAL

    /**
     * The sign takes the last nibble, so width 3 holds 5 digits.
     */
    val digits = width * 2 - 1

    def convertInteger(text: String): Number = {
      // The bias keeps a leading '-' out of the count: up to 9 digits become an Integer, up to 18
      // a Long, more a BigInteger.
      val bias = if(Character.isDigit(text.charAt(0))) 0 else 1
      val length = text.length - bias
      if(length < 10) {
        java.lang.Integer.valueOf(text)
      }
      else if(length < 19) {
        java.lang.Long.valueOf(text)
      }
      else {
        new java.math.BigInteger(text)
      }
    }

    def convertPacked(lexer: FlatFileLexer): Number = {
      val bytes = lexer.rawToken()
      val builder = new mutable.StringBuilder(width * 2)

      // sign nibble: D|B is negative, anything else is not
      (bytes(bytes.length - 1) & 0x0F) match {
        // An unsigned format ignores a negative sign nibble.
        case 0x0B | 0x0D => if(signed) builder.append('-')
        case _ =>
      }

      // Leading zero nibbles are skipped; width 3 with bytes 0x00 0x12 0x3C yields digits
      // 0,0,1,2,3 and the string "123".
      var nonzero = false
      for(i <- 0 until digits) {
        val offset = i / 2
        val nibble = if(i % 2 == 0) {
          (bytes(offset) & 0xFF) >> 4
        }
        else {
          bytes(offset) & 0x0F
        }
        if(nibble > 0) nonzero = true
        if(nonzero) builder.append((nibble + '0').toChar)
      }
      // An all-zero field returns 0 even if the sign nibble was negative.
      if(nonzero) {
        try {
          if(impl == 0) {
            convertInteger(builder.toString())
          }
          else if(impl > 0) {
            // A positive impl sets the decimal places: "12345" with impl 2 is 123.45.
            new BigDecimal(new java.math.BigInteger(builder.toString()), impl)
          }
          else {
            // A negative impl appends zeros: "12" with impl -3 becomes "12000".
            for(i <- 0 until -impl) builder.append('0')
            convertInteger(builder.toString())
          }
        }
        catch {
          // A nibble above 9 becomes a non-digit character, fails conversion and yields 0 after
          // invalidInput.
          case _: NumberFormatException =>
            invalidInput(lexer)
            0
        }
      }
      else {
        0
      }
    }

    override def parse(lexer: LexerBase): Any = lexer match {
      case flatFileLexer: FlatFileLexer => convertPacked(flatFileLexer)
      case _ => throw new IllegalStateException("PackedDecimalFormat requires FlatFileLexer")
    }

    def writePacked(number: String, adjust: Int, negate: Boolean, writer: FlatFileWriter): Unit = {
      val bytes = new Array[Byte](width)

      // Indices outside the string read as 0. With 5 digits, "123" and adjust 1, bias is -1, so
      // the slots hold 0,1,2,3,0.
      val bias = number.length - digits + adjust
      for(i <- 0 until digits) {
         val nibble = digitAt(i + bias, number)
         val offset = i / 2
         // The new array starts at zero, so adding sets the high or low nibble.
         bytes(offset) = (if(i % 2 == 0) bytes(offset) + (nibble << 4) else bytes(offset) + nibble).toByte
      }

      val sign = if(signed) {
        if(negate) 0x0D else 0x0C
      }
      else {
        0x0F
      }
      bytes(width - 1) = (bytes(width - 1) + sign).toByte

      writer.writeRaw(bytes)
    }

    def convertToPacked(number: String, adjust: Int, writer: FlatFileWriter): Unit = {
      if(number.charAt(0) == '-') {
        writePacked(number.substring(1), adjust, negate = true, writer)
      }
      else {
        writePacked(number, adjust, negate = false, writer)
      }
    }

    def convertBigDecimal(decimal: BigDecimal, writer: FlatFileWriter): Unit = {
      // The point moves right by impl, then rounds half up: 1.235 with impl 2 becomes 123.5, then
      // 124.
      val adjusted = decimal.movePointRight(impl).setScale(0, RoundingMode.HALF_UP)
      convertToPacked(adjusted.toBigInteger.toString, 0, writer)
    }

    override def write(value: Any, writer: WriterBase): Unit = writer match {
      case flatFileWriter: FlatFileWriter =>
        writer.startToken()

        value match {
          case gNumber: spire.math.Number =>
            if(gNumber.isWhole()) {
              convertToPacked(gNumber.toString(), impl, flatFileWriter)
            }
            else {
              convertBigDecimal(gNumber.toBigDecimal.bigDecimal, flatFileWriter)
            }
          case decimal: BigDecimal =>
            convertBigDecimal(decimal, flatFileWriter)
          case number: Number =>
            convertToPacked(number.toString(), impl, flatFileWriter)
          case _ =>
            wrongType(value, writer)
            // A value of the wrong type writes an all-zero field.
            convertToPacked("0", 0, flatFileWriter)
        }
      case _ => throw new IllegalStateException("PackedDecimalFormat requires FlatFileWriter")
    }

    override def writeOptions(writer: (String, Any) => Unit): Unit = {
      writeImplicit(impl, writer)
      writeSigned(signed, writer)
    }

    private def digitAt(i: Int, number: String) =
      if(i < 0 || i >= number.length) 0 else number.charAt(i) - '0'
  }

  def code: String = "Packed"

  def apply(width: Int, impl: Int, signed: Boolean): TypeFormat = PackedDecimalImpl(width, impl, signed)

  override def readFormat(width: Int, map: java.util.Map[String, Any]): TypeFormat = {
    val impl = getImplicit(map)
    val signed = getSigned(map)
    PackedDecimalFormat(width, impl, signed)
  }
}
