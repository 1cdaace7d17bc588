/*
 * Moves StorableValueSeq values to and from binary streams, with each sequence encoding and
 * decoding its own contents.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.{DataOutput, DataInput}

case object ValueSeqType extends ItemType(classOf[StorableValueSeq]) {

  def write(v: Any, os: DataOutput) = {
    val seq = v.asInstanceOf[StorableValueSeq]
    seq.write(os)
  }

  def read(is: DataInput, ctx: StorageContext): StorableValueSeq = {
    // The context supplies a new sequence, which read then fills in place before it is returned.
    val seq = ctx.newValueSeq().asInstanceOf[StorableValueSeq]
    seq.read(is)
    seq
  }
}
