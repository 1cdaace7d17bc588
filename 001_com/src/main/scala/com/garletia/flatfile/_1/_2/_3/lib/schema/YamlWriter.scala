package com.garletia.flatfile._1._2._3.lib.schema

import java.io.Writer

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.fftypes.FlatFileFormat
import com.garletia.flatfile._1._2._3.lib.schema.tools.WritesYaml

/**
 * Writes a schema in the YAML form YamlReader reads. Definitions with an id are written once in
 * their section and referenced; those without (inlined) are written where they are used. Segments
 * the schema does not hold in its segments are written, with their id, where the structure uses them.
 */
object YamlWriter extends WritesYaml {

  private def quoted(key: String, value: Any): String = value match {
    case s: String => keyValueQuote(key, s)
    case other => keyValuePair(key, other.toString)
  }

  /** Writes a list item: the first line after "- ", the others, and any nested lines, below it. */
  private def item(lines: List[String], indent: Int, writer: Writer)(nested: Int => Unit = _ => ()): Unit = {
    writeIndented("- " + lines.head, indent, writer)
    lines.tail.foreach(writeIndented(_, indent + 1, writer))
    nested(indent + 1)
  }

  private def formatLines(format: TypeFormat): List[String] = {
    val lines = List.newBuilder[String]
    lines += keyValuePair("type", format.code)
    format match {
      case _: FlatFileFormat => lines += keyValuePair("length", format.maxLength)
      case _ => lines += keyValuePair("maxLength", format.maxLength)
    }
    format.writeOptions((key, value) => lines += quoted(key, value))
    lines.result()
  }

  private def writeRules(rules: List[OccurrenceRule], indent: Int, writer: Writer): Unit = if (rules.nonEmpty) {
    writeIndented("rules:", indent, writer)
    rules.foreach(r => item(List(keyValuePair("type", r.kind),
      "keys: [ " + r.keys.map(k => s"'$k'").mkString(", ") + " ]"), indent, writer)())
  }

  private def writeComponents(comps: List[SegmentComponent], indent: Int, writer: Writer): Unit = {
    writeIndented("values:", indent, writer)
    comps.foreach { comp =>
      val common = List(keyValueQuote("key", comp.key), keyValueQuote("name", comp.name),
        keyValuePair("usage", comp.usage.code), keyValuePair("count", countText(comp.count)))
      comp match {
        case e: ElementComponent =>
          val ref = if (e.element.ident.nonEmpty) List(keyValueQuote("idRef", e.element.ident)) else formatLines(e.element.typeFormat)
          item(ref ++ common ++ e.value.map(keyValueQuote("tagValue", _)), indent, writer)()
        case c: CompositeComponent if c.composite.ident.nonEmpty =>
          item(keyValueQuote("compositeIdRef", c.composite.ident) :: common, indent, writer)()
        case c: CompositeComponent =>
          item(common :+ keyValuePair("maxLength", c.composite.maxLength), indent, writer) { in =>
            writeComponents(c.composite.components, in, writer)
            writeRules(c.composite.rules, in, writer)
          }
      }
    }
  }

  private def writeSegment(segment: Segment, head: List[String], indent: Int, writer: Writer): Unit =
    item(head :+ keyValueQuote("name", segment.name), indent, writer) { in =>
      writeComponents(segment.components, in, writer)
      writeRules(segment.rules, in, writer)
    }

  private def writeSequence(key: String, seq: StructureSequence, defined: Map[String, Segment], indent: Int,
    writer: Writer): Unit = {
    writeIndented(key + ":", indent, writer)
    seq.items.foreach { comp =>
      val common = List(keyValueQuote("position", comp.position.position), keyValuePair("usage", comp.usage.code),
        keyValuePair("count", countText(comp.count)))
      comp match {
        case r: ReferenceComponent if defined.get(r.segment.ident).contains(r.segment) =>
          item(keyValueQuote("idRef", r.segment.ident) :: common, indent, writer)()
        case r: ReferenceComponent => writeSegment(r.segment, keyValueQuote("id", r.segment.ident) :: common, indent, writer)
        case g: GroupComponent =>
          item(keyValueQuote("groupId", g.ident) :: g.ky.map(keyValueQuote("key", _)).toList ++ common, indent, writer) { in =>
            writeSequence("items", g.seq, defined, in, writer)
          }
        case w: LoopWrapperComponent =>
          throw new IllegalArgumentException(s"Bounded loop ${w.key} cannot be written")
      }
    }
  }

  def write(schema: EdiSchema, imports: Array[String], writer: Writer): Unit = {
    writeIndented(keyValueQuote("form", schema.ediVersion.ediForm.text), 0, writer)
    writeIndented(keyValueQuote("version", schema.ediVersion.version), 0, writer)
    if (imports.nonEmpty) {
      writeIndented("imports:", 0, writer)
      imports.foreach(path => writeIndented("- '" + path + "'", 0, writer))
    }
    val used = schema.structures.values.flatMap(_.segments).filter(_.ident.nonEmpty).map(s => s.ident -> s)
    val named = schema.copy(segments = schema.segments ++ used)
    val composites = named.composites ++ named.segments.values.flatMap(_.components).collect {
      case c: CompositeComponent if c.composite.ident.nonEmpty => c.composite.ident -> c.composite
    }
    val all = named.copy(composites = composites)
    if (all.elements.nonEmpty) writeIndented("elements:", 0, writer)
    all.elements.values.toList.sortBy(_.ident).foreach { e =>
      item(keyValueQuote("id", e.ident) :: keyValueQuote("name", e.name) :: formatLines(e.typeFormat), 0, writer)()
    }
    if (composites.nonEmpty) writeIndented("composites:", 0, writer)
    composites.values.toList.sortBy(_.ident).foreach { c =>
      item(List(keyValueQuote("id", c.ident), keyValueQuote("name", c.name), keyValuePair("maxLength", c.maxLength)),
        0, writer) { in =>
        writeComponents(c.components, in, writer)
        writeRules(c.rules, in, writer)
      }
    }
    if (schema.segments.nonEmpty) writeIndented("segments:", 0, writer)
    schema.segments.values.toList.sortBy(_.ident).foreach(s => writeSegment(s, List(keyValueQuote("id", s.ident)), 0, writer))
    if (schema.structures.nonEmpty) writeIndented("structures:", 0, writer)
    schema.structures.values.toList.sortBy(_.ident).foreach { s =>
      item(List(keyValueQuote("id", s.ident), keyValueQuote("name", s.name)) ++ s.group.map(keyValueQuote("class", _)),
        0, writer) { in =>
        s.heading.foreach(writeSequence("heading", _, schema.segments, in, writer))
        s.detail.foreach(writeSequence("detail", _, schema.segments, in, writer))
        s.summary.foreach(writeSequence("summary", _, schema.segments, in, writer))
      }
    }
  }
}
