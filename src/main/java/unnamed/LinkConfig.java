/*
 * Reads the MIDlet's Link-URL property; this class never sets the static url field.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class LinkConfig {
    public static String url;

    public static String read(Object midlet) {
        return ((MIDlet) midlet).getAppProperty("Link-URL");
    }
}
