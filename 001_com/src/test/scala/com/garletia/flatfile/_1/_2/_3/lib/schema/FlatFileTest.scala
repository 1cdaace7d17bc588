package com.garletia.flatfile._1._2._3.lib.schema

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.{LexicalException, WriteException}
import org.junit.Assert._
import org.junit.Test
import org.threeten.bp.LocalTime

object FlatFileTest {

  /** Two orders in the records of the sample schema. */
  val orders: String = List(
    "HD" + "A1000001" + "ACME CORP   " + "0930" + "Y" + "Main Street 12  " + "Springfiel",
    "LN" + "WID001" + "00012" + "   1995",
    "LN" + "GAD002" + "00003" + "   -150",
    "TR" + "0002" + "    1,845",
    "HD" + "A1000002" + "BETA LTD    " + "1415" + "N" + " " * 26,
    "LN" + "BOLT01" + "01000" + "       ",
    "TR" + "0001" + "         ").map(_ + "\n").mkString

  def input(text: String) = new ByteArrayInputStream(text.getBytes(ISO_8859_1))

  def config(terminated: Boolean) = FlatFileParserConfig(true, terminated, false, false, ' ')

  def writerConfig(term: String) = FlatFileWriterConfig(true, ISO_8859_1, term, ' ')

  def text(out: ByteArrayOutputStream) = new String(out.toByteArray, ISO_8859_1)

  /** The orders parsed with the schema's ORDERS structure. */
  def parseOrders(schema: EdiSchema): util.Map[String, Any] =
    new FlatFileStructureParser(input(orders), ISO_8859_1, schema.structures("ORDERS"), config(true)).parse().get

  /** The map written with the schema's ORDERS structure. */
  def writeOrders(schema: EdiSchema, map: util.Map[String, Any]): String = {
    val out = new ByteArrayOutputStream
    new FlatFileStructureWriter(out, schema.structures("ORDERS"), writerConfig("\n")).write(map).get
    text(out)
  }
}

class FlatFileTest {

  import FlatFileTest._

  private val schema = YamlReader.loadResource("/samples/orders.esl")

  private val lines = "LN" + "WID001" + "00012" + "   1995" + "LN" + "GAD002" + "00003" + "   -150"

  @Test def structureParsesIntoLoopsAndWritesBack(): Unit = {
    val map = parseOrders(schema)
    assertEquals("ORDERS", map.get(SchemaJavaValues.structureId))
    val loops = map.get(SchemaJavaValues.dataKey).asInstanceOf[util.Map[String, Any]].get("ORDER").asInstanceOf[util.List[util.Map[String, Any]]]
    assertEquals(2, loops.size)
    val header = loops.get(0).get("0100 HDR").asInstanceOf[util.Map[String, Any]]
    assertEquals("A1000001", header.get("HDR02"))
    assertEquals(LocalTime.of(9, 30), header.get("HDR04"))
    assertEquals(true, header.get("HDR05"))
    assertEquals("Main Street 12", header.get("ADDRESS01"))
    val items = loops.get(0).get("0200 LIN").asInstanceOf[util.List[util.Map[String, Any]]]
    assertEquals(-150, items.get(1).get("LIN04"))
    assertFalse(loops.get(1).get("0100 HDR").asInstanceOf[util.Map[String, Any]].containsKey("ADDRESS01"))
    assertEquals(1, loops.get(1).get("0300 TRL").asInstanceOf[util.Map[String, Any]].get("TRL02"))
    assertEquals(1845L, loops.get(0).get("0300 TRL").asInstanceOf[util.Map[String, Any]].get("TRL03"))
    assertEquals(orders, writeOrders(schema, map))
  }

  @Test def segmentParsesTerminatedAndBackToBackRecords(): Unit = {
    val segment = schema.segments("LIN")
    val delimited = lines.grouped(20).map(_ + "\r\n").mkString
    val fromLines = new FlatFileSegmentParser(input(delimited), ISO_8859_1, segment, config(true)).parse().get
    val fixed = new FlatFileSegmentParser(input(lines), ISO_8859_1, segment, config(false)).parse().get
    assertEquals(fromLines, fixed)
    assertEquals(12, fixed.get(SchemaJavaValues.dataKey).asInstanceOf[util.List[util.Map[String, Any]]].get(0).get("LIN03"))

    val out = new ByteArrayOutputStream
    new FlatFileSegmentWriter(out, segment, writerConfig("")).write(fixed).get
    assertEquals(lines, text(out))
  }

  @Test def unorderedParserGroupsBySegmentAndSkipsUnknown(): Unit = {
    val mixed = "TR0002    1,845\nXX unknown record\n" + orders
    val data = new FlatFileUnorderedParser(input(mixed), ISO_8859_1, schema, config(true)).parse().get
      .get(SchemaJavaValues.dataKey).asInstanceOf[util.Map[String, util.List[_]]]
    assertEquals(2, data.get("HDR").size)
    assertEquals(3, data.get("LIN").size)
    assertEquals(3, data.get("TRL").size)
  }

  @Test def badRecordsFailTheParseAndMissingValuesTheWrite(): Unit = {
    val segment = schema.segments("LIN")
    def parse(text: String) = new FlatFileSegmentParser(input(text), ISO_8859_1, segment, config(true)).parse()
    assertTrue(parse("LNWID001" + "     " + "   1995\n").failed.get.isInstanceOf[LexicalException])
    assertTrue(parse(lines.take(20) + "extra\n").failed.get.isInstanceOf[LexicalException])
    assertTrue(parse(lines.take(15) + "\n").failed.get.isInstanceOf[LexicalException])
    assertTrue(new FlatFileStructureParser(input("TR0001\n"), ISO_8859_1, schema.structures("ORDERS"), config(true))
      .parse().failed.get.isInstanceOf[LexicalException])

    val data = new util.HashMap[String, Any]()
    val list = new util.ArrayList[util.Map[String, Any]]()
    list.add(new util.HashMap[String, Any]())
    data.put(SchemaJavaValues.dataKey, list)
    val written = new FlatFileSegmentWriter(new ByteArrayOutputStream, segment, writerConfig("\n")).write(data)
    assertTrue(written.failed.get.isInstanceOf[WriteException])
  }
}
