// Stand-in for the CRM's OAuth 2 token endpoint: password, JWT bearer and SAML 2 bearer grants.
package crmserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TokenEndpoint extends HttpServlet {
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final CrmServer crm;

    TokenEndpoint(CrmServer crm) {
        this.crm = crm;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String grant = String.valueOf(request.getParameter("grant_type"));
        String username;
        try {
            if ("password".equals(grant)) {
                username = password(request);
            } else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant)) {
                username = jwt(request.getParameter("assertion"));
            } else if ("urn:ietf:params:oauth:grant-type:saml2-bearer".equals(grant)) {
                username = saml(request.getParameter("assertion"));
            } else {
                // This stub refuses every other grant type as unsupported_grant_type, including
                // authorization_code and refresh_token, which an OAuth 2 token server normally
                // handles.
                refuse(response, "unsupported_grant_type", "grant type not supported");
                return;
            }
        } catch (Exception e) {
            username = null;
        }
        if (username == null) {
            refuse(response, "invalid_grant", "authentication failure");
            return;
        }
        Map<String, Object> token = new HashMap<>();
        token.put("access_token", crm.newSession(username));
        token.put("instance_url", crm.getUrl());
        token.put("id", crm.getUrl() + "/id/" + CrmServer.ORG_ID + "/" + crm.user(username).id);
        token.put("token_type", "Bearer");
        token.put("issued_at", String.valueOf(System.currentTimeMillis()));
        // No Cache-Control: no-store header is set, though OAuth 2 requires one on token
        // responses.
        write(response, HttpServletResponse.SC_OK, token);
    }

    private String password(HttpServletRequest request) {
        CrmServer.ConnectedApp app = crm.app(request.getParameter("client_id"));
        String username = request.getParameter("username");
        CrmServer.User user = crm.user(username);
        boolean valid = app != null && app.consumerSecret != null && app.consumerSecret.equals(request.getParameter("client_secret"))
                && user != null && user.passwordMatches(String.valueOf(request.getParameter("password")));
        return valid ? username : null;
    }

    /**
     * A JWT signed with RS256 by the connected app named in "iss", for the user in "sub", for this
     * server as "aud", not yet expired.
     */
    private String jwt(String assertion) throws Exception {
        String[] parts = assertion.split("\\.");
        Map<?, ?> claims = (Map<?, ?>) JSON.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        CrmServer.ConnectedApp app = crm.app((String) claims.get("iss"));
        if (app == null || app.certificate == null) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(app.certificate.getPublicKey());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        boolean valid = signature.verify(Base64.getUrlDecoder().decode(parts[2]))
                && crm.getUrl().equals(claims.get("aud"))
                && ((Number) claims.get("exp")).longValue() > Instant.now().getEpochSecond();
        return valid && crm.user((String) claims.get("sub")) != null ? (String) claims.get("sub") : null;
    }

    /**
     * A SAML 2 assertion whose enveloped signature, covering the whole assertion, was made by the
     * connected app named as Issuer; the NameID is the user, the Audience this server.
     */
    private String saml(String assertion) throws Exception {
        Document document = SoapEndpoint.parse(new ByteArrayInputStream(Base64.getUrlDecoder().decode(assertion)));
        Element root = document.getDocumentElement();
        root.setIdAttribute("ID", true);
        CrmServer.ConnectedApp app = crm.app(text(root, "Issuer"));
        Element signatureElement = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        if (app == null || app.certificate == null || signatureElement == null) {
            return null;
        }
        DOMValidateContext context = new DOMValidateContext(app.certificate.getPublicKey(), signatureElement);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        boolean valid = signature.validate(context)
                && ("#" + root.getAttribute("ID")).equals(((Reference) signature.getSignedInfo().getReferences().get(0)).getURI())
                && crm.getUrl().equals(text(root, "Audience"))
                && Instant.parse(((Element) root.getElementsByTagNameNS(SAML, "Conditions").item(0)).getAttribute("NotOnOrAfter")).isAfter(Instant.now());
        String username = text(root, "NameID");
        return valid && crm.user(username) != null ? username : null;
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(SAML, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void refuse(HttpServletResponse response, String error, String description) throws IOException {
        Map<String, Object> answer = new HashMap<>();
        answer.put("error", error);
        answer.put("error_description", description);
        write(response, HttpServletResponse.SC_BAD_REQUEST, answer);
    }

    private static void write(HttpServletResponse response, int status, Map<String, Object> body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toString(body));
    }
}
