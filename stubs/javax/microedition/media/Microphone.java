// Stand-in for the phone's microphone (capture://audio): it hears the WAV file named by the system
// property capture.audio, looped, in real time from start(), and records through its RecordControl.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

class Microphone extends BasicPlayer implements RecordControl {

    private AudioFormat format;
    private byte[] sound;
    private OutputStream stream;
    private long started = -1;
    private long recording;

    public void realize() throws MediaException {
        String file = System.getProperty("capture.audio", "");
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
            format = in.getFormat();
            sound = Speaker.frames(in);
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new MediaException("microphone hears no WAV file " + file + ": " + e);
        }
    }

    public synchronized void start() throws MediaException {
        if (started < 0) {
            started = System.currentTimeMillis();
        }
        super.start();
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startRecord() {
        recording = System.currentTimeMillis();
    }

    /**
     * Writes what was heard between startRecord and now, in whole frames, as a WAV file.
     */
    public void commit() throws IOException {
        long from = Math.max(started, recording);
        long count = started < 0 ? 0 : frames(System.currentTimeMillis() - from);
        long first = frames(from - started);
        int size = format.getFrameSize();
        long total = sound.length / size;
        byte[] heard = new byte[(int) count * size];
        for (int i = 0; i < count; i++) {
            System.arraycopy(sound, (int) ((first + i) % total) * size, heard, i * size, size);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(heard), format, count),
                AudioFileFormat.Type.WAVE, stream);
    }

    private long frames(long millis) {
        return (long) (millis * format.getFrameRate() / 1000);
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    /**
     * Only the bare name RecordControl gives the control here; JSR-135's getControl also accepts
     * the fully qualified name javax.microedition.media.control.RecordControl.
     */
    public Control getControl(String type) {
        return "RecordControl".equals(type) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }
}
