/*
 * Keeps an appendable sequence whose items live in a swappable storage mode, exposed both as a
 * Java list and through Scala sequence methods. Items start in a memory buffer. When the storage
 * context sets a memory limit, each append adds the item's estimated size, and once the estimate
 * reaches the limit the buffered items are handed to the subclass's switchToFile. Writing emits
 * the count, a flag for memory or file, then either each item or the file path. Creating an
 * iterator first calls switchToInput, which closes any open output stream and opens the file for
 * reading.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io._
import java.util

import scala.collection.AbstractIterator
import scala.collection.mutable

abstract class StorableSeq[A](implicit ctx: StorageContext) extends util.AbstractList[A] with StorableStructure {
  var storageHandler: StorageMode = new MemoryStorage

  abstract class StorageMode extends mutable.Seq[A] {
    def memSize(): Long

    def add(item: A)

    def get(idx: Int): A

    def write(os: DataOutput)

    def finishOutput()

    def initInput()

    def update(index: Int, item: A) {
      // Only appending is allowed: an index equal to the current size adds the item, and any other
      // index throws.
      if(index == size) storageHandler.add(item) else throw new UnsupportedOperationException("Implement only supports appending, not modifying")
    }

    def +=(item: A) { add(item) }

    def apply(idx: Int) = get(idx)

    override def length = size

    def iterator = new StorableSequenceIterator
  }

  class StorableSequenceIterator extends AbstractIterator[A] with util.Iterator[A] {
    override def size = storageHandler.size

    var index = 0

    def hasNext: Boolean = index < size

    def next(): A = {
      val ind = index
      index += 1
      storageHandler(ind)
    }

    override def remove() = throw new UnsupportedOperationException("Sequence is not modifiable")

    // Runs when the iterator is built, so getting an iterator ends output before any item is read.
    switchToInput()
  }

  class MemoryStorage extends StorageMode {
    var buffer = new mutable.ArrayBuffer[A]
    /**
     * The estimate starts at a fixed 64. For example, with a limit of 100 and items counted at 20
     * each, the second append brings it to 104 and triggers the switch.
     */
    var totalSize: Long = StorableSeq.baseMemoryUse

    override def size: Int = buffer.size

    override def memSize() = {
      totalSize
    }

    override def add(item: A) {
      buffer += item
      ctx.maximumMemory match {
        case Some(l) =>
          totalSize += (item match {
            // Nested storable structures report their own estimate instead of a per-value size.
            case s: StorableStructure => s.memSize
            case _ => ItemType.valueSize(item)
          })
          if(totalSize >= l) switchToFile(buffer)
        case None =>
      }
    }

    override def get(idx: Int): A = buffer(idx)

    override def write(os: DataOutput) {
      os.writeInt(length)
      os.writeBoolean(true) // true = memory
      buffer foreach { item =>
        writeItem(item, os)
      }
    }

    override def finishOutput() {
      // nothing to do
    }

    override def initInput() {
      // nothing to do
    }

  }

  abstract class BaseFileStorage(file: File, count: Int) extends StorageMode {
    var storedCount = count

    var outStream: DataOutputStream = null
    var inStream: RandomAccessFile = null

    override def size = storedCount

    /**
     * File-backed items count as using no memory.
     */
    override def memSize() = 0

    override def write(os: DataOutput) {
      os.writeInt(length)
      os.writeBoolean(false) // false -> file
      os.writeUTF(file.getAbsolutePath)
    }

    override def finishOutput() {
      if(outStream != null) {
        outStream.close()
        outStream = null
      }
    }

    override def initInput() {
      if(inStream == null) inStream = new RandomAccessFile(file, "r")
    }
  }

  def switchToFile(items: Seq[A]): Unit

  def writeItem(item: A, os: DataOutput): Unit

  def memSize() = storageHandler.memSize()

  def size = storageHandler.size

  override def add(item: A) = {
    storageHandler.add(item)
    true
  }

  def +=(item: A) { storageHandler.add(item) }

  def apply(idx: Int) = storageHandler.get(idx)

  override def get(idx: Int) = storageHandler.get(idx)

  override def iterator = storageHandler.iterator

  override def equals(other: Any) = {
    other match {
      // Two sequences are equal when their current storage handlers compare equal.
      case that: StorableSeq[A] => storageHandler == that.storageHandler
      case _ => false
    }
  }

  def length = storageHandler.size

  def write(os: DataOutput) { storageHandler.write(os) }

  def switchToInput() {
    storageHandler.finishOutput()
    storageHandler.initInput()
  }

}

object StorableSeq {
  val baseMemoryUse: Long = 64
}
