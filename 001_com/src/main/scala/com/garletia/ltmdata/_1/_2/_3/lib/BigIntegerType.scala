/*
 * Serializes BigInteger values as a short byte count followed by their two's-complement bytes, and
 * read reverses this in the same order.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.DataInput
import java.io.DataOutput
import java.math.BigInteger

case object BigIntegerType extends ItemType[BigInteger](classOf[BigInteger]) {

  def write(v: Any, os: DataOutput) = {
    val b = v.asInstanceOf[BigInteger]
    val byts = b.toByteArray()
    // Lengths above 32767 cannot be stored in the short prefix.
    if (byts.length > Short.MaxValue)
      throw new IllegalStateException("Maximum length exceeded for value")
    os.writeShort(byts.length)
    os.write(byts, 0, byts.length)
  }

  def read(is: DataInput, ctx: StorageContext): BigInteger = {
    val length = is.readShort()
    val bytes = Array.fill[Byte](length) { 0 }
    is.readFully(bytes)
    new BigInteger(bytes)
  }

}
