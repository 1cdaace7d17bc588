package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._

/**
 * A schema: the composites, segments and structures of one EDI form and version.
 */
case class EdiSchema(
  ediVersion: EdiSchemaVersion,
  composites: Map[String, Composite] = Map(),
  segments: Map[String, Segment] = Map(),
  structures: Map[String, Structure] = Map(),
  interchanges: Map[String, Structure] = Map(),
  functionalGroups: Map[String, Structure] = Map(),
  transactions: Map[String, Structure] = Map()) {

  def this(ediVersion: EdiSchemaVersion) = this(ediVersion, Map[String, Composite](), Map[String, Segment](),
    Map[String, Structure](), Map[String, Structure](), Map[String, Structure](), Map[String, Structure]())

  /** This schema with the definitions of the other added, the other's winning on equal keys. */
  def merge(other: EdiSchema): EdiSchema = EdiSchema(ediVersion, composites ++ other.composites,
    segments ++ other.segments, structures ++ other.structures, interchanges ++ other.interchanges,
    functionalGroups ++ other.functionalGroups, transactions ++ other.transactions)

  /** This schema with the structure and the segments it uses added. */
  def merge(structure: Structure): EdiSchema =
    copy(segments = segments ++ structure.segments.map(s => s.ident -> s), structures = structures + (structure.ident -> structure))

  /** The named elements used by the composites and segments. */
  lazy val elements: Map[String, Element] = (composites.values.flatMap(_.components) ++ segments.values.flatMap(_.components))
    .flatMap(comp => EdiSchema.elementsOf(comp)).filter(_.ident.nonEmpty).map(e => e.ident -> e).toMap

  /** Segments by the text that starts them: the tag of a flat-file record, else the identifier. */
  lazy val tagLookup: Map[String, Segment] = segments.values.map(s => s.tag.getOrElse(s.ident) -> s).toMap
}

object EdiSchema {

  /** Parsed data as handed to and from Java. */
  type Data = java.util.Map[String, Object]

  /**
   * Form of EDI: its name, the prefix of its version keys, and its envelope segments.
   */
  sealed abstract class EdiForm(val text: String, envelopes: Set[String]) {
    def versionKey(version: String): String = "v" + version

    def isEnvelopeSegment(ident: String): Boolean = envelopes.contains(ident)
  }

  case object X12 extends EdiForm("X12", Set("ISA", "IEA", "GS", "GE", "ST", "SE"))

  case object EdiFact extends EdiForm("EDIFACT", Set("UNA", "UNB", "UNZ", "UNG", "UNE", "UNH", "UNT"))

  case object HL7 extends EdiForm("HL7", Set("MSH"))

  case object FlatFile extends EdiForm("FLATFILE", Set())

  def convertEdiForm(value: String): EdiForm = List(X12, EdiFact, HL7, FlatFile).find(_.text == value.toUpperCase)
    .getOrElse(throw new IllegalArgumentException(s"Unknown EDI form $value"))

  sealed abstract class Usage(val code: String)

  case object MandatoryUsage extends Usage("M")

  case object OptionalUsage extends Usage("O")

  case object ConditionalUsage extends Usage("C")

  case object UnusedUsage extends Usage("U")

  def convertUsage(code: String): Usage = List(MandatoryUsage, OptionalUsage, ConditionalUsage, UnusedUsage)
    .find(_.code == code).getOrElse(throw new IllegalArgumentException(s"Unknown usage $code"))

  /** Place of a segment in a structure: the table (1 heading, 2 detail, 3 summary) and position. */
  case class SegmentPosition(table: Int, position: String) extends Ordered[SegmentPosition] {
    def compare(that: SegmentPosition): Int =
      if (table != that.table) table - that.table else position.compareTo(that.position)
  }

  val StartPosition = SegmentPosition(0, "")

  case class Element(ident: String, name: String, typeFormat: TypeFormat)

  /**
   * Syntax rule over values of a segment or composite, by their keys: P all or none present, R at
   * least one, E at most one, C if the first then all, L if the first then at least one other.
   */
  case class OccurrenceRule(kind: String, keys: List[String]) {
    def verify(present: String => Boolean): Boolean = {
      val flags = keys.map(present)
      val count = flags.count(identity)
      kind match {
        case "P" => count == 0 || count == keys.size
        case "R" => count > 0
        case "E" => count <= 1
        case "C" => !flags.head || count == keys.size
        case "L" => !flags.head || count > 1
        case other => throw new IllegalArgumentException(s"Unknown rule type $other")
      }
    }
  }

  /** Value of a segment or composite; count 0 stands for any number of repetitions. */
  sealed abstract class SegmentComponent(val name: String, val key: String, val position: Int, val usage: Usage,
    val count: Int)

  /** An element; tagPart with a value marks the fixed text that identifies a flat-file record. */
  case class ElementComponent(element: Element, nm: String, ky: String, pos: Int, use: Usage, cnt: Int,
    tagPart: Boolean = false, value: Option[String] = None) extends SegmentComponent(nm, ky, pos, use, cnt)

  case class Composite(ident: String, nm: String, components: List[SegmentComponent], rules: List[OccurrenceRule],
    maxLength: Int) {
    def name: String = nm
  }

  case class CompositeComponent(composite: Composite, nm: String, ky: String, pos: Int, use: Usage, cnt: Int)
    extends SegmentComponent(nm, ky, pos, use, cnt)

  private def elementsOf(comp: SegmentComponent): List[Element] = comp match {
    case e: ElementComponent => List(e.element)
    case c: CompositeComponent => c.composite.components.flatMap(elementsOf)
  }

  private def codes(comps: List[SegmentComponent]): Set[String] = comps.flatMap {
    case e: ElementComponent => Set(e.element.typeFormat.code)
    case c: CompositeComponent => codes(c.composite.components)
  }.toSet

  case class Segment(ident: String, name: String, components: List[SegmentComponent], rules: List[OccurrenceRule]) {
    lazy val typeCodes: Set[String] = codes(components)

    /** The fixed values of the leading tag elements, each filled to its width, if any. */
    lazy val tag: Option[String] = components.takeWhile {
      case e: ElementComponent => e.tagPart && e.value.isDefined
      case _ => false
    }.collect { case e: ElementComponent => e.value.get.padTo(e.element.typeFormat.maxLength, ' ') } match {
      case Nil => None
      case parts => Some(parts.mkString)
    }
  }

  sealed abstract class StructureComponent(val key: String, val position: SegmentPosition, val usage: Usage,
    val count: Int)

  case class ReferenceComponent(segment: Segment, pos: SegmentPosition, use: Usage, cnt: Int)
    extends StructureComponent(s"${pos.position} ${segment.ident}", pos, use, cnt)

  /**
   * A loop: a sequence that starts with its lead segment and repeats. Variant data (varkey,
   * variants, ch) is kept with the schema as given.
   */
  case class GroupComponent(ident: String, use: Usage, cnt: Int, ssq: StructureSequence, varkey: Option[String],
    variants: List[GroupComponent], ky: Option[String], pos: SegmentPosition, ch: Option[String])
    extends StructureComponent(ky.getOrElse(ident), pos, use, cnt) {
    def seq: StructureSequence = ssq

    def lead: ReferenceComponent = ssq.items.head match {
      case ref: ReferenceComponent => ref
      case other => throw new IllegalStateException(s"Loop $ident must start with a segment")
    }
  }

  /** A loop bounded by its own start and end segments, used like the loop it wraps. */
  case class LoopWrapperComponent(wrapped: GroupComponent, pos: SegmentPosition, use: Usage, cnt: Int)
    extends StructureComponent(wrapped.key, pos, use, cnt)

  case class StructureSequence(loop: Boolean, items: List[StructureComponent]) {
    def segments: List[Segment] = items.flatMap {
      case r: ReferenceComponent => List(r.segment)
      case g: GroupComponent => g.seq.segments
      case w: LoopWrapperComponent => w.wrapped.seq.segments
    }
  }

  case class Structure(ident: String, name: String, group: Option[String], heading: Option[StructureSequence],
    detail: Option[StructureSequence], summary: Option[StructureSequence], version: EdiSchemaVersion) {
    lazy val segments: List[Segment] = List(heading, detail, summary).flatten.flatMap(_.segments).distinct

    lazy val typeCodes: Set[String] = segments.flatMap(_.typeCodes).toSet
  }
}
