package com.telmeno.models;

import com.telmeno.helpers.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MemsBatch extends Measurement {

    private boolean	bit0Flag;
    private boolean	bit2Flag;
    private boolean	bit1Flag;
    private boolean	bit4Flag;
    private boolean	bit3Flag;
    private long	lastTimestamp;
    private int		expectedSize;
    private Vector<MemsReading> entries;

    public MemsBatch()
    {
        bit0Flag = false;
        bit2Flag = false;
        bit1Flag = false;
        bit4Flag = false;
        bit3Flag = false;
        expectedSize = 0;
        lastTimestamp = 0;
        entries = new Vector<MemsReading>();
    }

    /**
     * lastTimestamp follows the most recently added reading, not the largest timestamp.
     */
    public void addEntry(MemsReading reading)
    {
        entries.add(reading);
        lastTimestamp = reading.timestamp;
    }

    public byte[] toBytes()
    {
        // 1 byte : SensorReadingTypes flags
        // 2 bytes : amount of reading entries
        // Each entry : 80 bytes
        // 8 bytes : time
        // 60 bytes : 15 values X 4 bytes
        // 12 bytes : 6 values X 2 bytes
        int size = 3 + ((entries == null)?0:entries.size()*80);
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(size);
        DataOutputStream binary = new DataOutputStream(byteArray);
        // Each bit is set when its flag is false. All false gives 0x1F (31); all true gives 0.
        byte flags = (byte)((bit0Flag?0:1) + ((bit1Flag?0:1)<<1) + ((bit2Flag?0:1)<<2) + ((bit3Flag?0:1)<<3) + ((bit4Flag?0:1)<<4));
        try {
            binary.writeByte(flags);
            // The count is written as 16 bits, so only its low 16 bits survive above 65535.
            binary.writeShort(getEntryCount());
            // Each entry is 8 + 15 * 4 + 6 * 2 = 80 bytes. Two entries give 3 + 160 = 163 bytes in
            // total.
            for(MemsReading entry : entries) {
                binary.writeLong(entry.timestamp);
                // Scaled by 1e7 and truncated: 1.5 becomes 15000000. The cast saturates, so
                // magnitudes above about 214.7 are clamped to the int limits.
                binary.writeInt((int)(entry.value1*10000000));
                binary.writeInt((int)(entry.value2*10000000));
                binary.writeInt((int)(entry.value3*10000000));

                // The wire order is 1-3, 7-9, 4-6, 10-15. Readers rely on this order, not on the
                // field numbering.
                binary.writeInt((int)(entry.value7*10000000));
                binary.writeInt((int)(entry.value8*10000000));
                binary.writeInt((int)(entry.value9*10000000));

                binary.writeInt((int)(entry.value4*10000000));
                binary.writeInt((int)(entry.value5*10000000));
                binary.writeInt((int)(entry.value6*10000000));

                binary.writeInt((int)(entry.value10*10000000));
                binary.writeInt((int)(entry.value11*10000000));
                binary.writeInt((int)(entry.value12*10000000));

                binary.writeInt((int)(entry.value13*10000000));
                binary.writeInt((int)(entry.value14*10000000));
                binary.writeInt((int)(entry.value15*10000000));
                // Scaled by 100: 12.34 becomes 1234. Outside about ±327.67 the value does not fit
                // in 16 bits.
                binary.writeShort((short)(entry.shortValue1*100));
                binary.writeShort((short)(entry.shortValue2*100));
                binary.writeShort((short)(entry.shortValue3*100));
                binary.writeShort((short)(entry.shortValue4*100));
                binary.writeShort((short)(entry.shortValue5*100));
                binary.writeShort((short)(entry.shortValue6*100));
            }
            // A size mismatch is only logged; the bytes are still returned.
            if (binary.size() != size)
                Logger.logError(getClass().getName(), " We only send " + binary.size() + "/" + size + " bytes, something's wrong!");
            binary.flush();
            binary.close();
        } catch (IOException e) {
            // expectedSize keeps its previous value when serialization fails.
            return null;
        }
        expectedSize = size;
        return byteArray.toByteArray();
    }

    public int getEntryCount() {
        return (entries == null)?0:entries.size();
    }

    public void setBit0Flag(boolean bit0Flag) {
        this.bit0Flag = bit0Flag;
    }

    public void setBit2Flag(boolean bit2Flag) {
        this.bit2Flag = bit2Flag;
    }

    public void setBit1Flag(boolean bit1Flag) {
        this.bit1Flag = bit1Flag;
    }

    public void setBit4Flag(boolean bit4Flag) {
        this.bit4Flag = bit4Flag;
    }

    public void setBit3Flag(boolean bit3Flag) {
        this.bit3Flag = bit3Flag;
    }
}
