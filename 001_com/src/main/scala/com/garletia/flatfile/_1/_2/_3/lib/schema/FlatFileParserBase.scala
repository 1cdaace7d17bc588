package com.garletia.flatfile._1._2._3.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType
import com.garletia.flatfile._1._2._3.lib.lexical.{FlatFileLexer, LexicalException}
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import org.slf4j.LoggerFactory

import scala.util.Try

/**
 * Parses fixed-width records into maps: each element under its key, each composite flattened
 * (single) or as a list of maps, each segment or loop of a structure under its key (a list when
 * it may repeat). Records are picked by their tag; records without a tag are taken in order.
 */
abstract class FlatFileParserBase(in: InputStream, cs: Charset, binary: Boolean, structure: Option[Structure],
  config: FlatFileParserConfig) extends SchemaJavaDefs {

  protected val logger = LoggerFactory.getLogger(getClass)

  val lexer = new FlatFileLexer(in, cs, binary, config.terminated, config.longOk, config.shortOk)

  private var segmentNumber = 0

  def parse(): Try[util.Map[String, Any]]

  /** Logs a problem with the current segment, as an error or a warning. */
  def segmentError(error: Boolean, text: String): Unit = {
    val message = s"$text at segment ${segmentNumber + 1}${structure.map(s => " of " + s.ident).getOrElse("")}"
    if (error) logger.error(message) else logger.warn(message)
  }

  /** The segment whose tag starts the current record, trying the longest tags first. */
  def lookupSegment(lookup: Map[String, Segment]): Option[Segment] =
    lookup.keySet.map(_.length).toList.sorted.reverse.view.flatMap(n => lookup.get(lexer.peek(n))).headOption

  def parseSegment(segment: Segment, position: SegmentPosition): util.Map[String, Any] = {
    val map = new util.HashMap[String, Any]()
    parseComponents(segment.components, map, config.enforceRequires)
    lexer.endSegment()
    segmentNumber += 1
    map
  }

  /**
   * Parses the values into the map; a composite's required values are required only when the
   * composite has a value.
   */
  private def parseComponents(comps: List[SegmentComponent], map: util.Map[String, Any], enforce: Boolean): Unit =
    comps.foreach {
      case e: ElementComponent =>
        lexer.load(e.element.typeFormat.maxLength)
        if (lexer.token().forall(c => c == ' ' || c == config.missChar)) {
          if (enforce && e.usage == MandatoryUsage) lexer.dataError(s"Missing required value ${e.key}")
        } else map.put(e.key, e.element.typeFormat.parse(lexer))
      case c: CompositeComponent =>
        val list = new util.ArrayList[util.Map[String, Any]]()
        (1 to c.count).foreach { _ =>
          val cmap = new util.HashMap[String, Any]()
          parseComponents(c.composite.components, cmap, false)
          if (!cmap.isEmpty) {
            if (enforce) c.composite.components.filter(e => e.usage == MandatoryUsage && !cmap.containsKey(e.key))
              .foreach(e => lexer.dataError(s"Missing required value ${e.key}"))
            list.add(cmap)
          }
        }
        if (list.isEmpty && enforce && c.usage == MandatoryUsage) lexer.dataError(s"Missing required value ${c.key}")
        if (c.count != 1) map.put(c.key, list) else if (!list.isEmpty) map.putAll(list.get(0))
    }

  /** Parses the structure's heading into the map; at the top, records left over are skipped. */
  def parseStructure(struct: Structure, top: Boolean, map: util.Map[String, Any]): util.Map[String, Any] = {
    struct.heading.foreach(seq => parseSequence(seq.items, map))
    while (top && lexer.currentType() != ItemType.END) {
      segmentError(true, "Segment not in structure")
      lexer.discardSegment()
    }
    map
  }

  private def matches(comp: StructureComponent): Boolean = comp match {
    case r: ReferenceComponent => r.segment.tag.forall(tag => lexer.peek(tag.length) == tag)
    case g: GroupComponent => matches(g.lead)
    case w: LoopWrapperComponent => matches(w.wrapped)
  }

  private def checkMissing(comp: StructureComponent): Unit = if (comp.usage == MandatoryUsage) {
    val text = s"Missing required segment or loop ${comp.key}"
    if (config.enforceRequires) throw new LexicalException(text) else segmentError(false, text)
  }

  private def parseGroup(group: GroupComponent): util.Map[String, Any] = {
    val map = new util.HashMap[String, Any]()
    parseSequence(group.seq.items, map)
    map
  }

  private def parseSequence(items: List[StructureComponent], map: util.Map[String, Any]): Unit = {
    var rest = items
    var repeats = 0
    while (rest.nonEmpty && lexer.currentType() != ItemType.END) {
      val comp = rest.head
      if (matches(comp)) {
        val value = comp match {
          case r: ReferenceComponent => parseSegment(r.segment, r.position)
          case g: GroupComponent => parseGroup(g)
          case w: LoopWrapperComponent => parseGroup(w.wrapped)
        }
        if (comp.count == 1) map.put(comp.key, value)
        else getOrSet(comp.key, new util.ArrayList[Any](), map).add(value)
        repeats += 1
      }
      if (!matches(comp) || repeats == comp.count || lexer.currentType() == ItemType.END) {
        if (repeats == 0) checkMissing(comp)
        rest = rest.tail
        repeats = 0
      }
    }
    rest.foreach(checkMissing)
  }
}
