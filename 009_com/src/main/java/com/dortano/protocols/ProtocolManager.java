/*
 * Subscribes to the BLE characteristics of the connected device according to a protocol version,
 * routes incoming bytes to the matching parser, and writes outgoing data to registered services.
 * All state is static. getInstance creates the single instance and fixes the version on its first
 * call. Later calls ignore their argument, and setVersion changes the version only once an
 * instance exists. subscribeCharacteristics works on the services the connection reports for the
 * current device address. It rebuilds the static service map that sendData reads, and only the
 * TRIVIDIA_BLE branch puts entries in it.
 */
package com.dortano.protocols;

import com.dortano.ble.ProtocolCommand;
import com.dortano.ble.ResponseCommand;
import com.dortano.bluetoothle.BleCharacteristic;
import com.dortano.bluetoothle.BleService;
import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.protocols.gatt.GattUuids;
import com.dortano.protocols.gatt.ServiceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProtocolManager {
    /**
     * Stays null until the first getInstance call. subscribeCharacteristics and sendByte call
     * version.getId(), so getInstance must come first.
     */
    private static ProtocolVersion version = null;

    private static ProtocolManager instance = null;

    /**
     * Maps a ServiceType to the discovered service. It is emptied at the start of every
     * subscribeCharacteristics call.
     */
    private static Map<ServiceType, BleService> services = new HashMap<ServiceType, BleService>();

    private ProtocolManager(ProtocolVersion ver) {
        version = ver;
    }

    private ProtocolManager() {
    }

    public static final UUID weixinServiceUuid = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");

    public static final UUID bleServiceUuid = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

    public static final UUID weixinCharacteristicUuid = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");

    public static final UUID ffe1CharacteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    
    public static final UUID ffe0ServiceUuid = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");

    public static final UUID ffe2CharacteristicUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    public static ProtocolManager getInstance(ProtocolVersion protocolVersion) {
        if (instance == null) {
            instance = new ProtocolManager(protocolVersion);
        }
        return instance;
    }

    public static void setVersion(ProtocolVersion ver) {
        if (null != instance) {
            version = ver;
        }
    }

    /**
     * Case ids follow ProtocolVersion: 0 WL_1, 1 WL_WEIXIN, 2 TRIVIDIA_BLE, 3 WL_WEIXIN_BLE. Case
     * 1 subscribes nothing and leaves the service map empty.
     */
    public void subscribeCharacteristics() {
        services.clear();
        switch (version.getId()) {
            case 0:
                SN_BluetoothLeConnection connection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                String mac = connection.getDeviceAddress();
                List<BleService> srvs = connection.getIBle().getServices(mac);
                for (BleService srv : srvs) {
                	// Only the first FFE0 service is used, because the loop breaks after
                	// configuring it.
                	if (srv.getUuid().equals(ffe0ServiceUuid)){
                		BleCharacteristic readChar = srv.getCharacteristic(ffe1CharacteristicUuid);
                		// Both handles start as FFE1, so FFE1 both receives notifications and
                		// takes writes unless the branch below swaps the write handle.
                		BleCharacteristic writeChar = srv.getCharacteristic(ffe1CharacteristicUuid);
                		connection.startCom();
                		// addresses starting with 'C' are written through FFE2 instead of FFE1
                		if(mac.charAt(0) == 'C'){
                			writeChar = srv.getCharacteristic(ffe2CharacteristicUuid); 
                			connection.getIBle().enableNotification(mac, readChar);
                			connection.setWriteCharacteristic(writeChar);
                		}else {
                			connection.setWriteCharacteristic(writeChar);
                			connection.getIBle().enableNotification(mac, readChar);
                			connection.getIBle().readCharacteristic(mac, readChar);
                		}
                		break;
                	}
                }
                break;
            case 1:
                break;
            case 2:
                // Reuses the connection variable declared in case 0, which is in scope across the
                // whole switch.
                connection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                String macAddress = connection.getDeviceAddress();
                srvs = connection.getIBle().getServices(macAddress);
                for (BleService service : srvs) {
                    // The three checks are independent ifs, so each service is tested against all
                    // three UUIDs. startCom runs only when the 1808 glucose service is present.
                    if (service.getUuid().equals(GattUuids.SERVICE_1808)) {
                        // Registering GLUCOSE here is what lets sendData(GLUCOSE, ...) find a
                        // service. Without this entry that call returns false.
                        services.put(ServiceType.GLUCOSE, service);
                        BleCharacteristic features = service.getCharacteristic(GattUuids.CHAR_2A52);
                        connection.startCom();
                        connection.getIBle().enableIndication(macAddress, features);

                        BleCharacteristic char2A18 = service.getCharacteristic(GattUuids.CHAR_2A18);
                        connection.getIBle().enableNotification(macAddress, char2A18);

                        BleCharacteristic char2A34 = service.getCharacteristic(GattUuids.CHAR_2A34);
                        connection.getIBle().enableNotification(macAddress, char2A34);
                    }
                    if (service.getUuid().equals(GattUuids.SERVICE_CUSTOM_A215)) {
                        services.put(ServiceType.TRIVIDIA_CUSTOM_SERVICE, service);
                        BleCharacteristic characD6D5 = service.getCharacteristic(GattUuids.CHAR_CUSTOM_D6D5);
                        connection.getIBle().enableNotification(macAddress,characD6D5);

                        BleCharacteristic char448A = service.getCharacteristic(GattUuids.CHAR_CUSTOM_448A);
                        connection.getIBle().enableIndication(macAddress,char448A);
                    }
                    if (service.getUuid().equals(GattUuids.SERVICE_180A)) {
                        services.put(ServiceType.DEVICEINFOMARTION, service);
                    }
                }

                break;
            case 3:
                connection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                macAddress = connection.getDeviceAddress();
                // A null address ends the call before any lookup, and the service map stays empty.
                if (null == macAddress) {
                    return;
                }
                // Any exception is logged and swallowed, which can leave writes and indication partly set up.
                try {
                    // This local list shadows the static services map, so this branch never adds
                    // entries to the map.
                    List<BleService> services = connection.getIBle().getServices(macAddress);
                    for (BleService service : services) {
                        if (!service.getUuid().equals(bleServiceUuid))
                            continue;
                        // Inside the FEE7 service, the characteristic with the FEC8 UUID receives
                        // the indication and the FEC7 characteristic becomes the write target.
                        BleCharacteristic characteristic = service.getCharacteristic(weixinServiceUuid);
                        BleCharacteristic writeChar = service.getCharacteristic(weixinCharacteristicUuid);

                        connection.setWriteCharacteristic(writeChar);
                        connection.startCom();
                        connection.getIBle().enableIndication(macAddress, characteristic);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * WL_1 goes to the meter frame parser, and both Weixin versions to the packet parser.
     * TRIVIDIA_BLE drops the byte.
     */
    public void sendByte(byte data) {
        switch (version.getId()) {
            case 0:
                ResponseCommand.parse(data);
                break;
            // Case 1 falls through to case 3, so both versions reach ProtocolCommand.parse.
            case 2:
                break;
            case 1:
            case 3:
                ProtocolCommand.parse(data);
        }
    }

    /**
     * Writes raw bytes to the characteristic tied to a registered service. Example:
     * sendData(GLUCOSE, bytes) finds the 1808 entry, takes code 0, and writes to CHAR_2A52.
     * DEVICEINFOMARTION (code 1) reaches the default branch and returns false. A service type
     * missing from the map also returns false.
     */
    public boolean sendData(ServiceType serviceType, byte[] datas) {
        Object ret = false;
        BleService service;
        if (null == (service = services.get(serviceType))) return false;
        BleCharacteristic characteristic = null;
        switch (serviceType.getCode()) {
            case 0:
                characteristic = service.getCharacteristic(GattUuids.CHAR_2A52);
                break;
            case 2:
                characteristic = service.getCharacteristic(GattUuids.CHAR_CUSTOM_448A);
                break;
            default:
                return (boolean) ret;
        }
        // Returns true once writeCharacteristic returns without throwing. Any exception, or a
        // characteristic absent from the service, yields false.
        try {
            if (null == characteristic)
                return false;
            characteristic.setValue(datas);
            SN_BluetoothLeConnection connection = SN_BluetoothLeConnection.getBlueToothBleConnection();
            connection.getIBle().writeCharacteristic(connection.getDeviceAddress(), characteristic, "");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return (boolean) ret;
        }
    }
}
