package com.garletia.ltmdata._1._2._3.lib

import java.io.File

/**
 * What storable structures share: the memory a sequence may take before it moves to a file (none:
 * no limit), and the directory of those files.
 */
class StorageContext(val maximumMemory: Option[Long], directory: File = new File(System.getProperty("java.io.tmpdir"))) {

  def newValueSeq(): StorableValueSeq = new StorableValueSeq()(this)

  /** A new file for a sequence, deleted when the program ends. */
  def newFile(): File = {
    val file = File.createTempFile("ltmdata", ".seq", directory)
    file.deleteOnExit()
    file
  }
}
