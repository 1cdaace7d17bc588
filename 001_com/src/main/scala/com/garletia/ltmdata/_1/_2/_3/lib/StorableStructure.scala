package com.garletia.ltmdata._1._2._3.lib

import java.io.DataOutput

/**
 * A structure that counts the memory it holds and can write itself.
 */
trait StorableStructure {
  def memSize: Long

  def write(os: DataOutput): Unit
}
