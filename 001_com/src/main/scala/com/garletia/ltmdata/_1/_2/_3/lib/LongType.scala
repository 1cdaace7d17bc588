/*
 * Writes each long as eight big-endian bytes through DataOutput and reads them back; read does not
 * consult the storage context.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.{DataInput, DataOutput}

/**
 * Encoding for Java long (64-bits) values
 */
case object LongType extends ItemType(classOf[Long]){
  override def write(v: Any, os: DataOutput): Unit = {
    os.writeLong(v.asInstanceOf[Long])
  }

  override def read(is: DataInput, ctx:StorageContext) : Long = {
    is.readLong()
  }
}
