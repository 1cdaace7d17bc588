/*
 * Serializes BigDecimal values to a DataOutput and rebuilds them from a DataInput, reading the int
 * scale, short length and bytes in the same order that write emits them.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.DataInput
import java.io.DataOutput
import java.math.BigDecimal
import java.math.BigInteger

case object BigDecimalType extends ItemType[BigDecimal](classOf[BigDecimal]) {

  /** Written as scale, byte length and the unscaled value's bytes. */
  def write(v: Any, os: DataOutput) = {
    val d = v.asInstanceOf[BigDecimal]
    val byts = d.unscaledValue().toByteArray()
    // More than 32767 bytes cannot fit the short length field.
    if (byts.length > Short.MaxValue)
      throw new IllegalStateException("Maximum length exceeded for value")
    os.writeInt(d.scale())
    os.writeShort(byts.length)
    os.write(byts, 0, byts.length)
  }

  def read(is: DataInput, ctx: StorageContext): BigDecimal = {
    val scale = is.readInt()
    val length = is.readShort()
    val bytes = Array.fill[Byte](length) { 0 }
    is.readFully(bytes)
    new BigDecimal(new BigInteger(bytes), scale)
  }

}
