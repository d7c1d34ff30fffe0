// Stand-in for the phone's speaker, for createPlayer(stream, "audio/x-wav"): it plays the WAV on a
// thread of its own, through a SourceDataLine where one opens, else paced in real time, and sends
// STARTED, STOPPED and END_OF_MEDIA to its listeners.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

class Speaker extends BasicPlayer implements Runnable {

    private final AudioFormat format;
    private final byte[] sound;
    private volatile int played;
    private volatile Thread playing;

    Speaker(InputStream stream) throws IOException, MediaException {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            format = in.getFormat();
            sound = frames(in);
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException(e.toString());
        }
    }

    static byte[] frames(AudioInputStream in) throws IOException {
        byte[] frames = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
        new DataInputStream(in).readFully(frames);
        return frames;
    }

    /**
     * played is never reset, so a start after END_OF_MEDIA plays nothing and sends END_OF_MEDIA
     * again. A JSR-135 player at the end of its media restarts playback from the beginning.
     */
    public synchronized void start() throws MediaException {
        if (playing != null) {
            return;
        }
        super.start();
        playing = new Thread(this);
        send(PlayerListener.STARTED);
        playing.start();
    }

    public synchronized void stop() throws MediaException {
        if (playing != null) {
            playing = null;
            super.stop();
            send(PlayerListener.STOPPED);
        }
    }

    public synchronized void close() {
        playing = null;
        setState(CLOSED);
    }

    public void run() {
        SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
        } catch (Exception e) {
            // no sound device: the frames are paced in real time instead
            line = null;
        }
        // tenths of a second, so that stop halts playback soon
        int chunk = format.getFrameSize() * Math.max(1, (int) format.getFrameRate() / 10);
        long begun = System.currentTimeMillis() - millis(played);
        while (playing == Thread.currentThread() && played < sound.length) {
            int n = Math.min(chunk, sound.length - played);
            if (line != null) {
                line.write(sound, played, n);
            } else {
                try {
                    Thread.sleep(Math.max(0, begun + millis(played + n) - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                }
            }
            played += n;
        }
        if (line != null) {
            if (played >= sound.length) {
                line.drain();
            }
            line.close();
        }
        synchronized (this) {
            if (playing == Thread.currentThread()) {
                playing = null;
                setState(PREFETCHED);
                send(PlayerListener.END_OF_MEDIA);
            }
        }
    }

    private long millis(int bytes) {
        return (long) (bytes / format.getFrameSize() * 1000.0 / format.getFrameRate());
    }

    private void send(String event) {
        Long time = new Long(getMediaTime());
        for (Enumeration e = getListenersVector().elements(); e.hasMoreElements(); ) {
            ((PlayerListener) e.nextElement()).playerUpdate(this, event, time);
        }
    }

    public long getMediaTime() {
        return millis(played) * 1000;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
