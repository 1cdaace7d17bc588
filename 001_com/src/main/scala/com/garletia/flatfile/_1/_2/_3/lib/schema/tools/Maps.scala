/*
 * Marker trait with no members, mixed into JsonWriter and its companion.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

trait Maps
