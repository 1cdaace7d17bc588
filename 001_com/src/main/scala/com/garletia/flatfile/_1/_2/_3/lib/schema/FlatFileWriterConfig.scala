/*
 * Writer settings: the enforceRequires flag, the output charset, the segTerm string and missChar.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import java.nio.charset.Charset

case class FlatFileWriterConfig(enforceRequires: Boolean, charSet: Charset, segTerm: String, missChar: Char)
