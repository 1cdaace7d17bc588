/*
 * Runs an OAuth bearer-assertion login. connect stores the settings, loads a private key from the
 * key store and builds a signed assertion. It posts the assertion with the grant type to the token
 * endpoint and hands the returned token and instance URL to postAuthorization. The SAML path
 * builds and signs an XML assertion with the JDK's XML signature API, while the JWT path signs a
 * compact RS256 token directly. Both assertions last 180 seconds and name the consumer key as
 * issuer, the principal as subject and the token endpoint's origin as audience.
 */
package org.mule.modules.salesforce.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.api.ConnectionException;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.config.login.AuthenticationContext;
import org.mule.modules.salesforce.config.login.LoginServiceImpl;
import org.mule.modules.salesforce.transport.transformer.JsonInputStreamToMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the OAuth bearer flows: signs an assertion for the principal with the key in the key
 * store, trades it at the token endpoint for an access token, then opens the session. The
 * subclass's grant type picks the assertion: a SAML 2 assertion for the saml2-bearer grant, a JWT
 * otherwise.
 */
public abstract class AbstractCachedOAuthTokenBearerConfig extends AbstractCachedOAuthConfig {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCachedOAuthTokenBearerConfig.class);
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * Both assertions expire this many seconds after creation: an assertion created at epoch
     * second t carries exp t+180.
     */
    private static final long ASSERTION_LIFETIME_SECONDS = 180;

    protected String consumerKey;
    protected String keyStore;
    protected String storePassword;
    protected String principal;
    protected String tokenEndpoint;
    /**
     * When true, destroySession skips the logout and leaves the remote session open.
     */
    protected boolean disableSessionInvalidation;

    /**
     * Sent as grant_type; a value ending in saml2-bearer picks the SAML assertion, and any other
     * value picks JWT.
     */
    protected abstract String getGrantType();

    public void connect(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation)
            throws ConnectionException {
        // These fields are stored before the try, so they keep the new values even if the login
        // below fails.
        this.consumerKey = consumerKey;
        this.keyStore = keyStore;
        this.storePassword = storePassword;
        this.principal = principal;
        this.tokenEndpoint = tokenEndpoint;
        this.disableSessionInvalidation = disableSessionInvalidation;
        try {
            KeyStore.PrivateKeyEntry key = loadKey();
            String assertion = getGrantType().endsWith("saml2-bearer") ? samlAssertion(key) : jwtAssertion(key);
            // A LinkedHashMap iterates grant_type before assertion.
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("grant_type", getGrantType());
            parameters.put("assertion", assertion);
            // The token request uses the same proxy and timeout settings as the SOAP connection.
            AuthenticationContext authenticationContext = new LoginServiceImpl(new HttpClientService(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout()), new JsonInputStreamToMap())
                    .requestToken(tokenEndpoint, parameters);
            setOAuth2AccessToken(authenticationContext.getAccessToken());
            setOAuth2instanceId(authenticationContext.getInstanceUrl());
            // The token and instance URL must be set before postAuthorization builds the SOAP
            // endpoint from them.
            postAuthorization();
            if (useKeepAlive) {
                startKeepAliveFeature(getPartnerConnection());
            }
        } catch (Exception e) {
            logger.error("Failed establishing connection with salesforce", e);
            // Every failure, from a missing key store to a refused token, is logged and rethrown
            // with its cause attached.
            throw new ConnectionException(null, null, "Failed establishing connection with salesforce", e);
        }
    }

    /**
     * The key store is a file, or else a class path resource; its first key entry signs.
     */
    private KeyStore.PrivateKeyEntry loadKey() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // The same password opens the store and its key entry; a null password loads the store
        // without an integrity check.
        char[] password = storePassword != null ? storePassword.toCharArray() : null;
        // An existing file path takes precedence; otherwise the name is looked up on the class
        // path, which gives null when absent.
        try (InputStream input = new File(keyStore).isFile() ? new FileInputStream(keyStore) : getClass().getClassLoader().getResourceAsStream(keyStore)) {
            if (input == null) {
                throw new IllegalArgumentException("Key store not found: " + keyStore);
            }
            store.load(input, password);
        }
        // Aliases come in the store's enumeration order, so with several keys the first key entry
        // found signs; certificate-only entries are skipped.
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
            }
        }
        throw new IllegalArgumentException("Key store holds no private key: " + keyStore);
    }

    /**
     * The audience is the token endpoint's origin, e.g. https://login.example.com.
     */
    private String audience() throws Exception {
        URL url = new URL(tokenEndpoint);
        return url.getProtocol() + "://" + url.getAuthority();
    }

    private String jwtAssertion(KeyStore.PrivateKeyEntry key) throws Exception {
        // The JWT parts use base64url without padding.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        Map<String, Object> claims = new LinkedHashMap<String, Object>();
        claims.put("iss", consumerKey);
        claims.put("sub", principal);
        claims.put("aud", audience());
        claims.put("exp", Instant.now().getEpochSecond() + ASSERTION_LIFETIME_SECONDS);
        // Header and claims are encoded separately and joined by a dot, and that joined text is
        // what gets signed.
        String content = encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(new ObjectMapper().writeValueAsBytes(claims));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivateKey());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        // The result has three dot-separated parts: header, claims and signature.
        return content + "." + encoder.encodeToString(signature.sign());
    }

    private String samlAssertion(KeyStore.PrivateKeyEntry key) throws Exception {
        Instant now = Instant.now();
        String notOnOrAfter = now.plusSeconds(ASSERTION_LIFETIME_SECONDS).toString();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        // Every element sits in the SAML namespace under the saml prefix; declaring the prefix on
        // the root binds it in the serialized XML.
        Element assertion = element(document, document, "Assertion", null);
        assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
        // The underscore keeps the ID a valid XML name even when the UUID starts with a digit.
        String id = "_" + UUID.randomUUID();
        assertion.setAttribute("ID", id);
        // Marking ID as an ID attribute lets the signature's #id reference find this element.
        assertion.setIdAttribute("ID", true);
        assertion.setAttribute("IssueInstant", now.toString());
        assertion.setAttribute("Version", "2.0");
        Element issuer = element(document, assertion, "Issuer", consumerKey);
        Element subject = element(document, assertion, "Subject", null);
        element(document, subject, "NameID", principal).setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        Element confirmation = element(document, subject, "SubjectConfirmation", null);
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element confirmationData = element(document, confirmation, "SubjectConfirmationData", null);
        confirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
        // Recipient names the full token endpoint, while Audience below uses only its origin.
        confirmationData.setAttribute("Recipient", tokenEndpoint);
        Element conditions = element(document, assertion, "Conditions", null);
        // Validity runs from now to 180 seconds later; Instant.toString writes ISO-8601 UTC text.
        conditions.setAttribute("NotBefore", now.toString());
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
        element(document, element(document, conditions, "AudienceRestriction", null), "Audience", audience());
        Element statement = element(document, assertion, "AuthnStatement", null);
        statement.setAttribute("AuthnInstant", now.toString());
        element(document, element(document, statement, "AuthnContext", null), "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");

        // The enveloped signature stands right after the Issuer, as the SAML schema orders it.
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        // The Issuer's next sibling is the Subject, so the signature is inserted just before it.
        DOMSignContext context = new DOMSignContext(key.getPrivateKey(), assertion, issuer.getNextSibling());
        // The single reference covers the whole assertion by its ID. The enveloped transform keeps
        // the signature out of its own digest, exclusive canonicalization keeps the digest free of
        // outer namespace context, and KeyInfo carries the signing certificate.
        signatures.newXMLSignature(
                signatures.newSignedInfo(
                        signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        Collections.singletonList(signatures.newReference("#" + id, signatures.newDigestMethod(DigestMethod.SHA256, null),
                                Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                                null, null))),
                keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Collections.singletonList((X509Certificate) key.getCertificate())))))
                .sign(context);

        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
        // Unlike the JWT, this base64url text keeps its padding.
        return Base64.getUrlEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a saml-prefixed child and sets its text only when text is given. It appends the
     * child to parent and returns it so calls can nest, as with Audience inside
     * AudienceRestriction.
     */
    private static Element element(Document document, Node parent, String name, String text) {
        Element element = document.createElementNS(SAML, "saml:" + name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    @Override
    public String getSessionId() {
        return getOAuth2AccessToken();
    }

    @Override
    public String getUsername() {
        return principal;
    }

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return disableSessionInvalidation;
    }
}
