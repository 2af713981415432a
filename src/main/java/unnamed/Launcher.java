/*
 * Asks the device to open a URL through the MIDlet's platformRequest, which may throw
 * ConnectionNotFoundException.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class Launcher {
    public static void open(Object midlet, String url) throws ConnectionNotFoundException {
        ((MIDlet) midlet).platformRequest(url);
    }
}
