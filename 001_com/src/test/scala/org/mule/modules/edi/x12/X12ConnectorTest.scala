package org.mule.modules.edi.x12

import java.math.BigDecimal
import java.nio.file.Files
import java.util

import _root_.org.mule.api.MuleContext
import com.garletia.api.b2b.Direction
import com.garletia.api.b2b.config.ConfigType
import com.garletia.api.b2b.memory.InMemoryB2BProvider
import com.garletia.flatfile._1._2._3.lib.schema.{SchemaJavaValues, X12Error, X12SchemaDefs}
import _root_.org.junit.Assert._
import _root_.org.junit.{After, Test}
import X12Host._
import _root_.org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception.X12InvalidParameterException
import _root_.org.threeten.bp.LocalDate

import scala.collection.JavaConverters._

class X12ConnectorTest {

  private val workDir = Files.createTempDirectory("x12test").toFile
  private var context: MuleContext = startContext(workDir)

  @After def stop(): Unit = context.dispose()

  private type JMap = util.Map[String, Object]

  private def sets(result: JMap, setId: String, version: String = "v005010"): List[JMap] =
    Option(result.get(X12SchemaDefs.transactionsMap).asInstanceOf[util.Map[String, util.Map[String, util.List[JMap]]]].get(version))
      .map(_.get(setId).asScala.toList).getOrElse(Nil)

  /** The sets read back hold the heading, detail and summary written. */
  private def assertSameSets(written: JMap, result: JMap, setId: String, version: String = "v005010"): Unit = {
    val expected = sets(written, setId, version)
    val actual = sets(result, setId, version)
    assertEquals(expected.size, actual.size)
    for ((e, a) <- expected.zip(actual); key <- List("Heading", "Detail", "Summary")) assertEquals(e.get(key), a.get(key))
  }

  private def errors(result: JMap): List[X12Error] = result.get(SchemaJavaValues.errorsKey).asInstanceOf[util.List[X12Error]].asScala.toList

  private def ack(result: JMap): JMap = result.get(X12SchemaDefs.functionalAcksGenerated).asInstanceOf[util.List[JMap]].get(0)

  private def heading(set: JMap, key: String): JMap =
    set.get(SchemaJavaValues.structureHeading).asInstanceOf[JMap].get(key).asInstanceOf[JMap]

  private def envelopeValue(text: String, segment: String, index: Int): String =
    text.split("~\n").find(_.startsWith(segment + "*")).get.split("\\*")(index)

  @Test def writesAnInterchangeAndReadsItBack(): Unit = {
    val written = orders
    val text = new String(write(connector(context, buyer, seller), context, written), "US-ASCII")
    assertEquals(2, text.split("\n").count(_.startsWith("ST*850*")))
    val result = read(connector(context, seller, buyer), context, text.getBytes("US-ASCII"))
    assertEquals(Nil, errors(result))
    assertSameSets(written, result, "850")
    assertEquals("BUYER", sets(result, "850").head.get(SchemaJavaValues.interchangeKey).asInstanceOf[JMap].get(X12SchemaDefs.interSenderInfoKey))
  }

  @Test def writesA4010InterchangeWithoutRepetitionSeparatorAndReadsItBack(): Unit = {
    val x4010: X12EdiModule => Unit = { module =>
      module.setSchemas(util.Arrays.asList("/x12-4010.esl"))
      module.setRepetitionSeparator("U")
    }
    def invoice(number: String) = jmap(
      SchemaJavaValues.structureHeading -> jmap("0200 BIG" -> jmap("BIG01" -> LocalDate.of(2024, 6, 3), "BIG02" -> number),
        "0700 N1" -> jmap("N101" -> "SU", "N102" -> util.Arrays.asList("UNITED SUPPLY"))),
      SchemaJavaValues.structureDetail -> jmap("IT1" -> util.Arrays.asList(jmap("0100 IT1" -> jmap("IT102" -> new BigDecimal(4),
        "IT103" -> "EA", "IT104" -> new BigDecimal("12.5"))))),
      SchemaJavaValues.structureSummary -> jmap("0100 TDS" -> jmap("TDS01" -> new BigDecimal("50.00"))))
    val ack = jmap(SchemaJavaValues.structureHeading -> jmap("0200 BAK" -> jmap("BAK01" -> "00", "BAK02" -> "AC",
      "BAK03" -> "PO-UNIT-9", "BAK04" -> LocalDate.of(2024, 6, 1))),
      SchemaJavaValues.structureDetail -> jmap("PO1" -> util.Arrays.asList(jmap("0100 PO1" -> jmap("PO102" -> new BigDecimal(3), "PO103" -> "EA")))))
    val written = jmap(X12SchemaDefs.transactionsMap -> jmap("v004010" -> jmap(
      "810" -> util.Arrays.asList(invoice("INV-USA-1"), invoice("INV-2")), "855" -> util.Arrays.asList(ack))))
    val text = new String(write(connector(context, buyer, seller, x4010), context, written), "US-ASCII")
    assertEquals(List("U", "00401"), List(envelopeValue(text, "ISA", 11), envelopeValue(text, "ISA", 12)))
    val result = read(connector(context, seller, buyer, x4010), context, text.getBytes("US-ASCII"))
    assertEquals(Nil, errors(result))
    assertSameSets(written, result, "810", "v004010")
    assertSameSets(written, result, "855", "v004010")
  }

  @Test def controlNumbersIncreaseAndSurviveARestart(): Unit = {
    val first = new String(write(connector(context, buyer, seller), context, orders), "US-ASCII")
    val second = new String(write(connector(context, buyer, seller), context, orders), "US-ASCII")
    assertEquals("000000001", envelopeValue(first, "ISA", 13))
    assertEquals("000000002", envelopeValue(second, "ISA", 13))
    assertEquals("0002", envelopeValue(second.substring(second.indexOf("SE*")), "ST", 2))
    context.dispose()
    context = startContext(workDir)
    val third = new String(write(connector(context, buyer, seller), context, orders), "US-ASCII")
    assertEquals("000000003", envelopeValue(third, "ISA", 13))
    val unique = connector(context, buyer, seller, _.setSendUniqueGroupNumbers(true))
    val groups = (1 to 2).map(_ => envelopeValue(new String(write(unique, context, orders), "US-ASCII"), "GS", 6))
    assertEquals(List("1", "2"), groups.toList)
  }

  @Test def duplicateInterchangeAndBadDelimitersAreReported(): Unit = {
    val bytes = write(connector(context, buyer, seller), context, orders)
    val receiver = connector(context, seller, buyer)
    assertEquals(2, sets(read(receiver, context, bytes), "850").size)
    val again = read(receiver, context, bytes)
    assertEquals(Nil, sets(again, "850"))
    assertEquals(List("025"), errors(again).map(_.getErrorCode))

    val stranger = read(connector(context, seller, Party("ZZ", "OTHER", "BUYERAPP")), context, bytes)
    assertEquals(List("006"), errors(stranger).map(_.getErrorCode))

    val duplicated = orders
    duplicated.put(SchemaJavaValues.delimiterCharacters, "*:*~")
    try {
      write(connector(context, buyer, seller), context, duplicated)
      fail("duplicate delimiter")
    } catch {
      case e: IllegalArgumentException => assertTrue(e.getMessage.contains("Duplicate delimiter"))
    }
    try {
      connector(context, buyer, seller, _.setDataSeparator("**"))
      fail("two-character separator")
    } catch {
      case _: X12InvalidParameterException =>
    }
  }

  @Test def aRejectedTransactionSetIsReportedOnce(): Unit = {
    val bytes = write(connector(context, buyer, seller), context, orders)
    val repeated = new String(bytes, "US-ASCII").replace("*0002~", "*0001~").getBytes("US-ASCII")
    val result = read(connector(context, seller, buyer), context, repeated)
    assertEquals(1, sets(result, "850").size)
    assertEquals(1, errors(result).size)
  }

  @Test def acknowledgmentsReportAcceptedAndRejectedSets(): Unit = {
    val bytes = write(connector(context, buyer, seller), context, orders)
    val clean = read(connector(context, seller, buyer), context, bytes)
    val ackHeading = ack(clean).get(SchemaJavaValues.structureHeading).asInstanceOf[JMap]
    assertEquals("997", ack(clean).get(SchemaJavaValues.structureId))
    assertEquals("A", ackHeading.get("0700 AK9").asInstanceOf[JMap].get("AK901"))
    assertEquals(2, ackHeading.get("0700 AK9").asInstanceOf[JMap].get("AK904"))

    val broken = new String(bytes, "US-ASCII").replace("PO1*1*12*EA*19.95", "PO1*1*12**19.95").replace("000000001", "000000002").getBytes("US-ASCII")
    val result = read(connector(context, seller, buyer, _.setGenerate999Acks(true)), context, broken)
    assertEquals(1, sets(result, "850").size)
    val heading999 = ack(result).get(SchemaJavaValues.structureHeading).asInstanceOf[JMap]
    assertEquals("999", ack(result).get(SchemaJavaValues.structureId))
    assertEquals("P", heading999.get("0700 AK9").asInstanceOf[JMap].get("AK901"))
    val rejected = heading999.get("AK2").asInstanceOf[util.List[JMap]].get(0)
    assertEquals("R", rejected.get("0600 IK5").asInstanceOf[JMap].get("IK501"))
    val note = rejected.get("IK3").asInstanceOf[util.List[JMap]].get(0)
    assertEquals("PO1", note.get("0400 IK3").asInstanceOf[JMap].get("IK301"))
    val element = note.get("0500 IK4").asInstanceOf[util.List[JMap]].get(0)
    assertEquals(List(3, "1"), List(element.get("C03001"), element.get("IK403")))
    val ackText = new String(write(connector(context, seller, buyer), context, toWrite("999", ack(result))), "US-ASCII")
    assertTrue(ackText.contains("IK4*3**1~"))
  }

  @Test def b2bModeTakesConfigFromTheProviderAndTracksTransmissions(): Unit = {
    val provider = new InMemoryB2BProvider
    context.getRegistry.registerObject("b2bProvider", provider)
    val parser = parserConfig(uniqueInterchanges = true, uniqueGroupsAndSets = false)
    val writer = Map("characterEncoding" -> "ASCII", "stringCharacterSet" -> "EXTENDED", "versionIdentifierSuffix" -> "",
      "sendUniqueGroupNumbers" -> "false", "sendUniqueTransactionNumbers" -> "false", "dataSeparator" -> "|",
      "componentSeparator" -> ">", "repetitionSeparator" -> "^", "segmentTerminator" -> "~", "lineEnding" -> "LF",
      "implementationConventionReference" -> "", "initialInterchangeNumber" -> "500", "initialGroupNumber" -> "1",
      "initialSetNumber" -> "1", "ackRequested" -> "false", "defaultUsageIndicator" -> "P")
    provider.addConfig(ConfigType.X12, Direction.INBOUND, Map("fromPartyIdentifier" -> "BUYER", "toPartyIdentifier" -> "SELLER").asJava, parser.asJava)
    provider.addConfig(ConfigType.X12, Direction.OUTBOUND, Map("fromPartyIdentifier" -> "BUYER", "toPartyIdentifier" -> "SELLER").asJava, writer.asJava)

    val bytes = write(connector(context, buyer, seller, _.setUseB2BProvider(true)), context, orders)
    val text = new String(bytes, "US-ASCII")
    assertTrue(text.startsWith("ISA|00|"))
    assertEquals("000000500", text.split("\\|")(13))
    val outbound = provider.getTracked.get(0)
    assertEquals(Direction.OUTBOUND, outbound.direction)
    assertArrayEquals(bytes, outbound.transmission.get("content").asInstanceOf[Array[Byte]])

    val receiver = connector(context, seller, buyer, _.setUseB2BProvider(true))
    val inEvent = event(context, bytes)
    val result = receiver.read(new java.io.ByteArrayInputStream(Array[Byte]()), inEvent)
    assertEquals(2, sets(result, "850").size)
    assertEquals(Direction.INBOUND, provider.getTracked.get(1).direction)
    assertSame(provider.getTracked.get(1).session, inEvent.getFlowVariable[AnyRef]("b2bTransmissionSession"))
    val again = receiver.read(new java.io.ByteArrayInputStream(Array[Byte]()), event(context, bytes))
    assertEquals(List("025"), errors(again).map(_.getErrorCode))
  }

  @Test def b2bModeKeepsControlNumbersOfTwoPartnersApart(): Unit = {
    val provider = new InMemoryB2BProvider
    context.getRegistry.registerObject("b2bProvider", provider)
    val parser = parserConfig(uniqueInterchanges = false, uniqueGroupsAndSets = true)
    val other = Party("ZZ", "OTHER", buyer.application)
    for (partner <- List(buyer, other))
      provider.addConfig(ConfigType.X12, Direction.INBOUND, Map("fromPartyIdentifier" -> partner.id, "toPartyIdentifier" -> "SELLER").asJava, parser.asJava)
    for (partner <- List(buyer, other)) {
      val receiver = connector(context, seller, partner, _.setUseB2BProvider(true))
      val result = read(receiver, context, write(connector(context, partner, seller), context, orders))
      assertEquals(Nil, errors(result))
      assertEquals(2, sets(result, "850").size)
    }
  }

  /** The provider's X12 parser settings, requiring unique interchange numbers, unique group and set numbers, or both. */
  private def parserConfig(uniqueInterchanges: Boolean, uniqueGroupsAndSets: Boolean) =
    Map("requireUniqueInterchangeNumbers" -> uniqueInterchanges.toString, "requireUniqueGroupNumbers" -> uniqueGroupsAndSets.toString,
      "requireUniqueTransactionNumbers" -> uniqueGroupsAndSets.toString, "valueLengthErrorFail" -> "true", "invalidCharacterInValueFail" -> "true",
      "wrongValuesRepeatsFail" -> "true", "unknownsSegmentFail" -> "true", "segmentOutOfOrderFail" -> "true",
      "unusedSegmentPresentFail" -> "true", "wrongSegmentsRepeatsFail" -> "true", "generate999Acks" -> "false",
      "stringCharacterSet" -> "EXTENDED")
}
