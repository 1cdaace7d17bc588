package com.garletia.ltmdata._1._2._3.lib

/**
 * The keys a stored map may hold; each key is stored as its number.
 */
class MapDescriptor(val keys: IndexedSeq[String]) {
  val keyNums: Map[String, Int] = keys.zipWithIndex.toMap
}
