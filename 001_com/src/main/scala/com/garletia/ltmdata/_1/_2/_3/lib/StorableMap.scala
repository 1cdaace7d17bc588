/*
 * Holds string-keyed values in a hash map that keeps a running size estimate, and exposes them
 * both as a java.util.Map and through Scala-style get, += and -=. Writing emits the entry count,
 * then for each entry the key's number from the MapDescriptor, an item-type byte and the value
 * encoded by that type. Reading reverses this and stores values through put, so the estimate stays
 * current. The reader must use the same descriptor, because keys are never written as strings.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io._
import scala.collection.JavaConverters._
import scala.collection.mutable

object StorableMap {
  /**
   * Every map's memorySize starts here before any values are counted.
   */
  val baseMemoryUse = 64L;
}

class StorableMap(val descriptor: MapDescriptor) extends java.util.AbstractMap[String, Any] with StorableStructure {
  val baseMap = new SizeTrackingMap

  def memSize: Long = baseMap.memorySize;

  def get(key: String): Option[Any] = baseMap.get(key)

  def iterator: Iterator[(String,Any)] = baseMap.iterator

  def +=(kv: (String,Any)): baseMap.type = baseMap += kv

  def -=(key: String): baseMap.type = baseMap -= key

  /**
   * Converts the Scala Option to the java.util.Map convention: the previous value, or null when
   * the key was new.
   */
  override def put(key: String, value: Any) = baseMap.put(key, value) match {
    case Some(v) => v;
    case None => null
  }

  /**
   * Only entries are compared, so maps with different descriptors but equal contents are equal.
   */
  override def equals(other: Any): Boolean = other match {
    case that: StorableMap => baseMap.equals(that.baseMap);
    case _ => false
  }

  def remove(key: String): Any = baseMap.remove(key) match {
    case Some(v) => v;
    case None => null
  }

  def entrySet: java.util.Set[java.util.Map.Entry[String,Any]] =
    // Builds a fresh snapshot on every call, and AbstractMap's size, which write uses, counts
    // through it.
    baseMap.map((kv: (String,Any)) => new java.util.AbstractMap.SimpleEntry(kv._1, kv._2): java.util.Map.Entry[String,Any]).toSet.asJava;
      
  def write(os: DataOutput) = {
    val writeIndex: Int => Unit =
      // Up to 256 keys fit one unsigned byte (0..255), which read masks with 0xff; larger
      // descriptors use two bytes.
      if (descriptor.keys.size <= 256) (n:Int) => os.writeByte(n)
      else (n:Int) => os.writeShort(n)
    os.writeShort(size)
    baseMap.foreach {
      case (k:String, v) =>
        val index = descriptor.keyNums.getOrElse(k, -1) match {
          case -1 =>
            throw new IllegalStateException("Key "+k+" not included in map descriptor");
          case n => n
        }
        writeIndex(index)

        val cname = v.getClass.getName
        val itemType = ItemType.byName(cname)
        if (itemType == null) {
          throw new IllegalStateException("Unsupported value type " + cname +
            " in map (with key " + k + ")");
        }
        os.writeByte(itemType.index)
        itemType.write(v, os);
    }
  }

  def read(is: DataInput, ctx: StorageContext) = {
    val readIndex: () => Int =
      if (descriptor.keys.size <= 256) () => is.readByte() & 0xff
      else () => is.readShort() & 0xffff;
    val size = is.readShort()
    for (i <- 0 to size-1) {
      val index = readIndex()
      val typ = ItemType.types(is.readByte())
      put(descriptor.keys(index), typ.read(is, ctx))
    }
  }

  //
  // Helper classes
  //

  class SizeTrackingMap extends mutable.HashMap[String,Any] {
    override def put(key: String, value: Any): Option[Any] = {
      val e = findOrAddEntry(key, value)
      // findOrAddEntry returns null after inserting, so only the new value's size is added; a
      // replacement adds new minus old, e.g. 24 replacing 16 adds 8.
      memorySize += ItemType.valueSize(value) - (e match {
        case null => 0L
        case n => ItemType.valueSize(n.value)
      })
      e match {
        case null => None
        case n =>
          val v = n.value
          n.value = value
          Some(v)
      }
    }

    override def remove(key: String): Option[Any] = {
      removeEntry(key) match {
        case null => None
        case e =>
          memorySize -= ItemType.valueSize(e.value)
          Some(e.value)
      }
    }

    override def +=(kv: (String, Any)): this.type = {
      val e = findOrAddEntry(kv._1, kv._2)
      e match {
        case null =>
          memorySize += ItemType.valueSize(kv._2)
        case n =>
          memorySize += ItemType.valueSize(kv._2) - ItemType.valueSize(n.value)
          n.value = kv._2
      }
      this
    }

    var memorySize: Long = StorableMap.baseMemoryUse
  }
}
