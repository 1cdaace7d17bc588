package com.garletia.flatfile._1._2._3.lib.schema

import java.util

/**
 * Helpers for the Java maps and lists that parsed data is held in.
 */
trait SchemaJavaDefs {

  def getRequiredValue(key: String, map: util.Map[String, Any]): Any = map.get(key) match {
    case null => throw new IllegalArgumentException(s"Missing required value '$key'")
    case value => value
  }

  def getRequiredValueMap(key: String, map: util.Map[String, Any]): util.Map[String, Any] =
    getRequiredValue(key, map) match {
      case m: util.Map[_, _] => m.asInstanceOf[util.Map[String, Any]]
      case _ => throw new IllegalArgumentException(s"Value '$key' must be a map")
    }

  def getRequiredMapList(key: String, map: util.Map[String, Any]): util.List[util.Map[String, Any]] =
    getRequiredValue(key, map) match {
      case l: util.List[_] => l.asInstanceOf[util.List[util.Map[String, Any]]]
      case _ => throw new IllegalArgumentException(s"Value '$key' must be a list of maps")
    }

  def foreachMapInList(list: util.List[util.Map[String, Any]], f: util.Map[String, Any] => Unit): Unit = {
    val iter = list.iterator
    while (iter.hasNext) f(iter.next)
  }

  /** The value under the key, after putting the default there when there is none. */
  def getOrSet[T](key: String, dflt: => T, map: util.Map[String, Any]): T = map.get(key) match {
    case null =>
      val value = dflt
      map.put(key, value)
      value
    case value => value.asInstanceOf[T]
  }
}
