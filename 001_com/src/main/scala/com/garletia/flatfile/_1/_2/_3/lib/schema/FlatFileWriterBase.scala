package com.garletia.flatfile._1._2._3.lib.schema

import java.io.OutputStream
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.{FlatFileWriter, WriteException}
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import org.slf4j.LoggerFactory

/**
 * Writes maps as fixed-width records, the reverse of FlatFileParserBase. A missing value is
 * written as the missing-value character across its width, a missing tag as its fixed value.
 */
abstract class FlatFileWriterBase(out: OutputStream, config: FlatFileWriterConfig) extends UtilityBase {

  object logger {
    private val log = LoggerFactory.getLogger(classOf[FlatFileWriterBase])

    def error(t: Throwable): Unit = log.error(t.getMessage, t)
  }

  val writer = new FlatFileWriter(out, config.charSet, config.segTerm)

  private def missing(key: String, usage: Usage): Unit =
    if (config.enforceRequires && usage == MandatoryUsage) throw new WriteException(s"Missing required value $key")

  def writeSegment(map: util.Map[String, Any], segment: Segment): Unit = {
    writeComponents(segment.components, map, true)
    writer.endSegment()
  }

  /** A composite's required values are required only when the composite has a value. */
  private def writeComponents(comps: List[SegmentComponent], map: util.Map[String, Any], required: Boolean): Unit =
    comps.foreach {
      case e: ElementComponent =>
        val format = e.element.typeFormat
        map.get(e.key) match {
          case null =>
            if (e.value.isEmpty && required) missing(e.key, e.usage)
            writer.startToken()
            writer.writeToken(e.value.getOrElse("").padTo(format.maxLength, if (e.value.isEmpty) config.missChar else ' '))
          case value => format.write(value, writer)
        }
      case c: CompositeComponent =>
        val list = if (c.count == 1) util.Collections.singletonList(map)
        else Option(map.get(c.key)).map(_.asInstanceOf[util.List[util.Map[String, Any]]]).getOrElse(util.Collections.emptyList())
        val present = c.composite.components.exists(comp => !list.isEmpty && list.get(0).containsKey(comp.key))
        if (!present && required) missing(c.key, c.usage)
        (0 until c.count).foreach { i =>
          val cmap = if (i < list.size && present) list.get(i) else new util.HashMap[String, Any]()
          writeComponents(c.composite.components, cmap, required && !cmap.isEmpty)
        }
    }

  /** Writes the items of the sequence from the index on, each from the map under its key. */
  def writeTopSection(index: Int, map: util.Map[String, Any], seq: StructureSequence): Unit =
    writeSection(seq.items.drop(index), map)

  private def writeSection(items: List[StructureComponent], map: util.Map[String, Any]): Unit =
    foreachSegment(items, map, comp => missing(comp.key, comp.usage))((segment, data) => writeSegment(data, segment))

  def close(): Unit = writer.close()
}
