package com.garletia.flatfile._1._2._3.lib.schema.fftypes

object PictureHandling {

  /**
   * Expands a COBOL-style picture, where "X(3)" stands for "XXX", to one character per position.
   */
  abstract class PictureExpander {
    val allowedChars: Set[Char]

    /** Characters that stand for a position of data; a picture needs at least one. */
    val dataChars: Set[Char]

    /** The expanded picture, or the reason it is not valid. */
    def expandPicture(picture: String): Either[String, String] = {
      val builder = new StringBuilder
      var i = 0
      var error: Option[String] = None
      while (error.isEmpty && i < picture.length) {
        val chr = picture.charAt(i)
        if (!allowedChars.contains(chr)) error = Some(s"Invalid character '$chr' in picture $picture")
        else if (i + 1 < picture.length && picture.charAt(i + 1) == '(') {
          val close = picture.indexOf(')', i)
          val count = if (close < 0) "" else picture.substring(i + 2, close)
          if (count.isEmpty || !count.forall(Character.isDigit)) error = Some(s"Invalid repeat count in picture $picture")
          else {
            builder ++= chr.toString * count.toInt
            i = close
          }
        } else builder += chr
        i += 1
      }
      error match {
        case Some(text) => Left(text)
        case None if !builder.exists(dataChars.contains) => Left(s"No data position in picture $picture")
        case None => Right(builder.toString)
      }
    }
  }
}
