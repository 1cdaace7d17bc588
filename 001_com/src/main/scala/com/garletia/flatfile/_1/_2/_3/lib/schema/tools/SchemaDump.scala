package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.PrintWriter

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.{EdiSchema, YamlReader}

import scala.collection.mutable

/**
 * Prints Scala code that builds schema definitions: a val for each named element, composite and
 * segment not yet printed, then one for the structure. The code needs EdiSchema._, YamlReader
 * and scala.collection.JavaConverters._ imported.
 */
class SchemaDump(schema: EdiSchema, writer: PrintWriter) {

  private val printed = mutable.Set[String]()

  private def str(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  private def opt(value: Option[String]): String = value.map(v => s"Some(${str(v)})").getOrElse("None")

  private def posCode(pos: SegmentPosition): String = s"SegmentPosition(${pos.table}, ${str(pos.position)})"

  private def valName(prefix: String, ident: String): String = prefix + ident.filter(_.isLetterOrDigit)

  private def once(name: String)(code: => String): Unit = if (printed.add(name)) writer.println(s"  val $name = $code")

  private def formatCode(format: TypeFormat): String = {
    val options = mutable.ListBuffer[String]()
    format.writeOptions { (key, value) =>
      options += s"${str(key)} -> ${value match { case s: String => str(s); case other => other.toString }}"
    }
    s"YamlReader.formats(${str(format.code)}).readFormat(${format.maxLength}, Map[String, Any](${options.mkString(", ")}).asJava)"
  }

  private def elementCode(element: Element): String =
    s"Element(${str(element.ident)}, ${str(element.name)}, ${formatCode(element.typeFormat)})"

  private def rulesCode(rules: List[OccurrenceRule]): String =
    rules.map(r => s"OccurrenceRule(${str(r.kind)}, List(${r.keys.map(str).mkString(", ")}))").mkString("List(", ", ", ")")

  private def compositeCode(composite: Composite, composites: Map[String, Composite]): String =
    s"Composite(${str(composite.ident)}, ${str(composite.nm)}, ${componentsCode(composite.components, composites)}, " +
      s"${rulesCode(composite.rules)}, ${composite.maxLength})"

  private def componentsCode(comps: List[SegmentComponent], composites: Map[String, Composite]): String = comps.map {
    case e: ElementComponent =>
      val elem = if (e.element.ident.isEmpty) elementCode(e.element) else valName("elem", e.element.ident)
      s"ElementComponent($elem, ${str(e.nm)}, ${str(e.ky)}, ${e.pos}, ${e.use}, ${e.cnt}, ${e.tagPart}, ${opt(e.value)})"
    case c: CompositeComponent =>
      val comp = if (c.composite.ident.isEmpty) compositeCode(c.composite, composites) else valName("comp", c.composite.ident)
      s"CompositeComponent($comp, ${str(c.nm)}, ${str(c.ky)}, ${c.pos}, ${c.use}, ${c.cnt})"
  }.mkString("List[SegmentComponent](\n    ", ",\n    ", ")")

  private def definitions(comps: List[SegmentComponent], composites: Map[String, Composite]): Unit = comps.foreach {
    case e: ElementComponent if e.element.ident.nonEmpty => once(valName("elem", e.element.ident))(elementCode(e.element))
    case c: CompositeComponent =>
      val composite = composites.getOrElse(c.composite.ident, c.composite)
      definitions(composite.components, composites)
      if (composite.ident.nonEmpty) once(valName("comp", composite.ident))(compositeCode(composite, composites))
    case _ =>
  }

  private def segmentCode(segment: Segment, composites: Map[String, Composite]): String =
    s"Segment(${str(segment.ident)}, ${str(segment.name)}, ${componentsCode(segment.components, composites)}, " +
      s"${rulesCode(segment.rules)})"

  private def segmentRef(segment: Segment, composites: Map[String, Composite]): String = {
    definitions(segment.components, composites)
    if (segment.ident.isEmpty) segmentCode(segment, composites)
    else {
      once(valName("seg", segment.ident))(segmentCode(segment, composites))
      valName("seg", segment.ident)
    }
  }

  private def sequenceCode(seq: StructureSequence, composites: Map[String, Composite]): String = seq.items.map {
    case r: ReferenceComponent =>
      s"ReferenceComponent(${segmentRef(r.segment, composites)}, ${posCode(r.pos)}, ${r.use}, ${r.cnt})"
    case g: GroupComponent =>
      s"GroupComponent(${str(g.ident)}, ${g.use}, ${g.cnt}, ${sequenceCode(g.seq, composites)}, ${opt(g.varkey)}, Nil, " +
        s"${opt(g.ky)}, ${posCode(g.pos)}, ${opt(g.ch)})"
    case w: LoopWrapperComponent => throw new IllegalArgumentException(s"Bounded loop ${w.key} cannot be dumped")
  }.mkString(s"StructureSequence(${seq.loop}, List[StructureComponent](\n    ", ",\n    ", "))")

  /** Prints the definitions the structure uses, then the structure. */
  def toCode(structure: Structure, composites: Map[String, Composite]): Unit = {
    val sections = List(structure.heading, structure.detail, structure.summary)
      .map(_.map(seq => s"Some(${sequenceCode(seq, composites)})").getOrElse("None"))
    val version = s"EdiSchemaVersion(EdiSchema.${structure.version.ediForm}, ${str(structure.version.version)})"
    once(valName("struct", structure.ident))(s"Structure(${str(structure.ident)}, ${str(structure.name)}, " +
      s"${opt(structure.group)}, ${sections.mkString(", ")}, $version)")
  }

  /** Prints the definitions of the segments. */
  def toCode(segments: List[Segment], composites: Map[String, Composite]): Unit = segments.foreach(segmentRef(_, composites))
}
