package org.mule.modules.edi.x12

import java.nio.file.Files

import _root_.org.junit.Assert._
import _root_.org.junit.{After, Test}

class CountersTest {

  private val context = X12Host.startContext(Files.createTempDirectory("counters").toFile)

  private val module = new X12EdiModule {
    setRegistry(X12Host.registry(context))
    doStart()

    def integer(key: String, initial: Int): Int = getNextInteger(key, initial)

    def long(key: String, initial: Long): Long = getNextLong(key, initial)

    def string(key: String, initial: String): String = getNextString(key, initial, 5)

    def increment(value: String): String = incrementString(value, 5)
  }

  @After def stop(): Unit = context.dispose()

  @Test def countersStartAtTheirInitialValueAndCountPerKey(): Unit = {
    assertEquals(List(5, 6, 7), List(module.integer("a", 5), module.integer("a", 5), module.integer("a", 5)))
    assertEquals(1, module.integer("b", 1))
    assertEquals(List(10L, 11L), List(module.long("c", 10L), module.long("c", 10L)))
    assertEquals(List("AB198", "AB199", "AB200"), List.fill(3)(module.string("d", "AB198")))
  }

  @Test def incrementStringKeepsThePrefixAndTheLength(): Unit = {
    assertEquals("AB1", module.increment("AB"))
    assertEquals("AB100", module.increment("AB099"))
    assertEquals("AB000", module.increment("AB999"))
    try {
      module.increment("ABCDE")
      fail("no digit left")
    } catch {
      case _: RuntimeException =>
    }
  }

  @Test def cacheIdentifierAcceptsEachIdentifierOnce(): Unit = {
    assertTrue(module.cacheIdentifier("ZZBUYERZZSELLER1"))
    assertFalse(module.cacheIdentifier("ZZBUYERZZSELLER1"))
    assertTrue(module.cacheIdentifier("ZZBUYERZZSELLER2"))
  }
}
