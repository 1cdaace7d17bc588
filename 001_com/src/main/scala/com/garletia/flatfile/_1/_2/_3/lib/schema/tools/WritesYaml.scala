package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.Writer

/**
  * Provides some utility functions that should make writing valid yaml easier
  */
trait WritesYaml {

  /**
    * Text written once per indentation level.
    */
  val indentText: String = "  "

  /**
    * Formats a key/value pair to be written to yaml file directly
    */
  def keyValuePair(key: String, value: String): String = {
    s"${key}: ${value}"
  }

  /**
    * Formats a key/value pair to be written to yaml file directly
    */
  def keyValuePair(key: String, value: Int): String = {
    s"${key}: ${value}"
  }

  /**
    * Formats a key/value pair to be written to yaml file directly
    * This version quotes the string value for you, doubling any embedded single quotes
    */
  def keyValueQuote(key: String, value: String): String = {
    // Embedded single quotes are doubled, as YAML single-quoted scalars require, so "it's" becomes
    // 'it''s'.
    val builder = new StringBuilder
    builder ++= key ++= ": '"
    value.toList foreach { chr =>
      if (chr == '\'') builder ++= "''"
      else builder += chr
    }
    builder += '\''
    builder.toString
  }

  /**
    * Given writer to write to, write indented text to it & finish with line feed
    */
  def writeIndented(text: String, indent: Int, writer: Writer): Writer = {

    // Repeats indentText once per level, so indent 2 gives four spaces.
    def writeIndent(indent: Int, writer: Writer): Writer =
      writer.append(indentText * indent)

    writeIndent(indent, writer)
    writer.append(text)
    writer.append("\n")
  }

  /**
    * Count text for yaml output, with 0 written as the quoted value '>1'.
    */
  def countText(count: Int): String = {
    // The quotes keep YAML from reading the leading '>' as a folded block scalar.
    if (count == 0) "'>1'"
    else count.toString
  }

}
