/*
 * Bundles seven ...Fail flags, the reportDataErrors and generate999 flags, an Int substitutionChar
 * and a CharacterRestriction into one value, with no checks on any field.
 */
package com.garletia.flatfile._1._2._3.lib.schema

import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants.CharacterRestriction

/**
 * As a case class, a variant that differs in one field can be made with copy.
 */
case class X12ParserConfig(
                            lengthFail:  Boolean,
                            charFail:    Boolean,
                            countFail:   Boolean,
                            unknownFail: Boolean,
                            orderFail:   Boolean,
                            unusedFail:  Boolean,
                            occursFail:  Boolean,
                            reportDataErrors: Boolean,
                            generate999: Boolean,
                            substitutionChar: Int,
                            strChar: CharacterRestriction) {
}
