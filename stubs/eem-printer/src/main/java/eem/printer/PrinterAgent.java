// Stand-in for a network printer: its SNMP agent (snmp4j-agent), read-only, community "public", v1 and v2c.
package eem.printer;

import java.io.File;
import java.io.IOException;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Answers the system group and, for one printer: its Host Resources printer entry (status, and
 * the detected error state as a bit string) and Printer MIB objects (serial number, page count,
 * toner description and level).
 */
public final class PrinterAgent extends BaseAgent {

    private final UdpAddress address;
    private final String serial;
    private final long pages;

    /** address such as "127.0.0.1/161" (port 0: any free one, see getAddress). */
    public PrinterAgent(String address, String serial, long pages) throws IOException {
        super(File.createTempFile("eem-printer", ".boot"), null,
                new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
        getBootCounterFile().deleteOnExit();
        this.address = new UdpAddress(address);
        this.serial = serial;
        this.pages = pages;
        setSysDescr(new OctetString("Printer " + serial));
    }

    /** Binds the port and answers requests until stop. */
    public void begin() throws IOException {
        init();
        finishInit();
        run();
    }

    /** The address it listens on. */
    public UdpAddress getAddress() {
        return (UdpAddress) transportMappings[0].getListenAddress();
    }

    @Override
    protected void initTransportMappings() throws IOException {
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(address);
        transportMappings = new TransportMapping[] { udp };
    }

    @Override
    protected void registerManagedObjects() {
        // Every value here is fixed when the agent starts and nothing changes it afterwards, so
        // each walk reads the same status, error state, toner level and page count. On a working
        // printer, the Printer MIB's prtMarkerLifeCount rises as pages are printed.
        try {
            scalar("1.3.6.1.2.1.25.3.5.1.1.1", new Integer32(3));                       // hrPrinterStatus: idle
            scalar("1.3.6.1.2.1.25.3.5.1.2.1", new OctetString(new byte[] { 0x04, 0x00 })); // hrPrinterDetectedErrorState: low toner
            scalar("1.3.6.1.2.1.43.5.1.1.17.1", new OctetString(serial));               // prtGeneralSerialNumber
            scalar("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(pages));                // prtMarkerLifeCount
            scalar("1.3.6.1.2.1.43.11.1.1.6.1.1", new OctetString("Black Toner"));      // prtMarkerSuppliesDescription
            scalar("1.3.6.1.2.1.43.11.1.1.9.1.1", new Integer32(15));                   // prtMarkerSuppliesLevel
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void scalar(String oid, Variable value) throws Exception {
        server.register(new MOScalar<Variable>(new OID(oid), MOAccessImpl.ACCESS_READ_ONLY, value), null);
    }

    @Override
    protected void unregisterManagedObjects() {
    }

    @Override
    protected void addUsmUser(USM usm) {
    }

    @Override
    protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
    }

    @Override
    protected void addViews(VacmMIB vacm) {
        OctetString group = new OctetString("printerGroup");
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString("public"), group, StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("public"), group, StorageType.nonVolatile);
        vacm.addAccess(group, new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
                MutableVACM.VACM_MATCH_EXACT, new OctetString("readView"), new OctetString(), new OctetString(),
                StorageType.nonVolatile);
        vacm.addViewTreeFamily(new OctetString("readView"), new OID("1.3"), new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
    }

    @Override
    protected void addCommunities(SnmpCommunityMIB communityMIB) {
        communityMIB.addSnmpCommunityEntry(new OctetString("public"), new OctetString("public"),
                new OctetString("public"), agent.getContextEngineID(), new OctetString(), new OctetString(),
                StorageType.nonVolatile);
    }

    /** args: address (default 127.0.0.1/161), serial number, page count. */
    public static void main(String[] args) throws Exception {
        PrinterAgent printer = new PrinterAgent(args.length > 0 ? args[0] : "127.0.0.1/161",
                args.length > 1 ? args[1] : "SN-0001", args.length > 2 ? Long.parseLong(args[2]) : 1234);
        printer.begin();
        System.out.println("printer :: SNMP agent on " + printer.getAddress());
        Thread.currentThread().join();
    }
}
