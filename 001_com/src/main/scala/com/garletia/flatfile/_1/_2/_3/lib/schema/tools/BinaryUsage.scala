/*
 * Supplies one shared UsageFormat object that adds no members of its own.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

object BinaryUsage extends UsageFormat
