package com.garletia.flatfile._1._2._3.lib.schema

import java.io.{File, FileInputStream, InputStream, InputStreamReader, Reader}
import java.nio.charset.StandardCharsets
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.fftypes._
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConverters._

object YamlReader {
  /** Format factories by type code. */
  val formats: Map[String, FormatFactory] =
    (List(BooleanFormat, IntegerFormat, LocalTimeFormat, PackedDecimalFormat, StringFormat) ++ X12Formats.factories)
      .map(f => f.code -> f).toMap

  /** Loads a schema shipped on the class path. */
  def loadResource(path: String): EdiSchema = {
    val reader = new YamlReader
    val (in, paths) = reader.findSchema(path, List(""))
    reader.loadYaml(new InputStreamReader(in, StandardCharsets.UTF_8), paths)
  }
}

/**
 * Reads a schema (.esl) in YAML: form, version, imports (other schemas merged in first),
 * elements, composites, segments and structures. Strings are best quoted; a count of '>1' means
 * any number.
 */
class YamlReader {

  import YamlReader.formats

  private type YMap = util.Map[String, Any]

  /**
   * Opens the schema at the path, tried after each base path as a file and then as a class path
   * resource. Gives the stream and the base paths for the schema's own imports.
   */
  def findSchema(path: String, basePaths: List[String]): (InputStream, List[String]) = basePaths.view.flatMap { base =>
    val file = new File(base + path)
    if (file.isFile) Some((new FileInputStream(file), (file.getAbsoluteFile.getParent + File.separator) :: basePaths))
    else Option(getClass.getResourceAsStream("/" + (base + path).dropWhile(_ == '/'))).map(in => (in, basePaths))
  }.headOption.getOrElse(throw new IllegalArgumentException(s"Schema $path not found"))

  def loadYaml(reader: Reader, basePaths: List[String]): EdiSchema = load(reader, basePaths)._1

  /** The schema, and the elements it and its imports define, used or not. */
  private def load(reader: Reader, basePaths: List[String]): (EdiSchema, Map[String, Element]) = {
    val input = new Yaml().load[YMap](reader)
    val version = EdiSchemaVersion(convertEdiForm(text(input, "form")), text(input, "version"))
    val (base, imported) = list(input, "imports").foldLeft((new EdiSchema(version), Map[String, Element]())) {
      case ((schema, defined), path) =>
        val (in, paths) = findSchema(path.toString, basePaths)
        val (loaded, elems) = try load(new InputStreamReader(in, StandardCharsets.UTF_8), paths) finally in.close()
        (schema.merge(loaded), defined ++ elems)
    }
    val elements = base.elements ++ imported ++ maps(input, "elements").map(m => text(m, "id") -> readElement(m))
    val composites = maps(input, "composites").foldLeft(base.composites) { (comps, m) =>
      comps + (text(m, "id") -> readComposite(m, elements, comps))
    }
    val segments = base.segments ++ maps(input, "segments").map(m => text(m, "id") -> readSegment(m, elements, composites))
    val structures = maps(input, "structures").map { m =>
      def section(key: String, table: Int) =
        if (m.containsKey(key)) Some(readSequence(maps(m, key), table, false, segments, elements, composites)) else None
      text(m, "id") -> Structure(text(m, "id"), text(m, "name"), option(m, "class"), section("heading", 1),
        section("detail", 2), section("summary", 3), version)
    }
    (base.copy(composites = composites, segments = segments, structures = base.structures ++ structures), elements)
  }

  private def text(m: YMap, key: String): String =
    option(m, key).getOrElse(throw new IllegalArgumentException(s"Missing '$key' in schema at $m"))

  private def option(m: YMap, key: String): Option[String] = Option(m.get(key)).map(_.toString)

  private def list(m: YMap, key: String): List[Any] = Option(m.get(key)) match {
    case Some(l: util.List[_]) => l.asScala.toList
    case _ => Nil
  }

  private def maps(m: YMap, key: String): List[YMap] = list(m, key).map(_.asInstanceOf[YMap])

  private def count(m: YMap): Int = option(m, "count") match {
    case Some(">1") => 0
    case Some(n) => n.toInt
    case None => 1
  }

  private def usage(m: YMap): Usage = convertUsage(option(m, "usage").getOrElse("O"))

  def readFormat(m: YMap): TypeFormat = {
    val code = text(m, "type")
    val factory = formats.getOrElse(code, throw new IllegalArgumentException(s"Unknown type $code"))
    factory.readFormat(option(m, "length").orElse(option(m, "maxLength")).map(_.toInt).getOrElse(0), m)
  }

  private def readElement(m: YMap): Element = Element(option(m, "id").getOrElse(""), text(m, "name"), readFormat(m))

  private def readRules(m: YMap): List[OccurrenceRule] =
    maps(m, "rules").map(r => OccurrenceRule(text(r, "type"), list(r, "keys").map(_.toString)))

  private def readComposite(m: YMap, elements: Map[String, Element], composites: Map[String, Composite]): Composite = {
    val ident = option(m, "id").getOrElse("")
    Composite(ident, text(m, "name"), readComponents(maps(m, "values"), ident, elements, composites), readRules(m),
      option(m, "maxLength").map(_.toInt).getOrElse(0))
  }

  /** Components keyed, unless a key is given, by the owner's id and the two-digit position. */
  private def readComponents(values: List[YMap], owner: String, elements: Map[String, Element],
    composites: Map[String, Composite]): List[SegmentComponent] = values.zipWithIndex.map { case (m, index) =>
    val pos = index + 1
    val key = option(m, "key").getOrElse(f"$owner$pos%02d")
    if (m.containsKey("compositeIdRef") || m.containsKey("values")) {
      val comp = option(m, "compositeIdRef").map(id => composites.getOrElse(id,
        throw new IllegalArgumentException(s"Unknown composite $id"))).getOrElse(readComposite(m, elements, composites))
      CompositeComponent(comp, option(m, "name").getOrElse(comp.name), key, pos, usage(m), count(m))
    } else {
      val elem = option(m, "idRef").map(id => elements.getOrElse(id, throw new IllegalArgumentException(s"Unknown element $id")))
        .getOrElse(readElement(m))
      val tag = option(m, "tagValue")
      ElementComponent(elem, option(m, "name").getOrElse(elem.name), key, pos, usage(m), count(m), tag.isDefined, tag)
    }
  }

  private def readSegment(m: YMap, elements: Map[String, Element], composites: Map[String, Composite]): Segment = {
    val ident = option(m, "id").getOrElse("")
    Segment(ident, text(m, "name"), readComponents(maps(m, "values"), ident, elements, composites), readRules(m))
  }

  private def readSequence(items: List[YMap], table: Int, loop: Boolean, segments: Map[String, Segment],
    elements: Map[String, Element], composites: Map[String, Composite]): StructureSequence =
    StructureSequence(loop, items.zipWithIndex.map { case (m, index) =>
      val pos = SegmentPosition(table, option(m, "position").getOrElse(f"${(index + 1) * 100}%04d"))
      option(m, "groupId") match {
        case Some(ident) =>
          GroupComponent(ident, usage(m), count(m), readSequence(maps(m, "items"), table, true, segments, elements, composites),
            None, Nil, option(m, "key"), pos, None)
        case None =>
          val segment = option(m, "idRef").map(id => segments.getOrElse(id, throw new IllegalArgumentException(s"Unknown segment $id")))
            .getOrElse(readSegment(m, elements, composites))
          ReferenceComponent(segment, pos, usage(m), count(m))
      }
    })
}
