/*
 * Builds fixed-width boolean field formats. readFormat takes the true/false strings, case
 * sensitivity and fill from an option map and passes them through apply to BooleanFormatImpl. The
 * impl cuts both strings to the field width and parses tokens by comparing them with those
 * strings, uppercased when case-insensitive. It writes booleans back as the cut strings, and
 * writeOptions writes these settings out.
 */
package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import com.garletia.flatfile._1._2._3.lib.lexical._
import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.{FillMode, GenericType}
import com.garletia.flatfile._1._2._3.lib.lexical.formats._

object BooleanFormat extends FormatFactory {
  def code                                                                         = "Boolean"
  def apply(width: Int, t: String, f: String, caseSensitive: Boolean, fill: FillMode): TypeFormat = BooleanFormatImpl(width, t, f, caseSensitive, fill)
  def readFormat(width: Int, map: java.util.Map[String, Any]): TypeFormat = {
    val (t, f)    = getBooleanRepresentation(map)
    val cs   = getCaseSensitive(map)
    val fill = getFill(map)
    BooleanFormat(width, t, f, cs, fill)
  }

  case class BooleanFormatImpl(width: Int, t: String, f: String, caseSensitive: Boolean, fill: FillMode)
      extends StringFormatBase(code, width, width, fill) with FlatFileFormat {
    def genericType = GenericType.BOOLEAN
    /**
     * Each string is cut only as far as needed: with width 3, "TRUE" and "NO" become "TRU" and
     * "NO".
     */
    val (useTrue, useFalse) =
      if (t.length <= width && f.length <= width) (t, f)
      else
        (
          t.substring(0, Math.min(t.length, width)),
          f.substring(0, Math.min(f.length, width))
        ) // we can't have the true/false strings be longer than the field width
    /**
     * Stored uppercased when case-insensitive, so a token such as "tru" matches after its own
     * toUpperCase.
     */
    val (compTrue, compFalse) =
      if (caseSensitive) (useTrue, useFalse)
      else (useTrue.toUpperCase, useFalse.toUpperCase)

    def parseToken(lexer: LexerBase): Any = lexer.token() match {
      // True is checked first, so if both strings are equal, a matching token parses as true.
      case tt if caseSensitive && (tt == compTrue)          => true
      case tf if caseSensitive && (tf == compFalse)         => false
      case ti if !caseSensitive && (ti.toUpperCase == compTrue)  => true
      case ti if !caseSensitive && (ti.toUpperCase == compFalse) => false
      // An unmatched token goes to invalidInput, and false is returned in its place.
      case _ =>
        invalidInput(lexer)
        false
    }

    def buildToken(value: Any, writer: WriterBase): String =
      value match {
        case b: Boolean =>
          // Writes the cut strings, so written values parse back with the same format.
          if (b) useTrue else useFalse
        case _ =>
          wrongType(value, writer)
          ""
      }

    def writeOptions(writer: (String, Any) => Unit): Unit = {
      writeFill(fill, writer)
      writeCaseSensitive(caseSensitive, writer)
      writeBooleanRepresentation(useTrue, useFalse, writer)
    }
  }
}
