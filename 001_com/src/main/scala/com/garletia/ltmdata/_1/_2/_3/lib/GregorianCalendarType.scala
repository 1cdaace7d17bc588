/*
 * Serializes GregorianCalendar values as their time zone ID followed by epoch milliseconds; read
 * restores the zone first so the instant is set on a calendar in that zone.
 */
package com.garletia.ltmdata._1._2._3.lib

import java.io.DataInput
import java.io.DataOutput
import java.util.GregorianCalendar
import java.util.TimeZone

case object GregorianCalendarType extends ItemType[GregorianCalendar](classOf[GregorianCalendar]) {

  def write(v: Any, os: DataOutput) = {
    val cal = v.asInstanceOf[GregorianCalendar]
    os.writeUTF(cal.getTimeZone().getID())
    os.writeLong(cal.getTimeInMillis())
  }

  def read(is: DataInput, ctx: StorageContext): GregorianCalendar = {
    val zone = TimeZone.getTimeZone(is.readUTF())
    val cal = new GregorianCalendar(zone)
    cal.setTimeInMillis(is.readLong())
    cal
  }

}
