package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.{ByteArrayOutputStream, File, FileReader, InputStreamReader, PrintStream, StringReader, StringWriter}

import com.garletia.flatfile._1._2._3.lib.schema.FlatFileTest.{orders, parseOrders, writeOrders}
import com.garletia.flatfile._1._2._3.lib.schema.fftypes.StringFormat
import com.garletia.flatfile._1._2._3.lib.schema.{YamlReader, YamlWriter}
import org.junit.Assert._
import org.junit.Test

class ToolsTest {

  private val samplePath = new File(getClass.getResource("/samples/orders.esl").toURI).getPath

  private def sample = new YamlReader().loadYaml(new FileReader(samplePath), List(""))

  private def stdout(action: => Unit): String = {
    val saved = System.out
    val buffer = new ByteArrayOutputStream
    val stream = new PrintStream(buffer, true, "UTF-8")
    System.setOut(stream)
    try Console.withOut(stream)(action) finally System.setOut(saved)
    buffer.toString("UTF-8")
  }

  @Test def yamlWriterOutputReadsBackAsTheSameSchema(): Unit = {
    val out = new StringWriter
    YamlWriter.write(sample, Array.empty[String], out)
    assertEquals(sample, new YamlReader().loadYaml(new StringReader(out.toString), List("")))
  }

  @Test def elementsDefinedInAnImportedSchemaCanBeReferenced(): Unit = {
    val dictionary = File.createTempFile("elements", ".esl")
    java.nio.file.Files.write(dictionary.toPath, ("form: 'X12'\nversion: '005010'\nelements:\n" +
      "- { id: 'NOTE', name: 'Note text', type: 'AN', minLength: 1, maxLength: 80 }\n").getBytes("UTF-8"))
    val schema = new YamlReader().loadYaml(new StringReader(s"form: 'X12'\nversion: '005010'\nimports: [ '${dictionary.getPath}' ]\n" +
      "segments:\n- id: 'NTE'\n  name: 'Note'\n  values:\n  - { idRef: 'NOTE', usage: 'M' }\n"), List(""))
    dictionary.delete()
    assertEquals("Note text", schema.segments("NTE").components.head.name)
  }

  @Test def inlineSchemaWritesDefinitionsInPlace(): Unit = {
    val target = File.createTempFile("inline", ".esl")
    InlineSchema.main(Array(samplePath, target.getPath))
    val inlined = new YamlReader().loadYaml(new FileReader(target), List(""))
    target.delete()
    assertTrue(inlined.segments.isEmpty && inlined.composites.isEmpty)
    assertEquals(List("HDR", "LIN", "TRL"), inlined.structures("ORDERS").segments.map(_.ident))
    val parsed = parseOrders(sample)
    assertEquals(parsed, parseOrders(inlined))
    assertEquals(orders, writeOrders(inlined, parsed))
  }

  @Test def schemaAndSegmentsToCodePrintDefinitions(): Unit = {
    val structure = stdout(SchemaToCode.main(Array(samplePath)))
    assertTrue(structure.contains("val segHDR = Segment(\"HDR\", \"Order header\""))
    assertTrue(structure.contains("val structORDERS = Structure(\"ORDERS\""))
    assertTrue(structure.contains("GroupComponent(\"ORDER\", MandatoryUsage, 0"))
    val segments = stdout(SegmentsToCode.main(Array(samplePath, "TRL")))
    assertTrue(segments.contains("val elemRECTYPE = Element(\"RECTYPE\", \"Record type\", YamlReader.formats(\"String\").readFormat(2"))
    assertTrue(segments.contains("val segTRL = "))
    assertFalse(segments.contains("segHDR"))
  }

  @Test def demoMainsPrint(): Unit = {
    assertEquals("{ \n  a: 123,\n  b: \"abc\",\n  e: [\n    { c: 456, d: \"def\"}\n  ]\n}\n", stdout(JsonWriter.main(Array())))
    assertEquals("Right(99999AAA)\nRight(XXBBBBB9)\nLeft(Invalid character '*' in picture XX*)\n",
      stdout(StringFormat.main(Array())))
  }
}
