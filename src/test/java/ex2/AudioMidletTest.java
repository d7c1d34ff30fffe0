package ex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AudioMidletTest {

    private static String toneFile;

    @BeforeClass
    public static void microphoneHearsATone() throws Exception {
        byte[] tone = new byte[16000];
        for (int i = 0; i < tone.length; i += 2) {
            // Only the second byte of each little-endian sample, its high byte, is set, to
            // 40·sin(i·π/20). Since i steps by 2, one period spans 40 bytes, or 20 frames, which
            // is 400 Hz at 8000 frames a second.
            tone[i + 1] = (byte) (40 * Math.sin(i * Math.PI / 20));
        }
        File wav = File.createTempFile("tone", ".wav");
        wav.deleteOnExit();
        // 8000 Hz, 16 bits, one channel, signed, little-endian: this matches the byte layout
        // filled in above.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // The frame length of 8000 makes the WAV hold exactly the one second of bytes in the
        // array.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, 8000),
                AudioFileFormat.Type.WAVE, wav);
        toneFile = wav.getPath();
        System.setProperty("capture.audio", toneFile);
    }

    @After
    public void close() {
        // One test points the property at a missing file, so it is reset here before the next test
        // runs.
        System.setProperty("capture.audio", toneFile);
        // A test that pressed close has already left AudioMidlet, so there is then nothing to
        // exit.
        if (MIDletBridge.getCurrentMIDlet() instanceof AudioMidlet) {
            ((AudioMidlet) MIDletBridge.getCurrentMIDlet()).exitMIDlet();
        }
    }

    /** Records for about a second and stops: the screen is then the player of that recording. */
    private static AudioMidlet.AudioPlayer record() {
        Phone.press("start");
        Phone.waitFor("the counter", () -> Phone.text().equals("recorded: 1s"));
        Phone.press("stop");
        return (AudioMidlet.AudioPlayer) Phone.waitForScreen("Play audio");
    }

    @Test
    public void opensTheRecorderOnEachResumeAndClosesWhenNoMicrophoneOpens() throws Exception {
        Phone.start("ex2.AudioMidlet");
        // Resuming must reopen the recorder, with its counter back at 0s and only close and start
        // offered.
        Phone.pauseAndResume();
        assertEquals("Microphone", Phone.screen().getTitle());
        assertEquals("recorded: 0s", Phone.text());
        assertEquals(Arrays.asList("close", "start"), Phone.labels());

        // With no file, the microphone's realize throws MediaException, so recording cannot begin
        // and the start command must come back.
        System.setProperty("capture.audio", toneFile + ".missing");
        Phone.press("start");
        Phone.waitFor("start again", () -> Phone.labels().contains("start"));

        Phone.press("close");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof AudioMidlet);
    }

    @Test
    public void recordingCountsSecondsAndStopGivesTheWavToPlay() throws Exception {
        Phone.start("ex2.AudioMidlet");
        // The time is taken before start and after stop, so it bounds the recording from above;
        // the one-second tolerance below absorbs the delays on both ends.
        long started = System.currentTimeMillis();
        Phone.press("start");
        assertEquals(Arrays.asList("close", "stop"), Phone.labels());
        Phone.waitFor("1s", () -> Phone.text().equals("recorded: 1s"));
        Phone.waitFor("2s", () -> Phone.text().equals("recorded: 2s"));
        Phone.press("stop");
        long recorded = System.currentTimeMillis() - started;

        Phone.waitForScreen("Play audio");
        assertEquals("Press play to start", Phone.text());
        assertEquals(Arrays.asList("play", "back"), Phone.labels());
        byte[] wav = ((AudioMidlet.AudioPlayer) Phone.screen()).audioData;
        AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        // Length in seconds is frames over frame rate: for example, 17600 frames at 8000 Hz give
        // 2.2 s.
        float seconds = audio.getFrameLength() / audio.getFormat().getFrameRate();
        assertEquals(recorded / 1000f, seconds, 1f);

        Phone.press("back");
        Phone.waitForScreen("Microphone");
        assertEquals("recorded: 0s", Phone.text());
        assertEquals(Arrays.asList("close", "start"), Phone.labels());
    }

    @Test
    public void playsTheRecordingToItsEndAndAgainReleasingEachPlayer() {
        Phone.start("ex2.AudioMidlet");
        AudioMidlet.AudioPlayer screen = record();
        Phone.press("play");
        Phone.waitFor("playing", () -> Phone.text().equals("playing"));
        assertEquals(Arrays.asList("back", "stop"), Phone.labels());
        Phone.waitFor("the end", () -> Phone.text().equals("end"));
        assertEquals(Arrays.asList("back", "play"), Phone.labels());

        // The first player is kept to check that it is closed once play makes a new one.
        Player first = screen.mediaPlayer;
        Phone.press("play");
        Phone.waitFor("playing again", () -> Phone.text().equals("playing"));
        // Playing again must release the player of the previous playback.
        assertEquals(Player.CLOSED, first.getState());
        Phone.press("back");
        // Leaving the player screen must close its current player as well.
        assertEquals(Player.CLOSED, screen.mediaPlayer.getState());
    }

    @Test
    public void stopHaltsPlayback() {
        Phone.start("ex2.AudioMidlet");
        record();
        Phone.press("play");
        Phone.waitFor("playing", () -> Phone.text().equals("playing"));
        Phone.press("stop");
        Phone.waitFor("stopped", () -> Phone.text().equals("stopped"));
        assertEquals(Arrays.asList("back", "play"), Phone.labels());
    }

    @Test
    public void backGivesTheRecorderForANewRecording() {
        Phone.start("ex2.AudioMidlet");
        AudioMidlet.AudioPlayer first = record();
        Phone.press("back");
        Phone.waitForScreen("Microphone");

        AudioMidlet.AudioPlayer second = record();
        // Each recording must give a new AudioPlayer screen, not a reused one.
        assertNotSame(first, second);
        assertTrue(second.audioData.length > 0);
    }
}
