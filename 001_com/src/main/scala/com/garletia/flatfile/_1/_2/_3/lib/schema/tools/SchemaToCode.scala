/*
 * Reads a UTF-8 YAML schema from the file named by the first argument and writes generated code
 * for each of its structures to standard output through one SchemaDump, then flushes and closes
 * the writer.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.{ File, FileInputStream, InputStreamReader, PrintWriter }

import com.garletia.flatfile._1._2._3.lib.schema.YamlReader

object SchemaToCode {
  def main(args: Array[String]) {
    val yamlin = new InputStreamReader(new FileInputStream(new File(args(0))), "UTF-8")
    val reader = new YamlReader
    val schema = reader.loadYaml(yamlin, (List("")))
    val writer = new PrintWriter(System.out)
    val dumper = new SchemaDump(schema, writer)
    schema.structures.values.foreach { transact =>
      dumper.toCode(transact, schema.composites)
    }
    writer.flush
    writer.close
  }
}
