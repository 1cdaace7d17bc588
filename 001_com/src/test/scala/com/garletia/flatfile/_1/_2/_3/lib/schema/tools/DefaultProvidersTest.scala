package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.util

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile._1._2._3.lib.schema.{EdiSchemaVersion, HL7EnvelopeHandler}
import org.junit.Assert._
import org.junit.Test

class DefaultProvidersTest {

  @Test def edifactNumbersCountPerKind(): Unit = {
    val provider = new DefaultEdifactNumberProvider
    val context = provider.contextToken("ZZ", "SENDER", "ZZ", "RECEIVER")
    assertEquals("", context)
    assertEquals(List("1", "2"), List.fill(2)(provider.nextInterchange(context)))
    assertEquals("1", provider.nextGroup(context, "ZZ", "SENDER", "ZZ", "RECEIVER"))
    assertEquals(List("1", "2", "3"), List.fill(3)(provider.nextMessage(context, "ORDERS", "D", "96A", "UN")))
    assertEquals("3", provider.nextInterchange(context))
  }

  @Test def hl7MessageNumbersCount(): Unit = {
    val provider = new DefaultHL7NumberProvider
    val sender = HL7IdentityInformation("LAB", "", "")
    val receiver = HL7IdentityInformation("HIS", "1.2.3", "ISO")
    assertEquals(List("1", "2"), List.fill(2)(provider.nextMessage(sender, receiver)))
  }

  @Test def hl7EnvelopeHandlerGivesItsStructureForEachHeader(): Unit = {
    val structure = Structure("ADT_A01", "Admit/visit notification", None, None, None, None, EdiSchemaVersion(HL7, "2.5"))
    val handler: HL7EnvelopeHandler = new DefaultHL7EnvelopeHandler(structure)
    val msh = new util.HashMap[String, Any]()
    msh.put("MSH-09", "ADT^A01")
    assertSame(structure, handler.handleMsh(msh))
    assertSame(structure, handler.handleMsh(new util.HashMap[String, Any]()))
  }
}
