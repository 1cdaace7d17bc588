/*
 * Stores java.lang.Boolean values as the single byte DataOutput.writeBoolean emits and reads them
 * back with readBoolean.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.DataInput
import java.io.DataOutput

case object BooleanType extends ItemType[java.lang.Boolean](classOf[java.lang.Boolean]) {

  def write(v: Any, os: DataOutput) = os.writeBoolean(v.asInstanceOf[java.lang.Boolean])

  def read(is: DataInput, ctx: StorageContext): java.lang.Boolean = is.readBoolean()

}
