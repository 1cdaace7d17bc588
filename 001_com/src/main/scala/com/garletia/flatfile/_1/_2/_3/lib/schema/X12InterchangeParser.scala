package com.garletia.flatfile._1._2._3.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._2._3.lib.lexical.EdiConstants.ItemType
import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants.GenericType
import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants.ErrorType
import com.garletia.flatfile._1._2._3.lib.lexical.{LexicalException, X12Lexer}
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema._
import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment._
import com.garletia.flatfile._1._2._3.lib.schema.X12Formats.X12Format
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaDefs._

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * Parses X12 interchanges. The envelope handler accepts or rejects each interchange, group and
 * set, and names each set's structure. Accepted sets go under Transactions by version and set
 * identifier; an acknowledgment (997, or 999 when the config asks) is made for each group;
 * errors are listed as X12Error. A set with an error the config makes failing is rejected.
 */
class X12InterchangeParser(in: InputStream, cs: Charset, handler: X12EnvelopeHandler) extends SchemaJavaDefs {

  private case class ElementNote(position: Int, component: Int, code: String, fail: Boolean, data: String)

  private case class SegmentNote(tag: String, position: Int, code: String, fail: Boolean, elements: List[ElementNote])

  private val segmentTexts = Map("1" -> "Unrecognized segment ID", "2" -> "Unexpected segment",
    "3" -> "Mandatory segment missing", "4" -> "Loop occurs over maximum times", "5" -> "Segment exceeds maximum use",
    "7" -> "Segment not in proper sequence", "8" -> "Segment has data element errors")

  private val elementTexts = Map("1" -> "Mandatory data element missing", "2" -> "Conditional required data element missing",
    "3" -> "Too many data elements", "4" -> "Data element too short", "5" -> "Data element too long",
    "6" -> "Invalid character in data element", "7" -> "Invalid code value", "8" -> "Invalid date", "9" -> "Invalid time",
    "10" -> "Exclusion condition violated", "12" -> "Too many repetitions", "13" -> "Too many components")

  val lexer = new X12Lexer(in, cs)

  private val errors = new util.ArrayList[X12Error]()
  private var config: X12ParserConfig = _
  private val notes = ListBuffer[SegmentNote]()
  private var setPosition = 0

  private def tag = lexer.tag

  private def atEnd = lexer.currentType() == ItemType.END

  private def jmap(pairs: (String, Any)*): util.Map[String, Any] = {
    val map = new util.HashMap[String, Any]()
    pairs.foreach { case (key, value) => if (value != null && value != None) map.put(key, value) }
    map
  }

  private def error(errorType: ErrorType, fatal: Boolean, code: String, text: String): Unit =
    errors.add(X12Error(lexer.segmentCount, fatal, errorType, code, text))

  def parse(): Try[util.Map[String, Any]] = Try {
    try {
      val result = jmap(transactionsMap -> new util.HashMap[String, Any](),
        functionalAcksGenerated -> new util.ArrayList[util.Map[String, Any]](), SchemaJavaValues.errorsKey -> errors)
      lexer.init()
      if (atEnd) throw new LexicalException("No interchange in input")
      while (!atEnd) parseInterchange(result)
      result.put(SchemaJavaValues.delimiterCharacters, lexer.delimiters)
      result
    } finally {
      try lexer.close() catch {
        case _: Throwable =>
      }
    }
  }

  /** The values of an envelope segment; a malformed envelope ends the parse. */
  private def envelope(ident: String): util.Map[String, Any] = {
    if (tag != ident) throw new LexicalException(s"Expected $ident segment, found '$tag' at segment ${lexer.segmentCount}")
    val map = new util.HashMap[String, Any]()
    val values = lexer.segment
    segment(ident).components.zipWithIndex.foreach {
      case (comp: ElementComponent, index) =>
        val text = if (index + 1 < values.length) values(index + 1) else ""
        if (text.nonEmpty) {
          lexer.tokenBuilder.setLength(0)
          lexer.tokenBuilder.append(text)
          map.put(comp.key, try comp.element.typeFormat.parse(lexer) catch {
            case _: Exception => throw new LexicalException(s"Invalid ${comp.key} value '$text'")
          })
        } else if (comp.usage == MandatoryUsage) throw new LexicalException(s"Missing ${comp.key} value")
      case _ =>
    }
    lexer.advance()
    map
  }

  private def parseInterchange(result: util.Map[String, Any]): Unit = {
    val imap = envelope("ISA")
    handler.handleIsa(imap.asInstanceOf[Data]) match {
      case e: X12HandlerInterchangeError =>
        error(ErrorType.INTERCHANGE_NOTE, true, e.error.code, e.text)
        while (!atEnd && tag != "IEA") lexer.advance()
        if (!atEnd) lexer.advance()
      case c: X12ParserConfig =>
        config = c
        var groups = 0
        while (!atEnd && tag != "IEA" && tag != "ISA") {
          if (tag == "GS") {
            parseGroup(imap, result)
            groups += 1
          } else {
            error(ErrorType.INTERCHANGE_NOTE, false, InterchangeInvalidContent.code, s"Unexpected segment $tag")
            lexer.advance()
          }
        }
        if (tag != "IEA") error(ErrorType.INTERCHANGE_NOTE, true, InterchangeInvalidContent.code, "Interchange trailer missing")
        else {
          val iea = envelope("IEA")
          if (iea.get("IEA01") != groups) error(ErrorType.INTERCHANGE_NOTE, false, InterchangeGroupCount.code, InterchangeGroupCount.text)
          if (iea.get("IEA02") != imap.get(interControlNumberHeaderKey))
            error(ErrorType.INTERCHANGE_NOTE, false, InterchangeControlNumberMismatch.code, InterchangeControlNumberMismatch.text)
        }
    }
  }

  private def parseGroup(imap: util.Map[String, Any], result: util.Map[String, Any]): Unit = {
    val gmap = envelope("GS")
    val rejected = handler.handleGs(gmap.asInstanceOf[Data]) match {
      case e: X12HandlerGroupError => Some(e)
      case c: X12ParserConfig =>
        config = c
        None
      case _ => None
    }
    val version = String.valueOf(gmap.get(groupVersionReleaseIndustryKey)).take(6)
    val setAcks = new util.ArrayList[util.Map[String, Any]]()
    var received = 0
    var accepted = 0
    var withErrors = false
    while (!atEnd && !Set("GE", "GS", "IEA", "ISA")(tag)) {
      if (tag == "ST") {
        received += 1
        if (rejected.isDefined) {
          while (!atEnd && !Set("SE", "GE", "IEA")(tag)) lexer.advance()
          if (tag == "SE") lexer.advance()
        } else parseSet(imap, gmap, version, result, setAcks) match {
          case "R" =>
          case status =>
            accepted += 1
            withErrors |= status == "E"
        }
      } else {
        error(ErrorType.SEGMENT_SYNTAX, false, "1", s"${segmentTexts("1")}: $tag outside a transaction set")
        lexer.advance()
      }
    }
    val codes = ListBuffer[GroupSyntaxError]()
    rejected.foreach { e =>
      codes += e.error
      error(ErrorType.GROUP_SYNTAX, true, e.error.code, e.text)
    }
    if (tag == "GE") {
      val ge = envelope("GE")
      if (ge.get("GE01") != received) codes += GroupTransactionCount
      if (ge.get("GE02") != gmap.get(groupControlNumberHeaderKey)) codes += GroupControlNumberMismatch
    } else codes += MissingGroupTrailer
    codes.filterNot(c => rejected.exists(_.error == c)).foreach(c => error(ErrorType.GROUP_SYNTAX, false, c.code, c.text))
    val status = if (rejected.isDefined || received > 0 && accepted == 0) "R" else if (accepted < received) "P"
    else if (codes.nonEmpty || withErrors) "E" else "A"
    val ackStructure = if (config.generate999) trans999 else trans997
    val heading = jmap("0200 AK1" -> jmap("AK101" -> gmap.get(groupFunctionalIdentifierKey),
      "AK102" -> gmap.get(groupControlNumberHeaderKey), "AK103" -> (if (config.generate999) version else null)),
      "AK2" -> setAcks,
      "0700 AK9" -> jmap(Seq("AK901" -> status, "AK902" -> received, "AK903" -> received, "AK904" -> accepted) ++
        codes.take(5).zipWithIndex.map { case (c, i) => s"AK90${i + 5}" -> c.code }: _*))
    result.get(functionalAcksGenerated).asInstanceOf[util.List[util.Map[String, Any]]].add(jmap(
      SchemaJavaValues.structureId -> ackStructure.ident, SchemaJavaValues.structureName -> ackStructure.name,
      SchemaJavaValues.structureHeading -> heading))
  }

  /** Parses a set, adding its acknowledgment loop; gives its status: A, E (accepted with errors) or R. */
  private def parseSet(imap: util.Map[String, Any], gmap: util.Map[String, Any], version: String,
    result: util.Map[String, Any], acks: util.List[util.Map[String, Any]]): String = {
    notes.clear()
    val stmap = envelope("ST")
    setPosition = 2
    val codes = ListBuffer[TransactionSyntaxError]()
    val set = new util.HashMap[String, Any]()
    var rejected: Option[TransactionSyntaxError] = None
    handler.handleSt(stmap.asInstanceOf[Data]) match {
      case e: X12HandlerTransactionError =>
        codes += e.error
        rejected = Some(e.error)
        error(ErrorType.TRANSACTION_SYNTAX, true, e.error.code, e.text)
        while (!atEnd && !Set("SE", "ST", "GE", "GS", "IEA")(tag)) nextInSet()
      case structure: Structure =>
        set.put(SchemaJavaValues.structureId, structure.ident)
        set.put(SchemaJavaValues.structureName, structure.name)
        val tables = List(structure.heading -> SchemaJavaValues.structureHeading,
          structure.detail -> SchemaJavaValues.structureDetail, structure.summary -> SchemaJavaValues.structureSummary)
          .collect { case (Some(seq), key) => (seq, key) }
        val known = structure.segments.map(_.ident).toSet
        tables.zipWithIndex.foreach { case ((seq, key), index) =>
          val follow = tables.drop(index + 1).flatMap(_._1.items.map(startId)).toSet ++ Set("SE", "ST", "GE", "GS", "IEA")
          set.put(key, parseGroup(seq.items, follow, known))
        }
    }
    if (tag == "SE") {
      val se = envelope("SE")
      if (se.get("SE01") != setPosition) codes += WrongSegmentCount
      if (se.get("SE02") != stmap.get(setControlNumberHeaderKey)) codes += TransactionControlNumberMismatch
    } else codes += MissingTransactionTrailer
    notes.foreach { note =>
      error(ErrorType.SEGMENT_SYNTAX, note.fail, note.code, s"${segmentTexts(note.code)}: ${note.tag} at position ${note.position}")
      note.elements.foreach(e => error(ErrorType.ELEMENT_SYNTAX, e.fail, e.code,
        s"${elementTexts(e.code)}: ${note.tag}${f"${e.position}%02d"} at segment position ${note.position}"))
    }
    val accepted = codes.isEmpty && !notes.exists(_.fail)
    if (notes.nonEmpty) codes += SegmentsInError
    codes.filter(c => c != SegmentsInError && !rejected.contains(c)).foreach(c => error(ErrorType.TRANSACTION_SYNTAX, !accepted, c.code, c.text))
    if (accepted) {
      set.putAll(jmap(SchemaJavaValues.interchangeKey -> imap, SchemaJavaValues.groupKey -> gmap, setKey -> stmap))
      getOrSet(stmap.get(setIdentifierCodeKey).toString, new util.ArrayList[util.Map[String, Any]](),
        getOrSet(X12.versionKey(version), new util.HashMap[String, Any](), getRequiredValueMap(transactionsMap, result))).add(set)
    }
    val status = if (!accepted) "R" else if (notes.nonEmpty) "E" else "A"
    acks.add(setAck(stmap, status, codes.map(_.code).toList))
    status
  }

  private def setAck(stmap: util.Map[String, Any], status: String, codes: List[String]): util.Map[String, Any] = {
    val (k3, k4, k5) = if (config.generate999) ("IK3", "IK4", "IK5") else ("AK3", "AK4", "AK5")
    val loop = jmap("0300 AK2" -> jmap("AK201" -> stmap.get(setIdentifierCodeKey), "AK202" -> stmap.get(setControlNumberHeaderKey),
      "AK203" -> (if (config.generate999) stmap.get(setImplementationConventionKey) else null)),
      s"0600 $k5" -> jmap((s"${k5}01" -> status) :: codes.take(5).zipWithIndex.map { case (c, i) => s"${k5}0${i + 2}" -> c }: _*))
    if (config.reportDataErrors && notes.nonEmpty) loop.put(k3, notes.map { note =>
      jmap(s"0400 $k3" -> jmap(s"${k3}01" -> note.tag, s"${k3}02" -> note.position, s"${k3}04" -> note.code),
        s"0500 $k4" -> note.elements.map(e => jmap("C03001" -> e.position, "C03002" -> (if (e.component > 0) e.component else null),
          s"${k4}03" -> e.code, s"${k4}04" -> (if (e.data.nonEmpty) e.data.take(99) else null))).asJava)
    }.asJava)
    loop
  }

  private def nextInSet(): Unit = {
    setPosition += 1
    lexer.advance()
  }

  private def startId(comp: StructureComponent): String = comp match {
    case r: ReferenceComponent => r.segment.ident
    case g: GroupComponent => g.lead.segment.ident
    case w: LoopWrapperComponent => w.wrapped.lead.segment.ident
  }

  private def segmentNote(code: String, fail: Boolean, elements: List[ElementNote]): Unit =
    notes += SegmentNote(tag, setPosition, code, fail, elements)

  private def missing(comp: StructureComponent): Unit =
    if (comp.usage == MandatoryUsage) notes += SegmentNote(startId(comp), setPosition, "3", true, Nil)

  /**
   * Parses segments in the order of the items into the map, until one belongs to what follows. A
   * segment that fits neither is noted (unknown, out of order, or over its maximum) and skipped.
   */
  private def parseGroup(items: List[StructureComponent], follow: Set[String], known: Set[String]): util.Map[String, Any] = {
    val map = new util.HashMap[String, Any]()
    var rest = items
    var repeats = 0
    var filled: Option[StructureComponent] = None
    var done = false
    while (!done && !atEnd) {
      rest.indexWhere(comp => startId(comp) == tag) match {
        case -1 if follow(tag) => done = true
        case -1 =>
          filled.filter(comp => startId(comp) == tag) match {
            case Some(_: ReferenceComponent) => segmentNote("5", config.occursFail, Nil)
            case Some(_) => segmentNote("4", config.occursFail, Nil)
            case None if known(tag) => segmentNote("7", config.orderFail, Nil)
            case None => segmentNote("1", config.unknownFail, Nil)
          }
          nextInSet()
        case index =>
          rest.take(index).drop(if (repeats > 0) 1 else 0).foreach(missing)
          if (index > 0) repeats = 0
          rest = rest.drop(index)
          val comp = rest.head
          if (comp.usage == UnusedUsage) segmentNote("2", config.unusedFail, Nil)
          val value = comp match {
            case r: ReferenceComponent => parseSegment(r.segment)
            case g: GroupComponent => parseGroup(g.seq.items, follow ++ rest.map(startId), known)
            case w: LoopWrapperComponent => parseGroup(w.wrapped.seq.items, follow ++ rest.map(startId), known)
          }
          if (comp.count == 1) map.put(comp.key, value)
          else getOrSet(comp.key, new util.ArrayList[Any](), map).add(value)
          repeats += 1
          filled = if (repeats == comp.count) Some(comp) else None
          if (repeats == comp.count) {
            rest = rest.tail
            repeats = 0
          }
      }
    }
    rest.drop(if (repeats > 0) 1 else 0).foreach(missing)
    map
  }

  private def value(e: ElementComponent, text: String, position: Int, component: Int, found: ListBuffer[ElementNote]): Option[Any] = {
    val format = e.element.typeFormat
    def note(code: String, fail: Boolean): Unit = found += ElementNote(position, component, code, fail, text)
    val length = format match {
      case x: X12Format => x.valueLength(text)
      case _ => text.length
    }
    if (length < format.minLength) note("4", config.lengthFail)
    else if (length > format.maxLength) note("5", config.lengthFail)
    def bad(chr: Char) = !config.strChar.allows(chr)
    val checked = if (format.genericType == GenericType.STRING && text.exists(bad)) {
      if (config.substitutionChar >= 0) text.map(chr => if (bad(chr)) config.substitutionChar.toChar else chr)
      else {
        note("6", config.charFail)
        text
      }
    } else text
    val code = format.genericType match {
      case GenericType.DATE => "8"
      case GenericType.DATETIME => "9"
      case _ => "7"
    }
    lexer.tokenBuilder.setLength(0)
    lexer.tokenBuilder.append(checked)
    val saved = lexer.errorHandler
    var valid = true
    lexer.errorHandler = _ => valid = false
    try {
      val parsed = format.parse(lexer)
      if (!valid) note(code, true)
      if (valid) Some(parsed) else None
    } catch {
      case _: Exception =>
        note(code, true)
        None
    } finally lexer.errorHandler = saved
  }

  private def composite(comp: Composite, text: String, position: Int, found: ListBuffer[ElementNote]): util.Map[String, Any] = {
    val parts = lexer.split(text, lexer.componentSeparator)
    val map = new util.HashMap[String, Any]()
    if (parts.length > comp.components.size) found += ElementNote(position, comp.components.size + 1, "13", config.countFail, text)
    comp.components.zipWithIndex.foreach {
      case (e: ElementComponent, index) =>
        val part = if (index < parts.length) parts(index) else ""
        if (part.nonEmpty) value(e, part, position, index + 1, found).foreach(map.put(e.key, _))
        else if (e.usage == MandatoryUsage) found += ElementNote(position, index + 1, "1", true, "")
      case _ =>
    }
    map
  }

  private def parseSegment(segment: Segment): util.Map[String, Any] = {
    val map = new util.HashMap[String, Any]()
    val found = ListBuffer[ElementNote]()
    val values = lexer.segment
    val size = segment.components.size
    if (values.length - 1 > size) found += ElementNote(size + 1, 0, "3", config.countFail, values(size + 1))
    segment.components.zipWithIndex.foreach { case (comp, index) =>
      val position = index + 1
      val text = if (position < values.length) values(position) else ""
      if (text.isEmpty) {
        if (comp.usage == MandatoryUsage) found += ElementNote(position, 0, "1", true, "")
      } else {
        // An ISA11 of 'U' (the standards identifier before 5010) marks no repetition separator.
        val repeats = if (comp.count == 1 || lexer.repetitionSeparator == 'U') Array(text)
        else lexer.split(text, lexer.repetitionSeparator)
        if (comp.count > 1 && repeats.length > comp.count) found += ElementNote(position, 0, "12", config.countFail, text)
        val parsed = repeats.toList.filter(_.nonEmpty).flatMap { rep =>
          comp match {
            case e: ElementComponent => value(e, rep, position, 0, found)
            case c: CompositeComponent => Some(composite(c.composite, rep, position, found))
          }
        }
        (comp, parsed) match {
          case (_, list) if comp.count != 1 => map.put(comp.key, new util.ArrayList[Any](list.asJava))
          case (_: CompositeComponent, List(cmap: util.Map[_, _])) => map.putAll(cmap.asInstanceOf[util.Map[String, Any]])
          case (_, List(single)) => map.put(comp.key, single)
          case _ =>
        }
      }
    }
    segment.rules.filterNot(_.verify(map.containsKey)).foreach { rule =>
      found += ElementNote(segment.components.indexWhere(_.key == rule.keys.head) + 1, 0, if (rule.kind == "E") "10" else "2", true, "")
    }
    if (found.nonEmpty) segmentNote("8", found.exists(_.fail), found.toList)
    nextInSet()
    map
  }
}
