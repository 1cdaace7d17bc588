/*
 * Pairs an EDI form with a version and lets the form derive the version key.
 */
package com.garletia.flatfile._1._2._3.lib.schema

case class EdiSchemaVersion(ediForm: EdiSchema.EdiForm, version: String) {
  /**
   * The key's format comes entirely from ediForm's versionKey.
   */
  def versionKey: String = ediForm.versionKey(version)
}
