package com.garletia.flatfile._1._2._3.lib.lexical

object EdiConstants {

  /**
   * Kind of item a lexer stands at: the start of a segment, a data element, a component of a
   * composite, a repetition of an element, or the end of the input.
   */
  object ItemType extends Enumeration {
    type ItemType = Value
    val SEGMENT, DATA_ELEMENT, COMPONENT, REPETITION, END = Value
  }
}
