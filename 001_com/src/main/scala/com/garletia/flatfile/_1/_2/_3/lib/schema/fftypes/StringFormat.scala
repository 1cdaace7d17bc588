/*
 * Builds fixed-width string formats for flat-file schemas. The factory reads a fill mode from an
 * option map and creates a StringFormatImpl whose minimum and maximum width are both the given
 * width. Parsing returns the lexer token, building writes the value's toString, and only the fill
 * mode is written back as an option.
 */
package com.garletia.flatfile._1._2._3.lib.schema.fftypes

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.GenericType
import com.garletia.flatfile._1._2._3.lib.lexical._
import com.garletia.flatfile._1._2._3.lib.lexical.formats.StringFormatBase
import com.garletia.flatfile._1._2._3.lib.schema.fftypes.PictureHandling.PictureExpander

import java.util.{Map => JMap}

object StringFormat extends FormatFactory {
  def code: String = "String"

  import TypeFormatConstants._

  /**
   * A, X and 9 are the data characters; B, / and 0 are allowed in a picture but not listed as
   * data.
   */
  val pictureExpander: PictureExpander = new PictureExpander {
    override val allowedChars: Set[Char] = Set('A', 'X', '9', 'B', '/', '0')
    override val dataChars: Set[Char]    = Set('A', 'X', '9')
  }

  def apply(width: Int, fill: FillMode): TypeFormat = new StringFormatImpl(width, fill)

  override def readFormat(width: Int, map: JMap[String, Any]): TypeFormat = {
    val fill = getFill(map)

    apply(width, fill)
  }
  /**
   * Prints expansions of three sample pictures; the third contains '*', which is outside the
   * allowed set.
   */
  def main(args: Array[String]): Unit = {
    println(pictureExpander.expandPicture("9(5)A(3)"))
    println(pictureExpander.expandPicture("XXB(5)9"))
    println(pictureExpander.expandPicture("XX*"))
  }

  case class StringFormatImpl(val width: Int, val fill: FillMode)
      extends StringFormatBase(code, width, width, fill)
      with FlatFileFormat {

    override def genericType: GenericType = GenericType.STRING

    // null characters in the token are turned into spaces
    override def parseToken(lexer: LexerBase): Any = {
      val nullch: Char = 0
      lexer.token.replace(nullch, ' ')
    }

    override def buildToken(value: Any, writer: WriterBase): String = {
      value.toString
    }

    override def writeOptions(writer: (String, Any) => Unit): Unit = {
      writeFill(this.fill, writer)
    }
  }

}
