package com.garletia.flatfile._1._2._3.lib.schema

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.math.BigDecimal
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util.Locale

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.{FillMode, GenericType, NumberSign}
import com.garletia.flatfile._1._2._3.lib.lexical._
import com.garletia.flatfile._1._2._3.lib.schema.fftypes._
import org.junit.Assert._
import org.junit.Test
import org.threeten.bp.LocalTime

class FormatsTest {

  private def parseBytes(format: TypeFormat, bytes: Array[Byte]): Any = {
    val lexer = new FlatFileLexer(new ByteArrayInputStream(bytes), ISO_8859_1, true, false, false, false)
    lexer.init()
    lexer.load(format.maxLength)
    format.parse(lexer)
  }

  private def parse(format: TypeFormat, text: String): Any = parseBytes(format, text.getBytes(ISO_8859_1))

  private def writeBytes(format: TypeFormat, value: Any): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val writer = new FlatFileWriter(out, ISO_8859_1, "")
    format.write(value, writer)
    writer.close()
    out.toByteArray
  }

  private def write(format: TypeFormat, value: Any): String = new String(writeBytes(format, value), ISO_8859_1)

  private def fails(expected: Class[_ <: Throwable])(action: => Any): Unit =
    try {
      action
      fail(s"expected ${expected.getSimpleName}")
    } catch {
      case t: Throwable if expected.isInstance(t) =>
    }

  @Test def booleanFormatCutsItsTextsToTheWidth(): Unit = {
    val format = BooleanFormat(3, "TRUE", "FALSE", false, FillMode.LEFT)
    assertEquals(true, parse(format, "tru"))
    assertEquals(false, parse(format, "FAL"))
    assertEquals("FAL", write(format, false))
    fails(classOf[LexicalException])(parse(format, "YES"))
    fails(classOf[WriteException])(write(format, "yes"))
  }

  @Test def integerFormatSignsFillsAndSizes(): Unit = {
    val plain = IntegerFormat(5, NumberSign.OPTIONAL, FillMode.ZEROES)
    assertEquals(-42, parse(plain, "-0042"))
    assertEquals("-0042", write(plain, -42))
    assertEquals("  123", write(IntegerFormat(5, NumberSign.OPTIONAL, FillMode.RIGHT), 123))
    assertEquals(5000000000L, parse(IntegerFormat(12, NumberSign.OPTIONAL, FillMode.ZEROES), "005000000000"))
    fails(classOf[LexicalException])(parse(plain, "12a45"))
    fails(classOf[LexicalException])(parse(IntegerFormat(3, NumberSign.UNSIGNED, FillMode.ZEROES), "-12"))
    fails(classOf[WriteException])(write(plain, 123456))
  }

  @Test def zonedIntegerOverpunchesTheSign(): Unit = {
    val zoned = IntegerFormat(4, NumberSign.OPTIONAL, FillMode.ZEROES, true)
    assertEquals("012L", write(zoned, -123))
    assertEquals("012C", write(zoned, 123))
    assertEquals(-123, parse(zoned, "012L"))
    assertEquals(123, parse(zoned, "012C"))
  }

  @Test def integerPatternUsesTheLocale(): Unit = {
    val pattern = IntegerFormat(10, "#,##0", Locale.US, FillMode.LEFT)
    assertEquals("1,234,567 ", write(pattern, 1234567))
    assertEquals(1234567L, parse(pattern, "1,234,567 "))
    fails(classOf[java.text.ParseException])(parse(pattern, "abc       "))
  }

  @Test def timeFormatByWidthOrPattern(): Unit = {
    val time = LocalTimeFormat(4, FillMode.LEFT)
    assertEquals(LocalTime.of(13, 45), parse(time, "1345"))
    assertEquals("0905", write(time, LocalTime.of(9, 5, 30)))
    assertEquals("09:05:30", write(LocalTimeFormat(8, FillMode.LEFT, "HH:mm:ss"), LocalTime.of(9, 5, 30)))
    fails(classOf[RuntimeException])(parse(time, "2561"))
    fails(classOf[IllegalArgumentException])(LocalTimeFormat(3, FillMode.LEFT))
    assertEquals(GenericType.DATETIME, time.genericType)
  }

  @Test def packedDecimalNibblesAndSign(): Unit = {
    val packed = PackedDecimalFormat(3, 0, true)
    assertArrayEquals(Array[Byte](0x01, 0x23, 0x4D), writeBytes(packed, -1234))
    assertEquals(-1234, parseBytes(packed, Array[Byte](0x01, 0x23, 0x4D)))
    val decimal = PackedDecimalFormat(3, 2, true)
    assertArrayEquals(Array[Byte](0x01, 0x23, 0x4C), writeBytes(decimal, new BigDecimal("12.34")))
    assertEquals(new BigDecimal("12.34"), parseBytes(decimal, Array[Byte](0x01, 0x23, 0x4C)))
    assertArrayEquals(Array[Byte](0x00, 0x00, 0x5F), writeBytes(PackedDecimalFormat(3, 0, false), 5))
    fails(classOf[LexicalException])(parseBytes(packed, Array[Byte](0x0A, 0x23, 0x4C)))
  }

  @Test def stringFormatFillsAndNulls(): Unit = {
    val left = StringFormat(6, FillMode.LEFT)
    assertEquals("ab d", parse(left, "ab\u0000d  "))
    assertEquals("abc   ", write(left, "abc"))
    assertEquals("   abc", write(StringFormat(6, FillMode.RIGHT), "abc"))
    assertEquals("abc", parse(StringFormat(6, FillMode.RIGHT), "   abc"))
    fails(classOf[WriteException])(write(left, "too long"))
  }
}
