package ex2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class CameraMidletTest {

    /**
     * These are opaque ARGB values; getRGB on a TYPE_INT_RGB image reports alpha as ff, so they
     * compare equal to what is read back.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private static String picture;

    /** The camera sees a picture 4 wide and 3 high, its left half red, its right half blue. */
    @BeforeClass
    public static void cameraSeesAPicture() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                image.setRGB(x, y, x < 2 ? RED : BLUE);
            }
        }
        File png = File.createTempFile("camera", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        picture = png.getPath();
        System.setProperty("capture.video", picture);
    }

    @After
    public void close() {
        // withoutACameraTheFormStaysEmptyAndCloses points the property at a missing file, so it is
        // reset for the next test.
        System.setProperty("capture.video", picture);
        if (MIDletBridge.getCurrentMIDlet() instanceof CameraMidlet) {
            ((CameraMidlet) MIDletBridge.getCurrentMIDlet()).exitMIDlet();
        }
    }

    /**
     * Takes a picture from the camera form and returns the image of the first item on the Snapshot
     * form.
     */
    private static Image shoot() {
        // The camera form is captured before the press, so the wait below can notice when the
        // screen changes away from it.
        Form camera = (Form) Phone.screen();
        Phone.press("shoot");
        Phone.waitFor("the snapshot", () -> Phone.screen() != camera);
        assertEquals("Snapshot", Phone.screen().getTitle());
        assertEquals(Arrays.asList("back"), Phone.labels());
        return ((ImageItem) ((Form) Phone.screen()).get(0)).getImage();
    }

    @Test
    public void opensThePreviewOnEachResumeAndCloses() throws Exception {
        CameraMidlet midlet = (CameraMidlet) Phone.start("ex2.CameraMidlet");
        // the stand-in camera is its own VideoControl
        Player first = (Player) midlet.videoControl;
        Phone.pauseAndResume();
        // Pausing must close the camera that was open before.
        assertEquals(Player.CLOSED, first.getState());
        // The camera form is waited for because the new preview may be shown only after resume
        // returns.
        Form camera = (Form) Phone.waitForScreen("Camera");
        assertEquals(1, camera.size());
        assertTrue(camera.get(0) instanceof ImageItem);
        assertEquals(Arrays.asList("close", "shoot"), Phone.labels());

        Phone.press("close");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CameraMidlet);
    }

    @Test
    public void shootShowsWhatTheCameraSees() {
        Phone.start("ex2.CameraMidlet");
        Image photo = shoot();
        assertEquals(4, photo.getWidth());
        assertEquals(3, photo.getHeight());
        int[] row = new int[4];
        // The arguments are offset 0, scan length 4, x 0, y 1, width 4, height 1, so this reads
        // the middle row: red, red, blue, blue.
        photo.getRGB(row, 0, 4, 0, 1, 4, 1);
        assertArrayEquals(new int[] {RED, RED, BLUE, BLUE}, row);
    }

    @Test
    public void backGivesTheCameraToShootAgain() {
        Phone.start("ex2.CameraMidlet");
        Image first = shoot();
        Phone.press("back");
        Phone.waitForScreen("Camera");
        // Each shot must give a new image, not the previous one.
        assertNotSame(first, shoot());
    }

    @Test
    public void withoutACameraTheFormStaysEmptyAndCloses() {
        System.setProperty("capture.video", picture + ".missing");
        Phone.start("ex2.CameraMidlet");
        assertEquals(0, ((Form) Phone.waitForScreen("Camera")).size());

        Phone.press("close");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CameraMidlet);
    }
}
