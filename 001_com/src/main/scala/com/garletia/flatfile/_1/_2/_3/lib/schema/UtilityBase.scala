package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._

trait UtilityBase extends SchemaJavaDefs {

  /**
   * Past the end gives null, or zero for a numeric T; negative indexes still throw.
   */
  def valueOrNull[T](index: Int, values: Array[T]): T = {
    if (index < values.length)
      values(index)
    else
      null.asInstanceOf[T]
  }

  def getStrings(comps: List[SegmentComponent], data: Data): Array[String] = {
    def getr(rem: List[SegmentComponent], acc: List[String]): List[String] = {
      rem match {
        case (e: ElementComponent) :: t => getr(t, data.get(e.key).asInstanceOf[String] :: acc)
        case _ :: t => getr(t, acc)
        // Undo the reversal from prepending.
        case _ => acc.reverse
      }
    }
    getr(comps, Nil).toArray
  }

}
