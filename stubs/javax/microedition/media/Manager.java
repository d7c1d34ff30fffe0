// Stand-in for JSR-135's Manager, in place of MicroEmulator's, whose createPlayer gives no capture
// devices: it hands out the stand-in microphone, speaker and camera of this folder.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://audio".equals(locator)) {
            return new Microphone();
        }
        if ("capture://video".equals(locator)) {
            return new Camera();
        }
        throw new MediaException("no device for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if ("audio/x-wav".equals(type)) {
            return new Speaker(stream);
        }
        throw new MediaException("no player for " + type);
    }
}
