/*
 * Reads a YAML schema from the first argument's path, embeds segment, composite and element
 * definitions within each structure, and writes the result as YAML to the second path. main sends
 * each structure's heading, detail and summary to inlineSequence. That method recurses through
 * groups and passes segment components to inlineComponents, which recurses into composites.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.io.{File, FileReader, FileWriter}
import com.garletia.flatfile._1._2._3.lib.schema._
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._

/**
 * Converts a schema to one with all segment, composite and element definitions inlined (element
 * and composite ids cleared; a segment keeps its id, which is its tag and part of its data key).
 */
object InlineSchema {

  def inlineComponents(comps: List[SegmentComponent]): List[SegmentComponent] = {
    comps.map {
      case sc: ElementComponent => {
        val elem = sc.element
        // The element is rebuilt with an empty id, keeping its name and type format.
        val relem = Element("", elem.name, elem.typeFormat)
        ElementComponent(relem, sc.nm, sc.ky, sc.pos, sc.use, sc.cnt,
          sc.tagPart, sc.value)
      }

      case cc: CompositeComponent => {
        val compos = cc.composite
        // The recursive call flattens composites nested at any depth.
        val rcompos = Composite("", compos.nm, inlineComponents(compos.components),
          compos.rules, compos.maxLength)
        CompositeComponent(rcompos, cc.nm, cc.ky, cc.pos, cc.use, cc.cnt)
      }
    }

  }

  def inlineSequence(strseq: StructureSequence): StructureSequence = {

    val items = strseq.items.map {
      case rc: ReferenceComponent => {
        val seg = rc.segment
        val rseg = Segment(seg.ident, seg.name, inlineComponents(seg.components), seg.rules)
        ReferenceComponent(rseg, rc.pos, rc.use, rc.cnt)
      }

      case gc: GroupComponent => {
        // Only the group's own sequence is inlined recursively, and its variants pass through as
        // they are.
        GroupComponent(ident = gc.ident, use = gc.use, cnt = gc.cnt,
          ssq = inlineSequence(gc.ssq), varkey = gc.varkey,
          variants = gc.variants, ky = gc.ky, pos = gc.pos, ch = gc.ch)
      }

      // Any item that is neither a segment reference nor a group aborts the whole conversion.
      case other => throw new IllegalArgumentException(
        s"Unsupported component type ${other.getClass.getName}")
    }
    StructureSequence(strseq.loop, items)
  }

  def main(args: Array[String]): Unit = {

    val input = new FileReader(new File(args(0)))
    val ischema = new YamlReader().loadYaml(input, List(""))

    // Each structure is stored under its original key, and an absent heading, detail or summary
    // stays absent.
    val structs = ischema.structures.foldLeft(Map[String, Structure]()) {
      case (acc, (ident, istruct)) => {
        val heading = istruct.heading.map(inlineSequence(_))
        val detail = istruct.detail.map(inlineSequence(_))
        val summary = istruct.summary.map(inlineSequence(_))
        val ostruct = Structure(
          ident = istruct.ident, name = istruct.name, group = istruct.group,
          heading = heading, detail = detail, summary = summary, version = istruct.version
        )
        acc + (ident -> ostruct)
      }
    }

    // Interchange, functional group and transaction definitions are dropped, so only the version
    // and the structures survive.
    val oschema = EdiSchema(ediVersion = ischema.ediVersion, interchanges = Map.empty,
      functionalGroups = Map.empty, transactions = Map.empty, structures = structs)

    val writer = new FileWriter(new File(args(1)))
    YamlWriter.write(oschema, Array.empty[String], writer)
    writer.close()
  }
}
