/*
 * Prints generated code for chosen segments: the first argument names a UTF-8 YAML schema file,
 * each later argument a segment identifier looked up in schema.segments, all passed together to
 * one SchemaDump call.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.{ File, FileInputStream, InputStreamReader, PrintWriter }

import com.garletia.flatfile._1._2._3.lib.schema.YamlReader

object SegmentsToCode {
  def main(args: Array[String]) {
    val yamlin = new InputStreamReader(new FileInputStream(new File(args(0))), "UTF-8")
    val reader = new YamlReader
    val schema = reader.loadYaml(yamlin, (List("")))
    val writer = new PrintWriter(System.out)
    val dumper = new SchemaDump(schema, writer)
    dumper.toCode(args.toList.tail.map { ident => schema.segments(ident) }, schema.composites)
    writer.flush
    writer.close
  }
}
