/*
 * Stores a spire Number as one 64-bit long via toLong and rebuilds a Number from that long.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io._
import spire.math.Number

case object NumberLongType extends ItemType(classOf[Number]) {
  def write(v: Any, os: DataOutput) =
    os.writeLong(v.asInstanceOf[Number].toLong)

  def read(is: DataInput, ctx: StorageContext) =
    Number(is.readLong)
}
