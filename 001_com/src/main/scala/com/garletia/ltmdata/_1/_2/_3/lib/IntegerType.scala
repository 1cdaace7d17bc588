/*
 * Stores Integer values as four-byte big-endian ints via DataOutput.writeInt and
 * DataInput.readInt.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.DataInput
import java.io.DataOutput

case object IntegerType extends ItemType[Integer](classOf[Integer]) {

  def write(v: Any, os: DataOutput) = os.writeInt(v.asInstanceOf[Integer])

  def read(is: DataInput, ctx: StorageContext): Integer = is.readInt()

}
