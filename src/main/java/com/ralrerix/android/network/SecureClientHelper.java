/*
 * Manages a device client certificate that is fetched from a certificate server and kept as a
 * password-protected PKCS12 file in app-private storage. After initialize or initializeWithUrl
 * sets the application and base URL, requestDeviceCertificate puts an XML login payload into a
 * GetCertificate URL and fetches a length-prefixed package. It then re-protects the received
 * PKCS12 archive under a locally derived password, stores it, and notifies observers.
 * getCertificate and getPrivateKey read the file back through a static cached KeyStore, using
 * deriveStorePassword, which mixes the store name with a master secret from the offline
 * controller. Helpers also fetch the server's authentication fields and classify SSL error text as
 * certificate failures.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.util.Log;

import app.config2.ProjectConfig;
import app.data.Base64Coder;
import app.data.FileUtils;
import app.data.TaggedLog;
import app.routing.DeviceUtils;

import com.ralrerix.android.MstrApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SecureClientHelper extends Observable {
    /**
     * Process-wide cache of the loaded store, filled lazily by getSecureStore. It is reset to null
     * by replaceKeyStore and clearDeviceCertificate so that the next read reloads the file.
     */
    private static KeyStore keyStore;
    /**
     * Cached URL-safe Base64 form of the "secLink" key, computed once by deriveStorePassword and
     * cleared together with the device certificate.
     */
    private static String masterSecret;
    /**
     * Eagerly created singleton handed out by getInstance. Its application field stays null until
     * one of the initialize methods runs.
     */
    private static final SecureClientHelper instance = new SecureClientHelper();

    /**
     * Endpoint that every request URL starts with, normalised by setBaseUrl. A non-empty value
     * alone makes isServerConfigured return true.
     */
    private String baseUrl;

    /**
     * Set by initialize or initializeWithUrl. Most instance methods dereference it, so one of
     * those must be called first.
     */
    private MstrApplication application;

    /** Shouldn't be instantiated outside of the static factory method */
    private SecureClientHelper() {}

    /**
     * Payloads passed to notifyObservers. CertificateEventObserver routes them to its typed update
     * method.
     */
    public static enum CertificateEvent {
        DEVICE_CERTIFICATE_NEW,
        DEVICE_CERTIFICATE_DELETED,
        TRUSTSTORE_CHANGED;
    }

    /**
     * Opens the server's PKCS12 archive with the one-time password, re-saves each entry under the
     * locally derived password, and writes the whole store to the private "secureLinkKeystore"
     * file. The same derived value is used as the store password and as each entry's key password,
     * which getPrivateKey relies on.
     */
    private void importKeyStore(byte[] data, String password) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            IOException, UnrecoverableKeyException {
        Context c = application.getApplicationContext();
        final KeyStore newKeys = KeyStore.getInstance("PKCS12");
        newKeys.load(new ByteArrayInputStream(data), password.toCharArray());
        Enumeration<String> aliases = newKeys.aliases();
        char[] newLocalPassword =
                deriveStorePassword("secureLinkKeystore").toCharArray();

        // Each alias is rewritten in place with its original certificate chain, so only the
        // protecting password changes.
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Key key = newKeys.getKey(alias, password.toCharArray());
            newKeys.setKeyEntry(alias, key, newLocalPassword, newKeys.getCertificateChain(alias));
        }

        // MODE_PRIVATE overwrites any existing file of that name.
        FileOutputStream fos =
                c.openFileOutput("secureLinkKeystore", Context.MODE_PRIVATE);
        try {
            newKeys.store(fos, newLocalPassword);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    private void setBaseUrl(String url) {
        baseUrl = url;
        if (baseUrl != null) {
            // The trimmed copy is only written back in the appending branch. In the other branch
            // the untrimmed original stays in baseUrl.
            url = url.trim();

            // If the base URL doesn't appear to fall under
            // asp.net or servlet, append the certificate servlet path.
            if (url.indexOf("/asp") == -1 && url.indexOf("/servlet") == -1) {
                if (!url.endsWith("/")) {
                    url += "/";
                }

                url += "servlet/certificate";

                baseUrl = url;
            }
        }
    }

    /**
     * Reads up to four bytes starting at start, least significant first. Bytes {0x02, 0x00, 0x00,
     * 0x00} give 2. When fewer than four bytes remain, only those are read, and when start is at
     * or past the end, or data is null, the result is 0.
     */
    static int readLittleEndianInt(byte[] data, int start) {
        int i = 0;

        if (data != null) {
            int j = Math.max(0, Math.min(4, data.length - start));

            int k = 0;
            while (i < j) {
                // The fourth byte lands in the sign bit, so values with its high bit set come out
                // negative. The length checks in CertificatePackage reject such values.
                k += (data[start + i] & 0xFF) << (i * 8);
                i++;
            }
            i = k;
        }

        return i;
    }

    /**
     * Produces baseUrl?action=<action>&key=value... with every name and value URL-encoded as
     * UTF-8. Extra parameters follow the map's iteration order, which for a HashMap is not fixed.
     * An encoding failure is only logged, and the partly built string is returned.
     */
    private String buildUrl(String action, Map<String, String> extra) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(baseUrl);
            sb.append("?action=" + URLEncoder.encode(action, "UTF-8"));

            if (extra != null && !extra.isEmpty()) {
                for (Map.Entry<String, String> e : extra.entrySet()) {
                    sb.append("&" + URLEncoder.encode(e.getKey(), "UTF-8") + "="
                            + URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e1) {
            Log.e("Mobile App", e1.getMessage(), e1);
        }
        return sb.toString();
    }

    /**
     * Removes a file from the app's private files directory. Returns false when the path is null
     * or the delete fails.
     */
    private boolean deleteFile(String name) {
        File path = application.getApplicationContext().getFileStreamPath(name);
        boolean success = false;
        if (path != null) {
            success = path.delete();
            if (success) {
                Log.d("Mobile App", "Deleted " + name);
            }
        }
        return success;
    }

    /** Escapes XML characters. */
    static String escapeXml(String xml) {
        // Null input yields an empty string. Tab, newline and carriage return become numeric
        // entities so they survive inside attribute values, for example "a<b\n" becomes
        // "a&lt;b&#x0A;".
        StringBuilder escaped = new StringBuilder();
        if (xml != null) {
            for (int i = 0; i < xml.length(); i++) {
                char ch = xml.charAt(i);
                if ('<' == ch) {
                    escaped.append("&lt;");
                } else if ('>' == ch) {
                    escaped.append("&gt;");
                } else if ('&' == ch) {
                    escaped.append("&amp;");
                } else if ('\'' == ch) {
                    escaped.append("&apos;");
                } else if ('"' == ch) {
                    escaped.append("&quot;");
                } else if ('\t' == ch) {
                    escaped.append("&#x09;");
                } else if ('\n' == ch) {
                    escaped.append("&#x0A;");
                } else if ('\r' == ch) {
                    escaped.append("&#x0D;");
                } else {
                    escaped.append(ch);
                }
            }
        }
        return escaped.toString();
    }

  /**
   * For a non-negative input, ch % 95 falls in 0..94, so the result is printable ASCII from 32
   * (space) to 126 ('~').
   */
  private static char toPrintableChar(int ch) {
      return (char) (ch % 95 + 32);
  }

    /**
     * Fetches the certificate package for the given login data. A failed HTTP status becomes an
     * IOException carrying the response body, and a body that starts with "<error" becomes a
     * ServerErrorException. Anything else is parsed as a binary package.
     */
    private CertificatePackage fetchCertificate(String deviceId, String loginPassword,
            Map<String, String> loginParams) throws IOException, ServerErrorException {
        String url = buildCertificateUrl(deviceId, loginPassword, loginParams);
        TaggedLog.logVerbose("Mobile App",
                "SecureClientHelper.getCertificate URL: " + url);

        ServerRequest req = new ServerRequest("", url, "", "", "");
        SynchronousHttpRequest httpReq = new SynchronousHttpRequest(req, null);
        byte[] data = httpReq.executeForBytes();
        if (!httpReq.isSuccess()) {
            throw new IOException(new String(data, "UTF-8"));
        }

        // If the server raised an error, rather than a certificate payload, detect
        // that and throw the response as a ServerErrorException
        if (data.length > 0 && data[0] == '<') {
            String dataString = new String(data, "UTF-8");
            if (dataString.startsWith("<error")) {
                throw new ServerErrorException(dataString);
            }
        }

        return new CertificatePackage(data);
    }

    /**
     * Returns the installation id string from SynchronousHttpRequest.buildInstallationId, falling
     * back to the literal "android_id" when that string is null.
     */
    private static final String getDeviceId(Context context) {
        String deviceId = null;
        String appVendorId = SynchronousHttpRequest.buildInstallationId(MstrApplication.getInstance()).toString();

        if (appVendorId != null) {
            deviceId = appVendorId;
        } else {
            deviceId = "android_id";
        }
        return deviceId;
    }
    public static SecureClientHelper getInstance() {
        return instance;
    }

    /**
     * The first seven characters of a random UUID string, which are all hexadecimal digits. This
     * value serves as the one-time PKCS12 password sent to the server and then used to open the
     * archive it returns.
     */
    private static String newRandomId() {
        return UUID.randomUUID().toString().substring(0, 7);
    }

    /**
     * Lowercases only the error text, so callers pass lowercase tokens. An underscore token also
     * matches its spaced form: "bad_certificate" matches "BAD CERTIFICATE" in the text.
     */
    private boolean matchesErrorToken(String errors, String token) {
        String altToken = token.replaceAll("_", " ");
        errors = errors.toLowerCase();

        return errors.contains(token) || errors.contains(altToken);
    }

    /**
     * Loads the named store from private storage when the file exists. Otherwise, if createNew is
     * set, it returns a new empty store, and if not, it returns null. Load time is logged, and the
     * input stream is closed whether or not loading succeeds.
     */
    private static KeyStore loadKeyStore(Context cx, String keystoreName, String keystoreFormat,
            char[] password, boolean createNew) throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keystore = null;
        File path = cx.getFileStreamPath(keystoreName);
        if ((path != null) && path.exists()) {
            keystore = KeyStore.getInstance(keystoreFormat);
            FileInputStream fis = cx.openFileInput(keystoreName);

            long startMs = System.currentTimeMillis();

            try {
                keystore.load(fis, password);
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                long endMs = System.currentTimeMillis();
                Log.i("Mobile App",
                        "PERFORMANCE loading secure store " + keystoreName + ": " + (endMs - startMs));

                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("Mobile App", e.getMessage(), e);
                }
            }
        } else if (createNew) {
            keystore = KeyStore.getInstance(keystoreFormat);
            keystore.load(null, password);
        }

        return keystore;
    }

    /**
     * The password is only used on the first successful load. Later calls return the cached store
     * whatever password they pass. A null result (no file) is not cached, so the file is checked
     * again on the next call.
     */
    public static KeyStore getSecureStore(Context context, char[] password)
            throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, IOException {
        if (keyStore == null) {
            keyStore = loadKeyStore(context, "secureLinkKeystore", "PKCS12",
                    password, false);
        }

        return keyStore;
    }

    /**
     * Combines two strings by adding the character codes of each position. If one string is
     * longer than the other, then the shorter string cycles as many times as required. Each sum is
     * mapped back into the printable ASCII range. If either string is null or empty, the other one
     * is returned unchanged.
     */
  public static String mixStrings(String stringA, String stringB) {
      final String mixed;

      if (stringA == null || "".equals(stringA)) {
          mixed = stringB;
      } else if (stringB == null || "".equals(stringB)) {
          mixed = stringA;
      } else {
          // When both lengths are equal, stringB takes the shorter role. Because the characters
          // are added, the result is the same either way.
          final char[] shorterString;
          final char[] longerString;

          // Long string is char array of longer string
          if (stringA.length() < stringB.length()) {
              shorterString = stringA.toCharArray();
              longerString = stringB.toCharArray();
          } else {
              shorterString = stringB.toCharArray();
              longerString = stringA.toCharArray();
          }

          final char[] mixedChars = new char[longerString.length];

          // The shorter string repeats by index modulo its length. For example, mixing "ab" with
          // "xyz" gives 'x'+'a'=217 → 217%95+32=59 ';', then 'y'+'b'=219 → '=', then 'z'+'a'=219 →
          // '=', so the result is ";==".
          for (int i = 0; i < longerString.length; i++) {
              mixedChars[i] =
                      toPrintableChar(longerString[i] + shorterString[i % shorterString.length]);
          }

          mixed = new String(mixedChars);
      }

      return mixed;
  }

    /**
     * Convenience method for inspecting exceptions to determine if an SSL handshake exception was
     * raised, which may indicate a problem when attempting to provide a client certificate.
     *
     * @param e The exception that was caught
     * @return True if the exception indicates that the device certificate was involved in an SSL
     *         handshake failure.
     */
    public boolean isSslHandshakeError(Throwable e) {
        Throwable cause = null;

        // A handshake exception is judged by its cause's message, and a protocol exception only by
        // its own message and only when it has no cause. Any other throwable yields false.
        if (e instanceof SSLHandshakeException && e.getCause() != null) {
            cause = e.getCause();
        } else if ((e instanceof SSLProtocolException) && e.getCause() == null) {
            cause = e;
        }

        return cause != null && isSslError(cause.getMessage());
    }

    /**
     * Holds one <field> element's attributes keyed by qualified attribute name. "n" is read as the
     * name and "dn" as the distinguished name, and either is null when that attribute is absent.
     */
    public static class AuthField {
        public Map<String, String> attributes;

        public AuthField() {
            attributes = new HashMap<String, String>();
        }

        /**
         * @return The distinguished name
         */
        public String getSubjectDn() {
            return attributes.get("dn");
        }

        /**
         * @return The field's name, i.e. "cn"
         */
        public String getName() {
            return attributes.get("n");
        }

        @Override
        public String toString() {
            return attributes.toString();
        }
    }

    /**
     * Result of the authentication-fields request. text holds the <msg> content and stays null if
     * the XML has no <msg>. fields holds one AuthField per <field> element, in document order.
     * With null data, nothing is parsed, and both text and fields stay null.
     */
    public static class AuthFields {
        public StringBuilder text;
        public List<AuthField> fields;
        String xml;

        /**
         * Inner class so that it writes straight into the enclosing AuthFields' text and fields.
         */
        public class FieldsHandler extends DefaultHandler {
            private boolean inMessage = false;
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Character data is collected only between <msg> and </msg>. That includes text
                // inside any elements nested in msg, and it may arrive in several chunks.
                if (inMessage && text != null) {
                    text.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (qName.equals("msg")) {
                    inMessage = false;
                }
            }

            @Override
            public void startDocument() throws SAXException {
                // Resets the outputs at the start of each parse, so a document without <msg>
                // leaves text null and an empty list in fields.
                text = null;
                fields = new ArrayList<AuthField>();
            }

            @Override
            public void startElement(String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
                if (qName.equals("msg")) {
                    // A second <msg> element starts a new buffer, so only the last message's text
                    // is kept.
                    text = new StringBuilder();
                    inMessage = true;
                } else if (qName.equals("field")) {
                    AuthField field = new AuthField();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        field.attributes.put(attributes.getQName(i), attributes.getValue(i));
                    }
                    fields.add(field);
                }
            }
        }

        AuthFields(byte[] data) throws IOException, ParserConfigurationException, SAXException {
            if (data != null) {
                // Decoded with the platform default charset, and the raw string is kept in xml.
                xml = new String(data);
                SAXParser parser = DeviceUtils.newSaxParser();
                FieldsHandler h = new FieldsHandler();
                parser.parse(new InputSource(new StringReader(xml)), h);
            }
        }

    }

    /**
     * Parses the binary package: a 4-byte section count (at least 2), a 4-byte certificate length,
     * the certificate bytes, a 4-byte label length, and the UTF-8 label. For a 3-byte certificate,
     * its bytes sit at offsets 8–10, the label length at 11, and the label starts at 15. Null data
     * leaves both fields null.
     */
    public static class CertificatePackage {
        public String label;
        public byte[] certificate;

        CertificatePackage(byte[] data) throws ServerErrorException {
            if (data != null) {
                int sections = readLittleEndianInt(data, 0);
                if (sections < 2) {
                    throw new ServerErrorException(
                            "Incorrect certificate package - expected at least two sections, "
                            + "but only received " + sections);
                }

                // Certificate section (TLV is <length> <data...>)
                int length = readLittleEndianInt(data, 4);
                int offset = 8;
                // Rejects a negative length as well as one running past the end. Writing the check
                // as data.length - offset avoids int overflow when length is huge.
                if (length < 0 || length > data.length - offset) {
                    throw new ServerErrorException(
                            "Incorrect certificate package - certificate section length "
                            + length + " exceeds the received data");
                }
                certificate = new byte[length];
                System.arraycopy(data, offset, certificate, 0, length);

                // Label section (TLV is <length> <data...>)
                length = readLittleEndianInt(data, offset + certificate.length);
                offset += 4 + certificate.length;
                // The offset check covers data that ends before the label-length field could be
                // complete.
                if (length < 0 || offset > data.length || length > data.length - offset) {
                    throw new ServerErrorException(
                            "Incorrect certificate package - label section length "
                            + length + " exceeds the received data");
                }

                try {
                    label = new String(data, offset, length, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Mobile App", e.getMessage(), e);
                }
            }
        }
    }

    public static class ServerErrorException extends Exception {
        ServerErrorException(String message) {
            super(message);
        }
    }

    /**
     * Adapts the untyped Observer callback to CertificateEvent. The final update stops subclasses
     * from bypassing the type check, and any other payload is only logged.
     */
    public static abstract class CertificateEventObserver implements Observer {
        @Override
        public final void update(Observable observable, Object data) {
            if (data instanceof CertificateEvent) {
                update((CertificateEvent) data);
            } else {
                Log.e("Mobile App", "Unknown observer update object: " + data);
            }
        }

        public abstract void update(CertificateEvent event);
    }

    /**
     * Replaces the stored keystore file in the private data directory with the contents of the
     * PKCS12 keystore archive from the byte array.
     */
    void replaceKeyStore(byte[] ks, String password) throws IOException, KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException {
        // The old file is removed before import. If the import then fails, no keystore file
        // remains. Also, the cached static keyStore is reset here, so getSecureStore loads the
        // new file on its next call.
        keyStore = null;
        FileUtils.deleteFile(application.getApplicationContext().getFileStreamPath("secureLinkKeystore"));
        importKeyStore(ks, password);
    }

    /**
     * Drops both caches and deletes the store file. Observers get DEVICE_CERTIFICATE_DELETED only
     * when the delete succeeds. setChanged must come before notifyObservers, because Observable
     * skips notification otherwise.
     */
    public boolean clearDeviceCertificate() {
        keyStore = null;
        masterSecret = null;
        boolean success = deleteFile("secureLinkKeystore");
        if (success) {
            setChanged();
            notifyObservers(CertificateEvent.DEVICE_CERTIFICATE_DELETED);
        }

        return success;
    }

    /**
     * Returns a list of named fields and an optional message to the user, indicating what values
     * are expected for certificate request calls.
     *
     * @param language The language with which to receive the authentication fields.
     * @param country The country with which to receive the authentication fields.
     * @return the parsed {@link AuthField} objects and message
     */
    public AuthFields getAuthenticationFields(String country, String language) throws IOException,
            ParserConfigurationException, SAXException {
        // Builds the URL for the GetAuthenticationFields action, sends it synchronously, and on a
        // non-success status throws the response text as an IOException. The XML body is then
        // parsed into AuthFields.
        String url = buildAuthFieldsUrl(country, language);
        TaggedLog.logVerbose("Mobile App",
                "SecureClientHelper.getAuthenticationFields URL: " + url);

        ServerRequest req = new ServerRequest("", url, "", "", "");

        SynchronousHttpRequest httpReq = new SynchronousHttpRequest(req, null);
        byte[] data = httpReq.executeForBytes();
        if (!httpReq.isSuccess()) {
            throw new IOException(httpReq.getResponseText());
        }

        return new AuthFields(data);
    }

    /**
     * Null country or language values are left out of the query entirely rather than sent empty.
     */
    String buildAuthFieldsUrl(String country, String language) {
        Map<String, String> query = new HashMap<String, String>();
        if (country != null) {
            // Values are XML-escaped and then URL-encoded by buildUrl. The server sees entities
            // like &amp; after URL decoding.
            query.put("country", escapeXml(country));
        }
        if (language != null) {
            query.put("language", escapeXml(language));
        }
        return buildUrl("GetAuthenticationFields", query);
    }

    /**
     * Returns the first X509 certificate found while walking the aliases, in the order the
     * keystore enumerates them. Returns null when no store file exists or no alias holds an X509
     * certificate.
     */
    public X509Certificate getCertificate() throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        char[] localPassword =
                deriveStorePassword("secureLinkKeystore").toCharArray();
        KeyStore keystore =
                getSecureStore(application.getApplicationContext(), localPassword);

        if (keystore != null) {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keystore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    return (X509Certificate) cert;
                }
            }
        }

        return null;
    }

    /**
     * The caller supplies an array of at least one element, and slot 0 receives the certificate of
     * the first alias that holds an X509 certificate. The method returns the key stored under that
     * same alias. When nothing matches, cert is left untouched and null is returned.
     */
    public PrivateKey getPrivateKey(X509Certificate[] cert) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, IOException {
        char[] localPassword =
                deriveStorePassword("secureLinkKeystore").toCharArray();
        KeyStore keystore =
                getSecureStore(application.getApplicationContext(), localPassword);

        if (keystore != null) {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate aliasCert = keystore.getCertificate(alias);
                // The key is read with the same derived password that importKeyStore used for
                // every entry. Changing one without the other makes the entries unreadable.
                Key key =
                        keystore.getKey(alias,
                                deriveStorePassword("secureLinkKeystore")
                                        .toCharArray());
                if (aliasCert instanceof X509Certificate) {
                    cert[0] = (X509Certificate) aliasCert;
                    return (PrivateKey) key;
                }
            }
        }

        return null;
    }

    /**
     * Builds the login payload as escaped XML, for example
     * <auth><device_id>id</device_id><pkcs12_password>3f2a9c1</pkcs12_password><field n="user"
     * v="x"/></auth>. The payload is passed in the loginParams query parameter together with
     * includeXML=1. Null parts are left out.
     */
    String buildCertificateUrl(String deviceId, String loginPassword, Map<String, String> loginParams) {
        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();

        sb.append("<auth>");
        if (deviceId != null) {
            sb.append("<device_id>");
            sb.append(escapeXml(deviceId));
            sb.append("</device_id>");
        }

        if (loginPassword != null) {
            sb.append("<pkcs12_password>");
            sb.append(escapeXml(loginPassword));
            sb.append("</pkcs12_password>");
        }

        if (loginParams != null && !loginParams.isEmpty()) {
            for (Map.Entry<String, String> entry : loginParams.entrySet()) {
                sb.append("<field n=\"");
                String escName = escapeXml(entry.getKey());
                sb.append(escName);
                sb.append("\"");
                sb.append(" v=\"");
                String escValue = escapeXml(entry.getValue());
                sb.append(escValue);
                sb.append("\"/>");
            }
        }
        sb.append("</auth>");

        params.put("includeXML", "1");
        params.put("loginParams", sb.toString());

        return buildUrl("GetCertificate", params);
    }

    /**
     * The order matters. A fresh one-time password is created, the package is fetched with it,
     * that same password opens the returned archive, and only then do observers get
     * DEVICE_CERTIFICATE_NEW. If fetching fails, the existing store is left as it was.
     */
    public CertificatePackage requestDeviceCertificate(Map<String, String> loginParams)
            throws IOException, ServerErrorException, KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        String loginPassword = newRandomId();
        String deviceId = getDeviceId(application.getApplicationContext());
        CertificatePackage certPackage = fetchCertificate(deviceId, loginPassword, loginParams);
        replaceKeyStore(certPackage.certificate, loginPassword);

        setChanged();
        notifyObservers(CertificateEvent.DEVICE_CERTIFICATE_NEW);

        return certPackage;
    }

    /**
     * Produces a seven-character store password from the alias and the master secret. The secret
     * is derived once from the "secLink" key and then reused from the static cache.
     */
    public String deriveStorePassword(String alias) {
        if (masterSecret == null) {
            Key key = application.getOfflineController()
                    .getKey("secLink", false);

            // If the key is gone while a store is still cached, that store was protected with the
            // old secret, so the device certificate is cleared first. The key is then requested
            // again with the flag set to true.
            if (key == null) {
                if (keyStore != null) {
                    Log.d("Mobile App",
                            "Master key no longer available - device certificate will be purged");
                    clearDeviceCertificate();
                }

                key = application.getOfflineController()
                        .getKey("secLink", true);
            }

            // clearDeviceCertificate above sets masterSecret to null, and this assignment fills it
            // again in the same call.
            masterSecret = Base64Coder.encodeUrlSafe(key.getEncoded());
        }

        // The mixed string is as long as the longer input and is cut to 7 characters. With the
        // 18-character store name, the result is always 7 characters long.
        String pwInst = mixStrings(alias, masterSecret);
        if (pwInst.length() > 7) {
            pwInst = pwInst.substring(0, 7);
        }

        return pwInst;
    }

    /**
     * True when a base URL is set. Otherwise, for a UCS-enabled configuration, true only if the
     * client secret is non-empty. Without an application, the error is logged and false is
     * returned rather than thrown.
     */
    public boolean isServerConfigured() {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return true;
        }

        if (application != null) {
            ProjectConfig pConfig = application.getConfigObject();
            if (pConfig.isUcsEnabled()) {
                String clientSecret = pConfig.getClientSecret();
                return clientSecret != null && !clientSecret.isEmpty();
            }
        } else {
            Throwable t = new RuntimeException("SecureClientHelper was not properly initialized");
            Log.e("Mobile App", t.getMessage(), t);
        }

        return false;
    }

    /**
     * Only checks that the file exists on disk. It does not load it or check the cached store.
     */
    public boolean hasKeyStoreFile(Context c) {
        File keyStoreFile = c.getFileStreamPath("secureLinkKeystore");
        return keyStoreFile != null && keyStoreFile.exists();
    }

    /**
     * A null application throws at once. The base URL is only set from the client secret when the
     * configuration has UCS enabled, so otherwise baseUrl keeps its earlier value.
     */
    public void initialize(MstrApplication application) {
        if (application == null) {
            throw new RuntimeException("MstrApplication should not be empty");
        } else {
            // Set parent object
            this.application = application;

            ProjectConfig pConfig = application.getConfigObject();

            if (pConfig.isUcsEnabled()) {
                setBaseUrl(pConfig.getClientSecret());
                setBaseUrl(pConfig.getClientSecret());
            }
        }
    }

    /**
     * A null url leaves any earlier baseUrl in place.
     */
    public void initializeWithUrl(MstrApplication application, String url) {
        if (application == null) {
            throw new RuntimeException("MstrApplication should not be empty");
        } else {
            // Set parent object
            this.application = application;

            if (url != null) {
                setBaseUrl(url);
            }
        }
    }

    /**
     * Works in two stages. The text must first contain one of the generic handshake-failure
     * phrases, and then one of the certificate tokens. For example, "SSL handshake aborted: ...
     * bad certificate" is true, while the phrase alone is false. "certificate_required" counts
     * only when a server is configured.
     */
    public boolean isSslError(String errorText) {
        boolean isSslError = false;

        if (errorText != null) {
            // The presence of one of these sets of error messages indicates a
            // possible SSL error, at least.
            isSslError =
                    errorText.contains("SSL handshake terminated")
                            || errorText.contains("SSL handshake aborted")
                            || errorText.contains("Failure in SSL library");
        }

        if (isSslError) {
            // Now look for specific tokens in the error that point at a
            // certificate problem.
            isSslError =
                    (matchesErrorToken(errorText, "bad_certificate"))
                            || (matchesErrorToken(errorText, "sslv3_alert_handshake_failure"))
                            ||
                            (matchesErrorToken(errorText, "certificate_required")
                                    && isServerConfigured());
        }

        return isSslError;
    }
}
