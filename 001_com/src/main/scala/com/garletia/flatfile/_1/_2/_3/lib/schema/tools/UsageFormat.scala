/*
 * Abstract base class with no members; PackedDecimalUsage extends it.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

abstract class UsageFormat
