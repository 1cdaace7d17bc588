package org.mule.modules.edi.x12

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.math.BigDecimal
import java.nio.file.Files
import java.util

import _root_.org.mule.api.registry.MuleRegistry
import _root_.org.mule.api.{MuleContext, MuleEvent}
import _root_.org.mule.config.DefaultMuleConfiguration
import _root_.org.mule.config.builders.DefaultsConfigurationBuilder
import _root_.org.mule.construct.Flow
import _root_.org.mule.context.{DefaultMuleContextBuilder, DefaultMuleContextFactory}
import _root_.org.mule.{DefaultMuleEvent, DefaultMuleMessage, MessageExchangePattern}
import com.garletia.flatfile._1._2._3.lib.schema.{SchemaJavaValues, X12SchemaDefs}
import X12EdiModule.{SegmentWhitespace, X12CharacterEncoding, X12CharacterRestriction}
import _root_.org.threeten.bp.LocalDate

import scala.collection.JavaConverters._

/**
 * Example host doing the Mule runtime's part for the X12 connector: a Mule context whose registry
 * holds the context itself and a user object store (in a working directory of its own), the
 * connector's settings, and onStart(). In main a buyer writes two purchase orders and the seller
 * reads them and writes back the acknowledgment.
 */
object X12Host {

  def startContext(workDir: File): MuleContext = {
    val configuration = new DefaultMuleConfiguration()
    configuration.setWorkingDirectory(workDir.getPath)
    val builder = new DefaultMuleContextBuilder()
    builder.setMuleConfiguration(configuration)
    val context = new DefaultMuleContextFactory().createMuleContext(new DefaultsConfigurationBuilder(), builder)
    context.start()
    context
  }

  /**
   * The registry as the connector sees it: the context's own, where the context itself stands
   * under "_muleContext" (the context cannot be registered here: Mule would reflect on parts of it
   * that are not present).
   */
  def registry(context: MuleContext): MuleRegistry = Proxy.newProxyInstance(getClass.getClassLoader,
    Array[Class[_]](classOf[MuleRegistry]), new InvocationHandler {
      def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        if (method.getName == "lookupObject" && args(0) == "_muleContext") context
        else try method.invoke(context.getRegistry, args: _*) catch {
          case e: InvocationTargetException => throw e.getCause
        }
    }).asInstanceOf[MuleRegistry]

  def event(context: MuleContext, payload: Array[Byte] = Array()): MuleEvent =
    new DefaultMuleEvent(new DefaultMuleMessage(payload, context), MessageExchangePattern.REQUEST_RESPONSE,
      new Flow("x12", context))

  /** Ids of one side: interchange qualifier, interchange id, application (group) code. */
  case class Party(qualifier: String, id: String, application: String)

  val buyer = Party("ZZ", "BUYER", "BUYERAPP")
  val seller = Party("ZZ", "SELLER", "SELLERAPP")

  /** A connector for one side with the sample 850 schema; settings may be changed before start. */
  def connector(context: MuleContext, self: Party, partner: Party, settings: X12EdiModule => Unit = _ => ()): X12EdiModule = {
    val module = new X12EdiModule
    module.setRegistry(registry(context))
    module.setSchemas(util.Arrays.asList("/samples/x12-850.esl"))
    module.setInterchangeIdQualifierSelf(self.qualifier)
    module.setInterchangeIdSelf(self.id)
    module.setGroupIdSelf(self.application)
    module.setInterchangeIdQualifierPartner(partner.qualifier)
    module.setInterchangeIdPartner(partner.id)
    module.setGroupIdPartner(partner.application)
    module.setCharacterEncoding(X12CharacterEncoding.ASCII)
    module.setStringCharacterSet(X12CharacterRestriction.EXTENDED)
    module.setDataSeparator("*")
    module.setComponentSeparator(":")
    module.setRepetitionSeparator("^")
    module.setSegmentTerminator("~")
    module.setLineEnding(SegmentWhitespace.LF)
    module.setDefaultUsageIndicator('T')
    module.setInitialInterchangeNumber(1)
    module.setInitialGroupNumber(1)
    module.setInitialSetNumber(1)
    module.setRequireUniqueInterchangeNumbers(true)
    module.setIncludeFASchema(true)
    module.setReportSegmentErrors(true)
    module.setValueLengthErrorFail(true)
    settings(module)
    module.onStart()
    module
  }

  def jmap(pairs: (String, Any)*): util.Map[String, Object] =
    new util.HashMap[String, Object](pairs.toMap.mapValues(_.asInstanceOf[Object]).asJava)

  /** A purchase order set: heading, lines (detail) and totals (summary). */
  def purchaseOrder(number: String, items: List[(String, Int, String)]): util.Map[String, Object] = jmap(
    SchemaJavaValues.structureHeading -> jmap(
      "0200 BEG" -> jmap("BEG01" -> "00", "BEG02" -> "SA", "BEG03" -> number, "BEG05" -> LocalDate.of(2024, 5, 17)),
      "N1" -> util.Arrays.asList(jmap("3100 N1" -> jmap("N101" -> "ST", "N102" -> "Main Warehouse", "N103" -> "92", "N104" -> "W01"),
        "3400 N4" -> jmap("N401" -> "Springfield", "N402" -> "IL", "N403" -> "62701")))),
    SchemaJavaValues.structureDetail -> jmap("PO1" -> items.zipWithIndex.map { case ((product, quantity, price), index) =>
      jmap("0100 PO1" -> jmap("PO101" -> (index + 1).toString, "PO102" -> new BigDecimal(quantity), "PO103" -> "EA",
        "PO104" -> new BigDecimal(price), "PO106" -> "VP", "PO107" -> product))
    }.asJava),
    SchemaJavaValues.structureSummary -> jmap("0100 CTT" -> jmap("CTT01" -> items.size)))

  /** A map to write: the sets under their version and set identifier. */
  def toWrite(setId: String, sets: util.Map[String, Object]*): util.Map[String, Object] =
    jmap(X12SchemaDefs.transactionsMap -> jmap("v005010" -> jmap(setId -> new util.ArrayList(sets.asJava))))

  /** Two purchase orders from the buyer, a new map each time. */
  def orders: util.Map[String, Object] = toWrite("850",
    purchaseOrder("PO-1001", List(("WIDGET-1", 12, "19.95"), ("GADGET-7", 3, "150"))),
    purchaseOrder("PO-1002", List(("BOLT-10", 1000, "0.05"))))

  def write(module: X12EdiModule, context: MuleContext, map: util.Map[String, Object]): Array[Byte] = {
    val out = new ByteArrayOutputStream
    module.write(map, null, null, null, null, null, null, event(context)).write(event(context), out)
    out.toByteArray
  }

  def read(module: X12EdiModule, context: MuleContext, bytes: Array[Byte]): util.Map[String, Object] =
    module.read(new ByteArrayInputStream(bytes), event(context, bytes))

  def main(args: Array[String]): Unit = {
    val context = startContext(Files.createTempDirectory("x12host").toFile)
    try {
      val buyerSide = connector(context, buyer, seller)
      val sellerSide = connector(context, seller, buyer)
      val interchange = write(buyerSide, context, orders)
      println(new String(interchange, "US-ASCII"))
      val received = read(sellerSide, context, interchange)
      val sets = received.get(X12SchemaDefs.transactionsMap).asInstanceOf[util.Map[String, util.Map[String, util.List[_]]]]
      println(s"Read: ${sets.get("v005010").get("850").size} purchase orders, errors ${received.get(SchemaJavaValues.errorsKey)}")
      val acks = received.get(X12SchemaDefs.functionalAcksGenerated).asInstanceOf[util.List[util.Map[String, Object]]]
      println(new String(write(sellerSide, context, toWrite("997", acks.asScala: _*)), "US-ASCII"))
    } finally context.dispose()
  }
}
