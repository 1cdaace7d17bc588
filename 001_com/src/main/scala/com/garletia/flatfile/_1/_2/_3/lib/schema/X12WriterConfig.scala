package com.garletia.flatfile._1._2._3.lib.schema

import java.nio.charset.Charset

import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants.CharacterRestriction

/**
 * X12 writer settings: the four delimiters in order (data, component, repetition, segment
 * terminator), text written after each segment, and the substitution character for characters
 * outside the restriction (-1 for none).
 */
case class X12WriterConfig(enforceRequires: Boolean, stringChars: CharacterRestriction, subChar: Int, charSet: Charset,
  delims: String, lineEnd: String)
