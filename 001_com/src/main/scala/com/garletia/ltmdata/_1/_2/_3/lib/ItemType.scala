package com.garletia.ltmdata._1._2._3.lib

import java.io.{DataInput, DataOutput}

import scala.collection.concurrent.TrieMap

/**
 * Type of a value that can be stored: writes and reads values of its class. A stored value is
 * preceded by its type's index.
 */
abstract class ItemType[T](val valueClass: Class[T]) {
  lazy val index: Int = ItemType.types.indexOf(this)

  def write(v: Any, os: DataOutput): Unit

  def read(is: DataInput, ctx: StorageContext): T
}

object ItemType {

  lazy val types: IndexedSeq[ItemType[_]] = Vector(BooleanType, IntegerType, LongType, NumberLongType, BigIntegerType,
    BigDecimalType, GregorianCalendarType, ValueSeqType)

  private val byClassName = TrieMap[String, Option[ItemType[_]]]()

  private def boxed(c: Class[_]): Class[_] = if (c == classOf[Long]) classOf[java.lang.Long] else c

  /** The type storing values of the named class (or a subclass), or null if there is none. */
  def byName(className: String): ItemType[_] = byClassName.getOrElseUpdate(className, {
    val valueClass = Class.forName(className)
    types.find(t => boxed(t.valueClass).isAssignableFrom(valueClass))
  }).orNull

  /**
   * Bytes a value takes as stored data: its own size for numbers and the like, the memory size for
   * storable structures.
   */
  def valueSize(value: Any): Long = value match {
    case null => 0
    case s: StorableStructure => s.memSize
    case _: java.lang.Boolean => 1
    case _: java.lang.Integer => 4
    case b: java.math.BigInteger => b.bitLength / 8 + 3
    case d: java.math.BigDecimal => d.unscaledValue.bitLength / 8 + 7
    case c: java.util.GregorianCalendar => c.getTimeZone.getID.length + 10
    case _ => 8
  }
}
