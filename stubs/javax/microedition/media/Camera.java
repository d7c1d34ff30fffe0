// Stand-in for the phone's camera (capture://video): it sees the image file named by the system
// property capture.video, in any format that ImageIO reads, and shows it through its VideoControl.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

class Camera extends BasicPlayer implements VideoControl {

    private byte[] preview;

    public void realize() throws MediaException {
        preview = getSnapshot(null);
    }

    /**
     * The preview item shows the picture the camera saw when it was realized.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return new ImageItem(null, Image.createImage(preview, 0, preview.length),
                ImageItem.LAYOUT_DEFAULT, null);
    }

    /**
     * Reads the picture as it is now, encoded as PNG whatever the type asked for.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String file = System.getProperty("capture.video", "");
        try {
            BufferedImage picture = ImageIO.read(new File(file));
            if (picture != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(picture, "png", png);
                return png.toByteArray();
            }
        } catch (IOException e) {
            throw new MediaException("camera sees no picture in " + file + ": " + e);
        }
        throw new MediaException("camera sees no picture in " + file);
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }
}
