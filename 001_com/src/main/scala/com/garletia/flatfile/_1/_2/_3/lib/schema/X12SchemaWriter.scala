package com.garletia.flatfile._1._2._3.lib.schema

import java.io.OutputStream
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.{TypeFormat, WriteException, X12Writer}
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaDefs._
import org.threeten.bp.LocalDateTime

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Writes the sets of a map as one X12 interchange, a functional group per functional identifier
 * and version. The interchange and group values come from the map's Interchange and Group maps,
 * ST values from its SetHeader map and each set's own; control numbers, counts, dates and times
 * are filled in. Each set names its structure under SchemaJavaValues.structureSchema.
 */
class X12SchemaWriter(out: OutputStream, numprov: X12NumberProvider, config: X12WriterConfig) extends UtilityBase {

  val writer = new X12Writer(out, config.charSet, config.delims, config.lineEnd, config.stringChars, config.subChar)

  private var setSegments = 0

  private def token(format: TypeFormat, value: Any): String = {
    format.write(value, writer)
    writer.takeToken()
  }

  private def tokens(comps: List[SegmentComponent], map: util.Map[String, Any], required: Boolean): List[String] = comps.map {
    case e: ElementComponent => map.get(e.key) match {
      case null =>
        if (required && config.enforceRequires && e.usage == MandatoryUsage) throw new WriteException(s"Missing required value ${e.key}")
        ""
      case list: util.List[_] if e.count != 1 => list.asScala.map(token(e.element.typeFormat, _)).mkString(writer.repetitionSeparator.toString)
      case value => token(e.element.typeFormat, value)
    }
    case c: CompositeComponent =>
      def one(cmap: util.Map[String, Any]) = writer.trimJoin(tokens(c.composite.components, cmap,
        required && c.composite.components.exists(comp => cmap.containsKey(comp.key))), writer.componentSeparator)
      if (c.count == 1) one(map)
      else Option(map.get(c.key)).map(_.asInstanceOf[util.List[util.Map[String, Any]]].asScala.map(one)
        .mkString(writer.repetitionSeparator.toString)).getOrElse("")
  }

  private def writeSegment(segment: Segment, map: util.Map[String, Any]): Unit = {
    writer.writeSegment(segment.ident :: tokens(segment.components, map, true))
    setSegments += 1
  }

  private def text(map: util.Map[String, Any], key: String): String = String.valueOf(map.get(key))

  private def writeSet(interchange: String, gs: util.Map[String, Any], set: util.Map[String, Any],
    defaults: Option[util.Map[String, Any]]): Unit = {
    val structure = set.get(SchemaJavaValues.structureSchema) match {
      case s: Structure => s
      case _ => throw new WriteException(s"No structure given for set ${set.get(SchemaJavaValues.structureId)}")
    }
    val st = new util.HashMap[String, Any]()
    defaults.foreach(st.putAll)
    Option(set.get(setKey)).foreach(m => st.putAll(m.asInstanceOf[util.Map[String, Any]]))
    val number = numprov.nextSet(interchange, text(gs, groupApplicationSenderKey), text(gs, groupApplicationReceiverKey))
    st.put(setIdentifierCodeKey, structure.ident)
    st.put(setControlNumberHeaderKey, "0" * (4 - number.length) + number)
    setSegments = 0
    writeSegment(segment("ST"), st)
    List(structure.heading -> SchemaJavaValues.structureHeading, structure.detail -> SchemaJavaValues.structureDetail,
      structure.summary -> SchemaJavaValues.structureSummary).foreach {
      case (Some(seq), key) if set.containsKey(key) =>
        foreachSegment(seq.items, set.get(key).asInstanceOf[util.Map[String, Any]], comp =>
          if (config.enforceRequires && comp.usage == MandatoryUsage) throw new WriteException(s"Missing required ${comp.key}")
        )(writeSegment)
      case _ =>
    }
    writeSegment(segment("SE"), Map[String, Any]("SE01" -> (setSegments + 1), "SE02" -> st.get(setControlNumberHeaderKey)).asJava)
  }

  def write(map: util.Map[String, Any]): Try[Unit] = Try {
    try {
      val imap = getRequiredValueMap(SchemaJavaValues.interchangeKey, map)
      val gmap = getRequiredValueMap(SchemaJavaValues.groupKey, map)
      val defaults = Option(map.get(setKey)).map(_.asInstanceOf[util.Map[String, Any]])
      val now = LocalDateTime.now
      val interchange = numprov.interchangIdentifier(text(imap, interSenderQualKey), text(imap, interSenderInfoKey),
        text(imap, interReceiverQualKey), text(imap, interReceiverInfoKey))
      val isaNumber = numprov.nextInterchange(interchange)
      val isa = new util.HashMap[String, Any]()
      isa.putAll(Map[String, Any]("ISA01" -> "00", "ISA02" -> "", "ISA03" -> "00", "ISA04" -> "", "ISA09" -> now.toLocalDate,
        "ISA10" -> now.toLocalTime).asJava)
      isa.putAll(imap)
      isa.putAll(Map[String, Any]("ISA11" -> writer.repetitionSeparator.toString, interControlNumberHeaderKey -> isaNumber,
        "ISA16" -> writer.componentSeparator.toString).asJava)
      writer.checked = false
      writeSegment(segment("ISA"), isa)
      writer.checked = true

      val sets = for {
        (vkey, versions) <- Option(map.get(transactionsMap)).map(_.asInstanceOf[util.Map[String, Any]].asScala.toList).getOrElse(Nil)
        (_, list) <- versions.asInstanceOf[util.Map[String, Any]].asScala.toList
        set <- list.asInstanceOf[util.List[util.Map[String, Any]]].asScala
      } yield ((set.get(SchemaJavaValues.structureSchema).asInstanceOf[Structure].group.getOrElse(""), vkey), set)
      val groups = sets.map(_._1).distinct
      groups.foreach { case group @ (function, vkey) =>
        val groupSets = sets.collect { case (`group`, set) => set }
        val groupNumber = numprov.nextGroup(interchange, text(gmap, groupApplicationSenderKey), text(gmap, groupApplicationReceiverKey))
        val gs = new util.HashMap[String, Any]()
        gs.putAll(Map[String, Any]("GS04" -> now.toLocalDate, "GS05" -> now.toLocalTime, groupVersionReleaseIndustryKey -> vkey.substring(1)).asJava)
        gs.putAll(gmap)
        gs.put(groupFunctionalIdentifierKey, function)
        gs.put(groupControlNumberHeaderKey, groupNumber)
        writeSegment(segment("GS"), gs)
        groupSets.foreach(writeSet(interchange, gs, _, defaults))
        writeSegment(segment("GE"), Map[String, Any]("GE01" -> groupSets.size, "GE02" -> groupNumber).asJava)
      }
      writeSegment(segment("IEA"), Map[String, Any]("IEA01" -> groups.size, "IEA02" -> isaNumber).asJava)
    } finally writer.close()
  }
}
