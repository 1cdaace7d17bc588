/*
 * Builds one BLE advertisement record. The scan-record constructor stores the timestamp, address,
 * raw bytes and RSSI, then parses the raw record into name, TX power, manufacturer data, service
 * UUIDs and service data. BleMeasurement also fills the public fields directly when it decodes its
 * binary form, and reads them back when it encodes.
 */
package com.telmeno.models;

import android.util.Log;

import com.telmeno.advertisement.AdvertisementData;
import com.telmeno.advertisement.AdvertisementMap;
import com.telmeno.advertisement.AdvertisementParser;

public class BleAdvertisement {
    public double distance;
    public long timestamp;
    public String address;
    public int rssi;
    public int sequenceNumber;

    public boolean connectable;
	public int flags;

	public byte[] rawScanRecord;
    public String localName;
    public int txPowerLevel;
	public byte[] serviceUuids128;
	public byte[] serviceUuids16;
	public byte[] serviceData;
	public byte[] manufacturerData;

    public BleAdvertisement() {
        distance = 0.0;
        timestamp = 0;
        address = "";
        rawScanRecord = null;
        rssi = 0;
        localName = "";
        serviceUuids128 = null;
        serviceUuids16 = null;
        serviceData = null;
        manufacturerData = null;
        txPowerLevel = 0;
        sequenceNumber = 0;
        connectable = false;
        flags = 0;
    }

    /**
     * super() runs Object's constructor, not the no-argument one here, so any field the parse does
     * not find keeps its Java default: localName stays null rather than empty, and the byte arrays
     * stay null.
     */
    public BleAdvertisement(long ts, String address, byte[] scanRecord, int rssi) {
        super();
        this.timestamp = ts;
        this.address = address;
        this.rawScanRecord = scanRecord;
        this.rssi = rssi;
        this.parseScanRecord();
    }

    private void parseScanRecord ()
    {
        try {
            // AD structures are looked up by numeric type code. Any exception, such as one from a
            // malformed record, goes to the catch below, and fields set before it are kept.
            AdvertisementMap properties = AdvertisementParser.parse(this.rawScanRecord);
            
            // first try to get the COMPLETE name, and if that one doesn't work, get the SHORT name
            AdvertisementData tmpLocalName = properties.get(9);
            if (tmpLocalName == null)
            {
                tmpLocalName = properties.get(8);
            }
            if (tmpLocalName != null)
            {
                // Decoded with the platform default charset.
                this.localName = new String(tmpLocalName.getValue());
            }

            // TX power level
            AdvertisementData tmpTxPowewrLevel = properties.get(10);
            if (tmpTxPowewrLevel != null)
            {
                // Only the first value byte is taken, as a signed Java byte, so 0xF4 becomes -12.
                this.txPowerLevel = tmpTxPowewrLevel.getValue()[0];
            }

            // manufacturer specific data
            AdvertisementData tmpManufacturerSpecificData = properties.get(255);
            if (tmpManufacturerSpecificData != null)
            {
                this.manufacturerData = tmpManufacturerSpecificData.getValue();
            }

            // 128-bit service UUIDs
            AdvertisementData tmpServiceUuids128 = properties.get(7);
            if (tmpServiceUuids128 != null)
            {
                this.serviceUuids128 = tmpServiceUuids128.getValue();
            }

            // 16-bit service UUIDs
            AdvertisementData tmpServiceUuids16 = properties.get(3);
            if (tmpServiceUuids16 != null)
            {
                this.serviceUuids16 = tmpServiceUuids16.getValue();
            }

            // service data
            AdvertisementData tmpServiceData = properties.get(22);
            if (tmpServiceData != null)
            {
                this.serviceData = tmpServiceData.getValue();
            }

        }
        catch (Exception e) {
            // A parsing failure is only logged, and the object is still constructed with partial
            // data.
            Log.w("parseBleDataFromScanRecord:", e.toString());
        }
    }
}
