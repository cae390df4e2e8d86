/*
 * Supplies the hooks HttpClient uses for a request made without a session: it adds placeholder
 * credentials, rejects replies that carry an unregistered-user message or a PEC_ERR code, and
 * offers a static helper that sends registration form data and returns the reply's u value.
 */
package pelnebex;

import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class Registration {
    private HttpClient client;

    public Registration(HttpClient hc, MIDlet midlet) {
        this.client = hc;
    }

    public void addDefaultParams(Hashtable params, HttpConnection conn) throws Exception {
        // U and P are set to the literal text "null"; conn is not used.
        params.put("U", "null");
        params.put("P", "null");
    }

    /**
     * This check returns true or throws; it never returns false.
     */
    public boolean checkResponse(Object reply) throws Exception {
        String message = client.getValue(reply, "message");
        if (message != null && message.equals("User Not Registered")) {
            throw new Exception(message);
        }
        String pec_error = client.getValue(reply, "PEC_ERR");
        if (pec_error != null) {
            throw new Exception(pec_error);
        }
        return true;
    }

    public void onSessionEstablished() throws Exception {
    }

    public static String registerUser(HttpClient hc, String user, String password) throws Exception {
        Hashtable formData = new Hashtable();
        formData.put("U_u", user);
        formData.put("U_p", password);
        formData.put("A", hc.getSetting("REGARL"));
        // send first establishes a session if none exists, and a reply without u fails the
        // registration.
        String u = hc.getValue(hc.send(formData), "u");
        if (u == null) {
            throw new Exception("Error en el registro");
        }
        return u;
    }
}
