package com.garletia.ltmdata._1._2._3.lib

import java.io.{BufferedOutputStream, DataInput, DataOutput, DataOutputStream, File, FileOutputStream}

import scala.collection.mutable.ArrayBuffer

/**
 * A sequence of typed values, each stored after its type's index. Past the context's memory limit
 * the values move to a file, read back by position.
 */
class StorableValueSeq(implicit ctx: StorageContext) extends StorableSeq[Any] {

  def writeItem(item: Any, os: DataOutput): Unit = {
    val itemType = ItemType.byName(item.getClass.getName)
    if (itemType == null) throw new IllegalStateException("Unsupported value type " + item.getClass.getName)
    os.writeByte(itemType.index)
    itemType.write(item, os)
  }

  private def readItem(is: DataInput): Any = ItemType.types(is.readByte()).read(is, ctx)

  def switchToFile(items: Seq[Any]): Unit = {
    val storage = new FileStorage(ctx.newFile(), 0)
    items.foreach(storage.add)
    storageHandler = storage
  }

  /** Reads a sequence written by write: its values, or the file that holds them. */
  def read(is: DataInput): Unit = {
    val count = is.readInt()
    if (is.readBoolean()) (0 until count).foreach(_ => add(readItem(is)))
    else storageHandler = new FileStorage(new File(is.readUTF()), count)
  }

  class FileStorage(file: File, count: Int) extends BaseFileStorage(file, count) {
    private val offsets = ArrayBuffer[Long]()
    private var base = 0L

    def add(item: Any): Unit = {
      if (offsets.size < storedCount) get(storedCount - 1)
      if (outStream == null) {
        base = file.length
        outStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)))
      }
      offsets += base + outStream.size
      writeItem(item, outStream)
      storedCount += 1
    }

    def get(idx: Int): Any = {
      if (outStream != null) outStream.flush()
      initInput()
      while (offsets.size <= idx) {
        if (offsets.isEmpty) offsets += 0L
        else {
          inStream.seek(offsets.last)
          readItem(inStream)
          offsets += inStream.getFilePointer
        }
      }
      inStream.seek(offsets(idx))
      readItem(inStream)
    }

    override def write(os: DataOutput): Unit = {
      finishOutput()
      super.write(os)
    }
  }
}
