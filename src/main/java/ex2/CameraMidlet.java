/*
 * Shows a live camera preview on a form, takes a snapshot when shoot is chosen and shows it on a
 * second form whose back command returns to the preview. Each startApp builds the preview form
 * again, and initPlayer releases any earlier capture player before opening a new one. Snapshots
 * are taken on their own thread, and close releases the player before ending the MIDlet.
 */
package ex2;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class CameraMidlet
        extends MIDlet
        implements CommandListener {

    private Display display;
    private Player player;
    private Form cameraForm;
    /**
     * Read by the snapshot thread; it stays null when the device gives no VideoControl, and
     * makeSnapshot then does nothing.
     */
    VideoControl videoControl;

    private static final Command CLOSE_COMMAND = new Command("close", Command.EXIT, 1);
    private static final Command PHOTO_COMMAND = new Command("shoot", Command.SCREEN, 1);
    private static final Command BACK_COMMAND = new Command("back", Command.SCREEN, 1);

    public CameraMidlet() {
    }

    private void createForm() {
        display = Display.getDisplay(this);
        cameraForm = new Form("Camera");

        cameraForm.addCommand(CLOSE_COMMAND);
        cameraForm.addCommand(PHOTO_COMMAND);

        cameraForm.setCommandListener(this);
        // initPlayer appends the preview item to cameraForm, so it runs after the form exists and
        // before the form is shown.
        initPlayer();
        display.setCurrent(cameraForm);
    }

    private void initPlayer() {
        // On a resume the player of the previous form still holds the device, so it is released.
        if (player != null) {
            player.close();
        }
        try {
            // Opens a player for the video capture device
            player = Manager.createPlayer("capture://video");

            // MANDATORY to acquire all needed resources and to enter the Player
            // to the "Realized" state.
            player.realize();

            // Get the VideoControl, used to show the camera image on the form.
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                // With USE_GUI_PRIMITIVE and a null argument, initDisplayMode returns an LCDUI
                // Item, which is why the cast to Item holds.
                Item videoItem = (Item) videoControl.initDisplayMode(
                        VideoControl.USE_GUI_PRIMITIVE, null);
                // The preview is centred, and any item appended after it starts on a new line.
                videoItem.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER);
                cameraForm.append(videoItem);
            }
            // Start the video capture Player.
            player.start();
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void makeSnapshot() {
        // Without a camera there is nothing to shoot.
        if (videoControl == null) {
            return;
        }
        // getSnapshot can block, so it runs off the event thread and commandAction returns at
        // once.
        new Thread() {
            public void run() {
                try {
                    // Locking on the MIDlet makes quick repeated shoot commands take their
                    // snapshots one at a time.
                    synchronized(CameraMidlet.this) {
                        // A null type asks for the implementation's default image encoding.
                        byte[] imageData = videoControl.getSnapshot(null);
                        showPicture(imageData);
                    }
                } catch (MediaException e) {
                    System.out.println(e.toString());
                }
            }
        }.start();

    }

    final void showPicture(byte[] imageData) {
        Form photoForm = new Form("Snapshot");
        // The whole byte array is decoded as one image; bytes that cannot be decoded make
        // createImage throw.
        Image photo = Image.createImage(imageData, 0, imageData.length);

        ImageItem photoItem = new ImageItem(null, photo,
                ImageItem.LAYOUT_CENTER, null);
        photoForm.append(photoItem);

        photoForm.addCommand(BACK_COMMAND);
        // The photo form shares this listener, so its back command reaches the branch that shows
        // cameraForm.
        photoForm.setCommandListener(this);

        display.setCurrent(photoForm);
    }

    public void commandAction(Command comm, Displayable disp) {
        if (comm == CLOSE_COMMAND) {
            exitMIDlet();
        }
        else if (comm == PHOTO_COMMAND) {
            makeSnapshot();
        }
        else if (comm == BACK_COMMAND) {
            // The capture player was never stopped, so the preview is live again on return.
            display.setCurrent(cameraForm);
        }
    }

    public void exitMIDlet() {
        // player stays null when the capture device could not be opened
        if (player != null) {
            player.close();
        }
        display.setCurrent(null);
        // destroyApp does nothing here; notifyDestroyed then tells the platform the MIDlet has
        // ended.
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() {
        createForm();
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }
}
