/*
 * Collects BLE advertisements and converts them to and from two binary layouts. The byte-array
 * constructor reads fixed 18-byte records (timestamp, sequence number, RSSI) until the data runs
 * out, and addAdvertisement appends each one while tracking the count and last timestamp. toBytes
 * writes a different, tagged layout: a length header, an advertisement count, then for each
 * advertisement a timestamp and a counted list of type-length-value fields. calculateLength
 * computes that size first.
 */
package com.telmeno.models;

import com.telmeno.helpers.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BleMeasurement extends Measurement {
    /**
     * Kept in insertion order. Vector synchronizes each single call, but not a sequence of calls
     * such as the encode loop.
     */
    private Vector<BleAdvertisement> advertisements;
    /**
     * Counts calls to addAdvertisement; the encoder writes the vector's size instead of this
     * field.
     */
    private short count = 0;
    private long lastTimestamp = 0;

    public BleMeasurement() {
        advertisements = new Vector<BleAdvertisement>();
    }

    public BleMeasurement(byte[] data) {
        advertisements = new Vector<BleAdvertisement>();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The loop bound is the total byte count, which is more than the number of 18-byte
            // records. Decoding therefore really stops when readByte throws EOFException, an
            // IOException, past the end, and a trailing partial record is dropped.
            int available = bais.available();

            for( int i = 0; i < available; i++ )
            {
                BleAdvertisement advertisement = new BleAdvertisement();
                // TIMESTAMP 64
                byte[] timestampData = { 0, 0, 0, 0, 0, 0, 0, 0 };
                for (int j = 0; j < timestampData.length; j++ ) {
                    timestampData[j] = dis.readByte();
                }
                // Example: bytes 10 27 00 00 00 00 00 00 give 0x2710 = 10000.
                long timestamp = 0;

                // little-endian, each byte masked to stay unsigned
                timestamp =
                ((long)timestampData[0] & 0xFF) +
                (((long)timestampData[1] & 0xFF) << 8) +
                (((long)timestampData[2] & 0xFF) << 16) +
                (((long)timestampData[3] & 0xFF) << 24) +
                (((long)timestampData[4] & 0xFF) << 32) +
                (((long)timestampData[5] & 0xFF) << 40) +
                (((long)timestampData[6] & 0xFF) << 48) +
                (((long)timestampData[7] & 0xFF) << 56);

                // SEQUENCE NUMBER 32
                byte[] sequenceNumberData = { 0, 0, 0, 0, 0, 0 };
                for (int j = 0; j < sequenceNumberData.length; j++ ) {
                    sequenceNumberData[j] = dis.readByte();
                }
                // Bytes 00 00 00 00 01 02 give 0x0102 = 258; the first two bytes are read only to
                // move the stream forward.
                int sequenceNumber = 0;

                // big-endian value taken from the last four of the six bytes
                sequenceNumber =
                        (int)((long)sequenceNumberData[5] & 0xFF) +
                (int)(((long)sequenceNumberData[4] & 0xFF) << 8) +
                (int)(((long)sequenceNumberData[3] & 0xFF) << 16) +
                (int)(((long)sequenceNumberData[2] & 0xFF) << 24);

                // RSSI 32
                byte[] rssiData = { 0, 0, 0, 0 };
                for (int j = 0; j < rssiData.length; j++ )
                {
                    rssiData[j] = dis.readByte();  	
                }

                // Bytes FF FF FF FF give -1 after the int casts, because the top byte shifted by
                // 24 lands in the sign bit.
                int rssi = 0;

                // little-endian
                rssi =
                        (int)((long)rssiData[0] & 0xFF) +
                		(int)(((long)rssiData[1] & 0xFF) << 8) +
                		(int)(((long)rssiData[2] & 0xFF) << 16) +
                		(int)(((long)rssiData[3] & 0xFF) << 24);
                		// Only these three fields come from this layout. Address, name and the
                		// rest keep the no-argument defaults, so re-encoding writes just the
                		// timestamp and RSSI field for each advertisement.
                		advertisement.timestamp = timestamp;
                		advertisement.rssi = rssi;
                		advertisement.sequenceNumber = sequenceNumber;

                // add advertisement to vector
                addAdvertisement(advertisement);
            }
        }
        catch (IOException e) {
            // end of data reached
        }
    }

    /**
     * lastTimestamp follows the most recently added advertisement, not the largest timestamp seen.
     */
    public void addAdvertisement(BleAdvertisement advertisement) {
        advertisements.add(advertisement);
        count++;
        lastTimestamp = advertisement.timestamp;
    }

    /**
     * Must match toBytes field for field. Each advertisement costs 14 fixed bytes (timestamp,
     * field count, RSSI field), and each optional field present adds 3 bytes of type and length
     * plus its data. Example: one advertisement with only address "AA:BB" gives 4 + 14 + 3 + 5 =
     * 26.
     */
    public int calculateLength() {
        // Summed in an int; the length header written by toBytes keeps only two bytes of it.
        int length = 2;  // to store length of bytes
        length += 2;  	   // to store number of devices
        for (BleAdvertisement advertisement : advertisements) {
            length += 8; //timestamp
            length += 1; // the field count
            length += 1; // rssi type field
            length += 2; // rssi length field
            length += 2; // rssi data field
            // These string conditions must match those in toBytes exactly, or the header length
            // and the bytes written disagree.
            if (advertisement.address != null && !advertisement.address.equalsIgnoreCase("")) {
                length += 1; // field type
                length += 2; // field length
                // String length counts chars, which agrees with toBytes because writeBytes emits
                // one byte per char.
                length += advertisement.address.length(); // field data
            }
            if (advertisement.localName != null && !advertisement.localName.equalsIgnoreCase("")) {
                length += 1; // field type
                length += 2; // field length
                length += advertisement.localName.length(); // field data
            }
            if (advertisement.serviceUuids128 != null) {
                length += 1; // field type
                length += 2; // field length
                length += advertisement.serviceUuids128.length; // field data
            }
            if (advertisement.serviceUuids16 != null) {
                length += 1; // field type
                length += 2; // field length
                length += advertisement.serviceUuids16.length; // field data
            }
            // A TX power of exactly 0 counts as absent and is not encoded.
            if (advertisement.txPowerLevel != 0) {
                length += 1; // field type
                length += 2; // field length
                length += 1; // field data
            }
            if (advertisement.manufacturerData != null) {
                length += 1; // field type
                length += 2; // field length
                length += advertisement.manufacturerData.length; // field data
            }
            if (advertisement.serviceData != null) {
                length += 1; // field type
                length += 2; // field length
                length += advertisement.serviceData.length; // field data
            }
        }
        return length;
    }

    public byte[] toBytes() {

        int length = calculateLength();
        // The computed length is only a starting capacity; the stream grows if more is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // For example, a total of 65540 would go out as 4.
            dos.writeShort(length);     // 2 Bytes
            // Only the low 16 bits of the advertisement count are written.
            dos.writeShort(getAdvertisementCount()); // 2 Bytes
            for (BleAdvertisement advertisement : advertisements) {
                dos.writeLong(advertisement.timestamp);
                // Counted with the same tests used for writing below, so the receiver knows how
                // many type-length-value fields follow the timestamp. The RSSI field always comes
                // first and is sent as its absolute value, so -70 goes out as 70.
                byte fieldCount = 1;         // rssi is always sent
                if (advertisement.address != null && !advertisement.address.equalsIgnoreCase("")) {
                    fieldCount++;
                }
                if (advertisement.localName != null && !advertisement.localName.equalsIgnoreCase("")) {
                    fieldCount++;
                }
                if (advertisement.serviceUuids128 != null) {
                    fieldCount++;
                }
                if (advertisement.serviceUuids16 != null) {
                    fieldCount++;
                }
                if (advertisement.txPowerLevel != 0) {
                    fieldCount++;
                }
                if (advertisement.serviceData != null) {
                    fieldCount++;
                }
                if (advertisement.manufacturerData != null) {
                    fieldCount++;
                }
                // the field count in this advert
                dos.writeByte(fieldCount);
                // type = rssi
                dos.writeByte(1);
                // advert length
                dos.writeShort((short)2);
                // payload
                dos.writeShort((short) Math.abs(advertisement.rssi));
                // Length and payload come from the same String, so they agree; writeBytes drops
                // the high byte of characters above 0xFF.
                if (advertisement.address != null && !advertisement.address.equalsIgnoreCase("")) {
                    // type
                    dos.writeByte((byte)0x09);
                    // advert length
                    dos.writeShort((short) advertisement.address.length());
                    // payload
                    dos.writeBytes(advertisement.address);
                }
                if (advertisement.localName != null && !advertisement.localName.equalsIgnoreCase("")) {
                    // type
                    dos.writeByte((byte)0x02);
                    // advert length
                    dos.writeShort((short) advertisement.localName.length());
                    // payload
                    dos.writeBytes(advertisement.localName);
                }
                if (advertisement.serviceUuids128 != null) {
                    // type
                    dos.writeByte((byte)0x03);
                    // advert length
                    dos.writeShort((short) advertisement.serviceUuids128.length);
                    // payload
                    dos.write(advertisement.serviceUuids128);
                }
                if (advertisement.serviceUuids16 != null) {
                    // type
                    dos.writeByte((byte)0x18);
                    // advert length
                    dos.writeShort((short) advertisement.serviceUuids16.length);
                    // payload
                    dos.write(advertisement.serviceUuids16);
                }
                if (advertisement.txPowerLevel != 0) {
                    // type
                    dos.writeByte(0x04);
                    // advert length
                    dos.writeShort(1);
                    // payload
                    dos.writeByte((byte) advertisement.txPowerLevel);
                }
                // Manufacturer data is written before service data here, while the counting above
                // tests them in the other order. Only the total count matters, so the two orders
                // do not conflict.
                if (advertisement.manufacturerData != null) {
                    // type
                    dos.writeByte(0x05);
                    // advert length
                    dos.writeShort((short) advertisement.manufacturerData.length);
                    // payload
                    dos.write(advertisement.manufacturerData);
                }
                if (advertisement.serviceData != null) {
                    // type
                    dos.writeByte(0x06);
                    // advert length
                    dos.writeShort((short) advertisement.serviceData.length);
                    // payload
                    dos.write(advertisement.serviceData);
                }
            }

            // A mismatch between computed and written sizes is only logged, and the bytes are
            // still returned.
            if (dos.size() != length) {
                Logger.log(this.getClass().getName(), " We only send "+dos.size()+"/"+length+" bytes, something's wrong!");
            }

            dos.flush();
            dos.close();

        }
        catch (IOException e)
        {
            // Returns null on an I/O failure, so callers need to check for it.
            return null;
        }
 
        this.count = (short)length;
        return baos.toByteArray();
    }

    public int getAdvertisementCount() {
        return this.advertisements == null ? 0 : this.advertisements.size();
    }

    public long getLastTimestamp() {
        return this.lastTimestamp;
    }
}
