/*
 * Helpers for schema data: bounded array lookup, collecting element values in component order, and
 * a recursive walk that pairs each segment with its data map, descending into groups and loop
 * wrappers.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._

trait UtilityBase extends SchemaJavaDefs {

  /**
   * Returns null (cast to T) once index reaches the array length; index must be non-negative.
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
        // Only element components contribute, so for components [e1, composite, e2] the result
        // holds e1's data then e2's.
        case (e: ElementComponent) :: t => getr(t, data.get(e.key).asInstanceOf[String] :: acc)
        case _ :: t => getr(t, acc)
        case _ => acc.reverse
      }
    }
    getr(comps, Nil).toArray
  }

  /**
   * Goes through the items in order, handing each segment its data (one map, or each of a list);
   * an item without data goes to missing instead.
   */
  def foreachSegment(items: List[StructureComponent], map: java.util.Map[String, Any], missing: StructureComponent => Unit)
    (write: (Segment, java.util.Map[String, Any]) => Unit): Unit = items.foreach { comp =>
    val values = map.get(comp.key) match {
      case null =>
        missing(comp)
        Nil
      // A list means repeated occurrences; each entry is treated as its own map, in list order.
      case l: java.util.List[_] => scala.collection.JavaConverters.asScalaBuffer(l).toList
      case m => List(m)
    }
    values.map(_.asInstanceOf[java.util.Map[String, Any]]).foreach { value =>
      comp match {
        case r: ReferenceComponent => write(r.segment, value)
        case g: GroupComponent => foreachSegment(g.seq.items, value, missing)(write)
        case w: LoopWrapperComponent => foreachSegment(w.wrapped.seq.items, value, missing)(write)
      }
    }
  }

}
