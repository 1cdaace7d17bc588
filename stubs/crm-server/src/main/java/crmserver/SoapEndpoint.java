// Stand-in for the CRM's SOAP partner endpoint: login, getServerTimestamp and logout.
package crmserver;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SoapEndpoint extends HttpServlet {
    private static final String PARTNER = "urn:partner.soap.sforce.com";
    private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\""
            + PARTNER + "\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

    private final CrmServer crm;

    SoapEndpoint(CrmServer crm) {
        this.crm = crm;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Element operation;
        try {
            InputStream body = "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding")) ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
            Document document = parse(body);
            operation = (Element) ((Element) document.getElementsByTagNameNS("*", "Body").item(0)).getElementsByTagNameNS(PARTNER, "*").item(0);
        } catch (Exception e) {
            fault(response, "UnexpectedErrorFault", "UNKNOWN_EXCEPTION", "Unreadable request: " + e.getMessage());
            return;
        }
        String name = operation.getLocalName();
        crm.count(name);
        if ("login".equals(name)) {
            login(text(operation, "username"), text(operation, "password"), request, response);
            return;
        }
        // The session id comes from the first element named sessionId anywhere in the envelope,
        // while the real partner API reads it from the SessionHeader.
        String sessionId = text(operation.getOwnerDocument().getDocumentElement(), "sessionId");
        String username = crm.sessionUser(sessionId);
        if (username == null) {
            fault(response, "UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
        } else if ("logout".equals(name)) {
            crm.endSession(sessionId);
            answer(response, "<logoutResponse/>");
        } else if (crm.user(username).passwordExpired) {
            fault(response, "UnexpectedErrorFault", "INVALID_OPERATION_WITH_EXPIRED_PASSWORD", "The users password has expired, you must call SetPassword before attempting any other API operations");
        } else if ("getServerTimestamp".equals(name)) {
            answer(response, "<getServerTimestampResponse><result><timestamp>"
                    + ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                    + "</timestamp></result></getServerTimestampResponse>");
        } else {
            // Other partner operations, such as query, which the real API carries out, get this
            // fault here.
            fault(response, "UnexpectedErrorFault", "INVALID_OPERATION", "Operation not served here: " + name);
        }
    }

    /**
     * The password must be followed by the user's security token. An expired password still logs
     * in, flagged, and its session only serves logout.
     */
    private void login(String username, String password, HttpServletRequest request, HttpServletResponse response) throws IOException {
        CrmServer.User user = crm.user(username);
        if (user == null || !user.passwordMatches(password)) {
            fault(response, "LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
            return;
        }
        String version = request.getPathInfo().replaceAll("^/u/([^/]+).*$", "$1");
        // Unlike the real login response, sandbox is always false and userInfo holds only the org
        // id, user id and user name.
        answer(response, "<loginResponse><result><metadataServerUrl>" + crm.getUrl() + "/services/Soap/m/" + version + "/" + CrmServer.ORG_ID
                + "</metadataServerUrl><passwordExpired>" + user.passwordExpired + "</passwordExpired><sandbox>false</sandbox><serverUrl>"
                + crm.getLoginUrl(version) + "/" + CrmServer.ORG_ID + "</serverUrl><sessionId>" + crm.newSession(username) + "</sessionId><userId>"
                + user.id + "</userId><userInfo><organizationId>" + CrmServer.ORG_ID + "</organizationId><userId>" + user.id + "</userId><userName>"
                + escape(username) + "</userName></userInfo></result></loginResponse>");
    }

    /**
     * Reads a namespace-aware document; a DOCTYPE is refused.
     */
    static Document parse(InputStream input) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(input);
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void answer(HttpServletResponse response, String body) throws IOException {
        response.setContentType("text/xml; charset=UTF-8");
        response.getWriter().write(String.format(ENVELOPE, body));
    }

    private static void fault(HttpServletResponse response, String type, String code, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        answer(response, "<soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + escape(message)
                + "</faultstring><detail><sf:" + type + " xsi:type=\"sf:" + type + "\"><sf:exceptionCode>" + code
                + "</sf:exceptionCode><sf:exceptionMessage>" + escape(message) + "</sf:exceptionMessage></sf:" + type + "></detail></soapenv:Fault>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
