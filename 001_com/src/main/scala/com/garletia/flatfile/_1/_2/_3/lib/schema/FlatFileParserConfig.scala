/*
 * Bundles the flags and missChar value that flat-file parsers are built with.
 */
package com.garletia.flatfile._1._2._3.lib.schema

case class FlatFileParserConfig(enforceRequires: Boolean, terminated: Boolean, longOk: Boolean, shortOk: Boolean, missChar: Int)
