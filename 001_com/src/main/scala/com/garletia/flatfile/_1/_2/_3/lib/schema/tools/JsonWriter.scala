/*
 * Renders a java.util.Map tree as indented, JSON-like text. write keeps one StringBuilder and a
 * depth counter shared by three nested helpers: writeMap sorts the keys and picks a one-line or
 * multi-line layout, keyValuePair formats each entry by its value's type, and writeList puts each
 * map of a list on its own line. The companion object builds a small sample map and prints the
 * result.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.util.{ ArrayList, HashMap, List, Map }

import scala.collection.JavaConverters._

class JsonWriter extends Maps {

  def write(map: Map[String, AnyRef]): String = {
    val indentText = "  "
    val builder = new StringBuilder
    // Nesting level for indentation: each multi-line writeMap and each writeList raises it on
    // entry and lowers it before returning, so newline always indents to the current level.
    var depth: Int = 0

    def keyValuePair(key: String, map: Map[String, AnyRef]): StringBuilder = {
      builder ++= key.replace(' ', '_') ++= ": "
      map.get(key) match {
        case s: String =>
          builder ++= "\""
          // Only double quotes are escaped; every other character is copied as it is.
          s.toList.foreach { chr =>
            if (chr == '"') builder ++= "\\\""
            else builder += chr
          }
          builder ++= "\""
        case m: Map[String, AnyRef] @unchecked =>
          writeMap(m)
          builder
        case l: List[Map[String, AnyRef]] @unchecked =>
          writeList(l)
          builder
        case other =>
          builder ++= other.toString
          
      }
    }

    def newline() = builder ++= "\n" ++= (indentText * depth)

    def writeMap(map: Map[String, AnyRef]) {
      val keys = map.keySet.asScala.toList.sorted
      // maps holding only scalar values are written on a single line
      val simple = keys.forall { key =>
        map.get(key) match {
          case _: Map[_, _] | _: List[_] =>
            false
          case _ => true
        }
      }
      builder ++= "{ "
      if (simple) {
        // An empty map writes nothing between the braces.
        keys.headOption.foreach(keyValuePair(_, map))
        keys.drop(1).foreach { key =>
          builder ++= ", "
          keyValuePair(key, map)
        }
        builder ++= "}"
      } else {
        // keys cannot be empty here, because a map that is not simple holds at least one map or
        // list value, so keys.head is defined.
        depth += 1
        newline()
        keyValuePair(keys.head, map)
        keys.tail.foreach { key =>
          builder ++= ","
          newline()
          map.get(key) match {
            case m: List[Map[String, AnyRef]] =>
              builder ++= key ++= ": "
              writeList(m)
            case _ =>
              keyValuePair(key, map)
          }
        }
        depth -= 1
        newline()
        builder ++= "}"
      }
    }

    def writeList(list: List[Map[String, AnyRef]]) {
      builder ++= "["
      depth += 1
      list.asScala.foreach { map =>
        newline()
        writeMap(map)
      }
      depth -= 1
      newline()
      builder ++= "]"
    }

    writeMap(map)

    builder.toString
  }
}

/**
 * Sample output: a, b and e go on separate lines because e holds a list, and the child map, being
 * all scalars, prints as { c: 456, d: "def"} one level deeper inside the brackets.
 */
object JsonWriter extends App with Maps {
  val testmap = new HashMap[String, AnyRef]
  testmap.put("a", 123: java.lang.Integer)
  testmap.put("b", "abc")
  val maplist = new ArrayList[Map[String, AnyRef]]
  val childmap = new HashMap[String, AnyRef]
  childmap.put("c", 456: java.lang.Integer)
  childmap.put("d", "def")
  maplist.add(childmap)
  testmap.put("e", maplist)
  println(new JsonWriter().write(testmap))
}
