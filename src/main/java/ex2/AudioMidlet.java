package ex2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.midlet.MIDlet;

/**
 * Records microphone audio into memory, then hands the bytes to an AudioPlayer screen. Recording
 * state is shared with RecordThread through the fields below.
 */
public class AudioMidlet
        extends MIDlet
        implements CommandListener {

    private Display display;
    private RecordThread recordThread;
    private RecordControl rc;
    private ByteArrayOutputStream output;
    private Player player;
    private Form audioForm;
    private StringItem audioItem = new StringItem("recorded: ", "0s");
    private boolean running = false;

    private static final Command CLOSE_COMMAND = new Command("close", Command.EXIT, 1);
    private static final Command START_COMMAND = new Command("start", Command.SCREEN, 1);
    private static final Command PLAY_COMMAND = new Command("play", Command.SCREEN, 1);
    private static final Command STOP_COMMAND = new Command("stop", Command.SCREEN, 1);
    private static final Command BACK_COMMAND = new Command("back", Command.SCREEN, 1);

    public AudioMidlet() {
    }

    private void createForm() {
        display = Display.getDisplay(this);
        audioForm = new Form("Microphone");

        // An item belongs to one form only, so each new form gets a new item with the count.
        audioItem = new StringItem(audioItem.getLabel(), audioItem.getText());
        audioForm.append(audioItem);

        audioForm.addCommand(CLOSE_COMMAND);
        audioForm.addCommand(START_COMMAND);

        audioForm.setCommandListener(this);
        display.setCurrent(audioForm);
    }

    private void recordAudio() {
        // The running flag is checked and set under this lock, so repeated start presses create at
        // most one RecordThread.
        synchronized(this) {

            // Only stop is offered while recording runs.
            audioForm.removeCommand(START_COMMAND);
            audioForm.addCommand(STOP_COMMAND);

            if (!running) {
                running = true;
                recordThread = new RecordThread(this);
                recordThread.start();
            }
        }
    }

    private void stopRecord() {
        if (!running) {
            return;
        }

        // Interrupting wakes RecordThread from its one-second sleep, and it then returns.
        recordThread.interrupt();
        running = false;
        audioItem.setText("0s");

        try {
            // The recording must be committed before the buffer is read, otherwise the captured
            // bytes may not yet be in output.
            rc.commit();
            byte[] soundData = output.toByteArray();
            // Closing releases the capture device. The next recording opens a new player in
            // RecordThread.
            player.close();
            playSound(soundData);
            // The start command comes back, so a new recording can be made.
            audioForm.removeCommand(STOP_COMMAND);
            audioForm.addCommand(START_COMMAND);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The recording is lost; the capture device is released and start comes back too.
            player.close();
            audioForm.removeCommand(STOP_COMMAND);
            audioForm.addCommand(START_COMMAND);
        }
    }

    private void playSound(byte[] soundData) {
        // The player screen replaces the recorder form; its back command returns to audioForm.
        display.setCurrent(new AudioPlayer(this, soundData));
    }

    public void commandAction(Command comm, Displayable disp)
    {
        // Commands are shared static instances, so identity comparison is enough.
        if (comm == CLOSE_COMMAND) {
            exitMIDlet();
        }
        else if (comm == START_COMMAND) {
            recordAudio();
        }
        else if (comm == STOP_COMMAND) {
            stopRecord();
        }
        else if (comm == BACK_COMMAND) {
            display.setCurrent(audioForm);
        }
    }

    public void exitMIDlet() {
        // no player exists until a recording has been started
        if (player != null) {
            player.close();
        }
        display.setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * startApp runs again after a pause, so the form and display are rebuilt on each call.
     */
    public void startApp() {
        createForm();
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    /**
     * Plays the recorded bytes. PLAY and STOP are swapped by player events rather than by the
     * commands themselves.
     */
    static class AudioPlayer extends Form implements CommandListener, PlayerListener {
        byte[] audioData;
        Player mediaPlayer;
        private StringItem playItem;
        private final AudioMidlet midlet;

        public AudioPlayer(AudioMidlet midlet, byte[] audioData) {
            super("Play audio");
            this.midlet = midlet;
            playItem = new StringItem("Press play to start", null);
            this.audioData = audioData;
            append(playItem);

            addCommand(PLAY_COMMAND);
            addCommand(BACK_COMMAND);

            setCommandListener(this);
        }

        /**
         * The player is created and prefetched off the command callback, so the interface does not
         * wait on media setup.
         */
        private void playSound() {

            // create a thread to play sound
            new Thread() {

                public void run() {
                    ByteArrayInputStream audioInputStream = new ByteArrayInputStream(audioData);

                    // Each play creates a new player, so the one of the last play is released.
                    if (mediaPlayer != null) {
                        mediaPlayer.close();
                    }
                    try {
                        // The bytes are read as WAV, so the capture format must be one this player
                        // accepts.
                        mediaPlayer = Manager.createPlayer(audioInputStream, "audio/x-wav");
                        mediaPlayer.prefetch();
                        // The listener is attached before start so the STARTED event is received
                        // and the commands switch.
                        mediaPlayer.addPlayerListener(AudioPlayer.this);
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        /**
         * STOP is only added after STARTED, so mediaPlayer has been assigned when this runs.
         */
        private void stopSound() {

            // create a thread to stop playback
            new Thread() {

                public void run() {
                    try {
                        mediaPlayer.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        public void commandAction(Command comm, Displayable disp) {
            if (comm == BACK_COMMAND) {
                // Each stop makes a new player screen, so this one and its player are done with.
                if (mediaPlayer != null) {
                    mediaPlayer.close();
                }
                midlet.display.setCurrent(midlet.audioForm);
            } else if (comm == PLAY_COMMAND) {
                this.playSound();
            } else if (comm == STOP_COMMAND) {
                this.stopSound();
            }
        }

        /**
         * Each event leaves exactly one of PLAY or STOP on the form. END_OF_MEDIA resets just as
         * an explicit stop does.
         */
        public void playerUpdate(Player player, String event, Object eventData) {
            if (event.equals(PlayerListener.STARTED)) {
                removeCommand(PLAY_COMMAND);
                addCommand(STOP_COMMAND);
                playItem.setLabel("playing");
            }
            else if (event.equals(PlayerListener.STOPPED)) {
                removeCommand(STOP_COMMAND);
                addCommand(PLAY_COMMAND);
                playItem.setLabel("stopped");
            }
            else if (event.equals(PlayerListener.END_OF_MEDIA)) {
                removeCommand(STOP_COMMAND);
                addCommand(PLAY_COMMAND);
                playItem.setLabel("end");
            }
        }
    }

    /**
     * Opens the capture player, publishes player, rc and output on the midlet for stopRecord, then
     * shows elapsed seconds.
     */
    private static class RecordThread extends Thread {

        private final AudioMidlet midlet;

        public RecordThread(AudioMidlet midlet) {
            this.midlet = midlet;
        }

        public void run() {
            try {
                // Opens a player for the audio capture device at default sample rate, channels, and sample size
                midlet.player = Manager.createPlayer("capture://audio");
                // MANDATORY to acquire all needed resources and to enter the Player
                // to the "Realized" state.
                midlet.player.realize();

                // Get the RecordControl, used to control the recording of Player.
                midlet.rc = (RecordControl) midlet.player.getControl("RecordControl");

                // Create a temporary storage for recording
                midlet.output = new ByteArrayOutputStream();

                // Set output of record control (ByteArrayStream)
                midlet.rc.setRecordStream(midlet.output);

                // Start recording
                midlet.rc.startRecord();

                // Start the audio capture Player.
                midlet.player.start();

                // Counts completed one-second sleeps, e.g. three wake-ups show "3s". This is
                // elapsed wall time, not measured audio length.
                int i = 0;
                while (true) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        System.out.println(e.toString());
                        // interrupted by stopRecord: stop counting
                        return;
                    }

                    i++;
                    midlet.audioItem.setText(i + "s");
                }

            } catch (MediaException e) {
                System.out.println(e.toString());
            } catch (IOException e) {
                System.out.println(e.toString());
            }
            // Only a capture player that failed to open or start gets here: nothing is recorded,
            // so stop would find no RecordControl, and start comes back instead.
            midlet.running = false;
            midlet.audioForm.removeCommand(STOP_COMMAND);
            midlet.audioForm.addCommand(START_COMMAND);
        }
    }
}
