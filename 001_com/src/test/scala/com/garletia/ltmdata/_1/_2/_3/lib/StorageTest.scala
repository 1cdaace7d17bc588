package com.garletia.ltmdata._1._2._3.lib

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.math.{BigDecimal, BigInteger}
import java.nio.file.Files
import java.util.{GregorianCalendar, TimeZone}

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class StorageTest {

  private val directory = Files.createTempDirectory("ltmdata").toFile
  private val descriptor = new MapDescriptor(Vector("flag", "count", "total", "big", "amount", "when", "number", "values"))

  private def calendar = {
    val cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"))
    cal.setTimeInMillis(1700000000000L)
    cal
  }

  private def values(ctx: StorageContext, count: Int): StorableValueSeq = {
    val seq = ctx.newValueSeq()
    (1 to count).foreach(i => seq.add(if (i % 2 == 0) Long.box(i * 1000000000000L) else Int.box(i)))
    seq
  }

  private def mixedMap(ctx: StorageContext, seqSize: Int): StorableMap = {
    val map = new StorableMap(descriptor)
    map.put("flag", java.lang.Boolean.TRUE)
    map.put("count", Int.box(42))
    map.put("total", Long.box(5000000000L))
    map.put("big", new BigInteger("123456789012345678901234567890"))
    map.put("amount", new BigDecimal("-1234.5678"))
    map.put("when", calendar)
    map.put("number", spire.math.Number(77L))
    map.put("values", values(ctx, seqSize))
    map
  }

  private def roundTrip(map: StorableMap, ctx: StorageContext): StorableMap = {
    val bytes = new ByteArrayOutputStream
    map.write(new DataOutputStream(bytes))
    val copy = new StorableMap(descriptor)
    copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray)), ctx)
    copy
  }

  @Test def mapOfMixedValuesReadsBackWhole(): Unit = {
    val ctx = new StorageContext(None, directory)
    val map = mixedMap(ctx, 6)
    val copy = roundTrip(map, ctx)
    assertEquals(map, copy)
    assertEquals(calendar.getTimeZone, copy.get("when").get.asInstanceOf[GregorianCalendar].getTimeZone)
    assertEquals(List(1, 2000000000000L, 3), copy.get("values").get.asInstanceOf[StorableValueSeq].iterator.asScala.take(3).toList)
  }

  @Test def sequencePastTheLimitMovesToAFileAndReadsBack(): Unit = {
    val ctx = new StorageContext(Some(100), directory)
    val seq = values(ctx, 4)
    assertEquals(64 + 4 + 8 + 4 + 8, seq.memSize())
    (5 to 30).foreach(i => seq.add(Int.box(i)))
    assertEquals(0, seq.memSize())
    assertEquals(30, seq.size)
    assertEquals(Int.box(17), seq.get(16))
    assertEquals(Long.box(2000000000000L), seq.get(1))
    val map = mixedMap(ctx, 40)
    assertTrue(map.get("values").get.asInstanceOf[StorableValueSeq].memSize() == 0)
    val copy = roundTrip(map, ctx)
    assertEquals(map, copy)
    assertEquals(Int.box(39), copy.get("values").get.asInstanceOf[StorableValueSeq].get(38))
  }

  @Test def aFileSequenceReadBackTakesNewItemsAfterItsOwn(): Unit = {
    val ctx = new StorageContext(Some(100), directory)
    val copy = roundTrip(mixedMap(ctx, 40), ctx).get("values").get.asInstanceOf[StorableValueSeq]
    copy.add(Int.box(-1))
    assertEquals(List(1, 2000000000000L, 3), copy.iterator.asScala.take(3).toList)
    assertEquals(Int.box(-1), copy.get(40))
  }

  @Test def memoryAccountingFollowsPutReplaceAndRemove(): Unit = {
    val map = new StorableMap(descriptor)
    assertEquals(StorableMap.baseMemoryUse, map.memSize)
    map.put("count", Int.box(1))
    assertEquals(68, map.memSize)
    map.put("count", Long.box(1))
    assertEquals(72, map.memSize)
    map += ("flag" -> java.lang.Boolean.FALSE)
    assertEquals(73, map.memSize)
    map.remove("count")
    assertEquals(65, map.memSize)
    val ctx = new StorageContext(Some(10000), directory)
    val inner = values(ctx, 3)
    val outer = ctx.newValueSeq()
    outer.add(inner)
    assertEquals(StorableSeq.baseMemoryUse + inner.memSize(), outer.memSize())
  }

  @Test def unsupportedValuesAndUnknownKeysAreRefused(): Unit = {
    val out = new DataOutputStream(new ByteArrayOutputStream)
    val strange = new StorableMap(descriptor)
    strange.put("flag", "text")
    val unknown = new StorableMap(descriptor)
    unknown.put("other", Int.box(1))
    for (map <- List(strange, unknown)) {
      try {
        map.write(out)
        fail("refused")
      } catch {
        case _: IllegalStateException =>
      }
    }
  }
}
