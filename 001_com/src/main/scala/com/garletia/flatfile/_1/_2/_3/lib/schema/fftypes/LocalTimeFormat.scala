/*
 * Reads and writes fixed-width time-of-day fields. readFormat builds a width-chosen formatter
 * unless the options map holds a pattern key, in which case that explicit pattern is used. Both
 * variants share LocalTimeBase, which parses each token with the formatter and, on write, formats
 * any of five time-bearing types and cuts the text to the field width. writeOptions emits the
 * fill, plus the pattern for the pattern variant.
 */
package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.{FillMode, GenericType}
import com.garletia.flatfile._1._2._3.lib.lexical.formats.StringFormatBase
import com.garletia.flatfile._1._2._3.lib.lexical.{LexerBase, TypeFormat, WriterBase}

import org.threeten.bp.{LocalTime, LocalDateTime, OffsetDateTime, OffsetTime, ZonedDateTime}
import org.threeten.bp.format.DateTimeFormatter

/**
 * Time format, using a fixed pattern chosen by field width or an explicit pattern.
 */
object LocalTimeFormat extends FormatFactory {
  override def code = "Time"

  override def readFormat(width: Int, map: java.util.Map[String, Any]): TypeFormat = {
    val fill = getFill(map)
    // A null map falls through to the width-based formatter.
    if ((map != null) && (map.containsKey(patternKey))) apply(width, fill, getPattern(map)) else apply(width, fill)
  }

  def apply(width: Int, fill: FillMode): TypeFormat = new LocalTimeFormatImpl(width, fill)

  def apply(width: Int, fill: FillMode, pattern: String): TypeFormat = new LocalTimePatternImpl(width, fill, pattern)

  abstract class LocalTimeBase(
    width: Int,
    fill: FillMode)
      extends StringFormatBase[LocalTime](LocalTimeFormat.code, width, width, fill) with FlatFileFormat {
    def formatter : DateTimeFormatter
    
    override def genericType: GenericType = GenericType.DATETIME

    override def parseToken(lexer: LexerBase): LocalTime = LocalTime.parse(lexer.token(), formatter)

    /**
     * Only shortens; shorter text is returned unchanged. For example, width 4 with pattern
     * "HHmmss" turns "123045" into "1230".
     */
    private def truncate(text: String): String = if (text.length > width) text.substring(0, width) else text

    /**
     * Date-bearing values keep only the fields the pattern names. Any other type is reported
     * through wrongType and yields an empty token.
     */
    override def buildToken(value: Any, writer : WriterBase): String = value match {
    case lt : LocalTime       => truncate(lt.format(formatter))
    case ldt : LocalDateTime  => truncate(ldt.format(formatter))
    case odt : OffsetDateTime => truncate(odt.format(formatter))
    case ot : OffsetTime      => truncate(ot.format(formatter))
    case zdt : ZonedDateTime  => truncate(zdt.format(formatter))
    case _                      => { wrongType(value, writer); "" }
    }
  }

  case class LocalTimeFormatImpl(
    width: Int,
    fill: FillMode)
      extends LocalTimeBase(width, fill) {
    /**
     * Widths 3 and 5, and anything below 2, throw. Width 7 writes 12:30:45.678 as "1230456", and
     * any width of 9 or more uses millisecond precision.
     */
    val formatter : DateTimeFormatter = width match {
    case 2                  => DateTimeFormatter.ofPattern("HH")
    case 4                  => DateTimeFormatter.ofPattern("HHmm")
    case 6                  => DateTimeFormatter.ofPattern("HHmmss")
    case 7                  => DateTimeFormatter.ofPattern("HHmmssS")
    case 8                  => DateTimeFormatter.ofPattern("HHmmssSS")
    case w if (w >= 9)      => DateTimeFormatter.ofPattern("HHmmssSSS")
    case _                  => throw new IllegalArgumentException(s"Width $width is invalid for Time (must be 2, 4, or >= 6)")
    }

    override def writeOptions(writer: (String, Any) => Unit) = {
      writeFill(fill, writer)
    }
  }

  case class LocalTimePatternImpl(
    width: Int,
    fill: FillMode,
    pattern: String)
      extends LocalTimeBase(width, fill) {
    /**
     * The pattern is not checked against width, so longer output is cut on write.
     */
    val formatter = DateTimeFormatter.ofPattern(pattern)

    override def writeOptions(writer: (String, Any) => Unit) = {
      writeFill(fill, writer)
      writePattern(pattern, writer)
    }
  }
}
