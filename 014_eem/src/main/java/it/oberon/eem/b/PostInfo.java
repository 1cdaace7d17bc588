package it.oberon.eem.b;

import it.oberon.eem.AppConfig;
import it.oberon.eem.network.NetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Registration of this device for the customer code: sent with its XML as attachment (xmlReg.xml).
 */
public final class PostInfo extends PortalRequest {

	public PostInfo(String id, String name) {
		super("PostInfo", "identifier", id, "systemname", name, "customerCode", AppConfig.userCode);
	}

	public void saveToFile() throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(AppConfig.serviceLabel + "xmlReg.xml"), "UTF-8");
		try {
			out.write(toXml());
		} finally {
			out.close();
		}
	}

	/** The installation this registration comes from. */
	public String toInfoXml() {
		return new PortalRequest("Info", "productName", AppConfig.productName, "version", AppConfig.version,
				"osName", System.getProperty("os.name"), "ipAddress", NetworkInfo.ipAddr).toXml();
	}

	/** The document element of an XML text. */
	public static Element parseXml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
