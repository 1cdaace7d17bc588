/*
 * Hands back the structure given at construction for any MSH map and never reads the map.
 */
package com.garletia.flatfile._1._2._3.lib.schema.tools

import java.util.{Map => JMap}

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema.Structure
import com.garletia.flatfile._1._2._3.lib.schema.HL7EnvelopeHandler

class DefaultHL7EnvelopeHandler(structure: Structure) extends HL7EnvelopeHandler {

  override def handleMsh(msh: JMap[String, Any]): Structure = {
    structure
  }

}
