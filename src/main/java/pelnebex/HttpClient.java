/*
 * Sends parameter maps to a configured server as POST bodies of "key: value" lines and returns the
 * reply text, keeping a session id across calls. The constructor loads a settings resource once
 * into a static string that all instances share, and getSetting reads "name:value" lines from it.
 * Without a session, send lets Registration add default parameters and vet the reply, then stores
 * the reply's S value as the session id. A reply whose PEC_ERC is "NS" clears the session and
 * resends. Reply fields are read with getValue as "name=value;" pairs.
 */
package pelnebex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public class HttpClient {
    public MIDlet midlet;
    /**
     * Settings text shared by every instance; it is filled once by the first constructor call.
     */
    private static String config;
    private Registration registration;
    private String sessionId;

    public HttpClient(MIDlet midlet) {
        String firstLine = "###HTTP;NOKIA_compact_http-3.40.1.19;Nokia-Profile;Compact-Flavor;English###";
        this.midlet = midlet;
        this.registration = new Registration(this, midlet);
        if (config == null) {
            // The leading newline lets the first settings line match extractValue's pattern of a
            // newline followed by name and colon.
            config = "\n";
            InputStream in = midlet.getClass().getResourceAsStream("/conf.rc");
            Reader reader = new InputStreamReader(in);
            try {
                char[] buf = new char[1024];
                // The resource is read in chunks of up to 1024 chars, each appended until read
                // returns -1.
                for (int cantidad = reader.read(buf); cantidad != -1; cantidad = reader.read(buf)) {
                    config = config + new String(buf, 0, cantidad);
                }
            } catch (IOException e) {
                // Any read failure aborts construction with an Error instead of a checked
                // exception.
                throw new Error("conf.rc is corrupt!");
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the trimmed text after "name:" up to the next newline, or null if absent; for
     * example "\nServerAddress: h/p\n" gives "h/p". The value's line must end in a newline,
     * because the end index comes from indexOf.
     */
    public String getSetting(String name) {
        return extractValue(config, name, ":", "\n");
    }

    public Object send(Hashtable params) throws Exception {
        // C tells the server whether a session exists: NS with one, NH without.
        if (this.sessionId != null) {
            params.put("C", "NS");
        } else {
            params.put("C", "NH");
        }
        // A defaults to the ARL setting only when the caller has not set it, as registerUser does
        // with REGARL.
        if (params.get("A") == null) {
            params.put("A", getSetting("ARL"));
        }
        String reply;
        // Retries until a session is established or the session is still valid
        while (true) {
            HttpConnection conn = null;
            InputStream isTmp = null;
            OutputStream os = null;
            try {
                // A new session hits the bare address and gets Registration's defaults; an
                // existing one appends ";jsessionid=" and the id.
                if (this.sessionId == null) {
                    conn = (HttpConnection) Connector.open("https://" + getSetting("ServerAddress"));
                    this.registration.addDefaultParams(params, conn);
                } else {
                    conn = (HttpConnection) Connector.open("https://" + getSetting("ServerAddress") + ";jsessionid=" + this.sessionId);
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The body is one "key: value" line per entry plus a blank line. For example, C=NH
                // and A=x give "C: NH\nA: x\n\n", with line order set by Hashtable enumeration.
                Enumeration keys = params.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    baos.write((key + ": " + params.get(key) + "\n").getBytes());
                }
                baos.write("\n".getBytes());
                byte[] header = baos.toByteArray();
                // Content-Length must be set before the output stream is opened.
                conn.setRequestProperty("Content-Length", Integer.toString(header.length));
                os = conn.openOutputStream();
                os.write(header);
                os.close();
                int responseCode = conn.getResponseCode();
                // A non-200 status throws out of the loop after the finally block closes the
                // streams.
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException(conn.getResponseMessage());
                }
                isTmp = conn.openInputStream();
                ByteArrayOutputStream baosf = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                while (true) {
                    int n = isTmp.read(buf);
                    if (n == -1) {
                        break;
                    }
                    baosf.write(buf, 0, n);
                }
                byte[] bufres = baosf.toByteArray();
                // The "10000;" prefix supplies the leading ";" that getValue needs, so body
                // "S=abc;" becomes "10000;S=abc;" and S reads "abc".
                reply = "10000;" + new String(bufres);
            } finally {
                // Each resource is closed even if an earlier close fails; the last close failure
                // is rethrown.
                IOException thrown = null;
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ie) {
                        thrown = ie;
                    }
                }
                if (isTmp != null) {
                    try {
                        isTmp.close();
                    } catch (IOException ie) {
                        thrown = ie;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ie) {
                        thrown = ie;
                    }
                }
                if (thrown != null) {
                    throw thrown;
                }
            }
            if (this.sessionId == null) {
                // A false result retries the whole request; the Registration shown here returns
                // true or throws.
                if (!this.registration.checkResponse(reply)) {
                    continue;
                }
                this.sessionId = getValue(reply, "S");
                this.registration.onSessionEstablished();
            } else if ("NS".equals(getValue(reply, "PEC_ERC"))) {
                params.put("C", "NH");
                this.sessionId = null;
                continue;
            }
            return reply;
        }
    }

    public String getValue(Object reply, String name) {
        return extractValue(reply.toString(), name, "=", ";");
    }

    // Returns the trimmed text between separator + name + assignment and the next separator, or null if absent
    private String extractValue(String s, String name, String igual, String puntoYComa) {
        String pcvEq = puntoYComa + name + igual;
        int index = s.indexOf(pcvEq);
        if (index == -1) {
            return null;
        }
        // The end index is the next separator after the match, so the value needs a trailing
        // separator.
        return s.substring(index + pcvEq.length(), s.indexOf(puntoYComa, index + pcvEq.length())).trim();
    }
}
