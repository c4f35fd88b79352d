/*
 * Stand-in for a sound card, for machines that have none. It is not part of the MIDlet: it only goes
 * on the classpath of the tests and of the start command. The emulator plays WAV through a Clip and
 * MIDI through the JDK's software synthesizer, which writes to a SourceDataLine; this mixer gives
 * both kinds of line. They accept audio and discard it, and write takes as long as the audio would
 * last, so the synthesizer's feeding thread runs at the audio's pace.
 */
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Discards all audio", "1") {
    };

    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not a silent mixer: " + info);
    }

    /** Lines of any open state, format and count; only Clip and SourceDataLine are offered. */
    static final class SilentMixer extends SilentBase implements Mixer {

        private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false);

        private static final Line.Info[] SOURCES = {new DataLine.Info(Clip.class, ANY),
            new DataLine.Info(SourceDataLine.class, ANY)};

        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return SOURCES.clone();
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            Class<?> kind = info.getLineClass();
            return kind.isAssignableFrom(SilentClip.class) || kind.isAssignableFrom(SilentSourceLine.class);
        }

        public Line getLine(Line.Info info) {
            if (info.getLineClass().isAssignableFrom(SilentClip.class)) {
                return new SilentClip(info);
            }
            if (info.getLineClass().isAssignableFrom(SilentSourceLine.class)) {
                return new SilentSourceLine(info);
            }
            throw new IllegalArgumentException("no such line: " + info);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization is not supported");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Open state, shared by the mixer and its lines; it sends no line events. */
    static class SilentBase implements Line {
        private final Line.Info info;
        boolean open;

        SilentBase(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls: " + control);
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** Format, run state and position of a data line. */
    static class SilentLine extends SilentBase implements DataLine {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        boolean running;
        long frames;

        SilentLine(Line.Info info) {
            super(info);
        }

        /**
         * Returns at once, whereas a real line's drain blocks until the queued audio has played;
         * here write has already waited out its audio.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return format.getFrameSize() * (int) Math.max(1f, format.getFrameRate() / 10f);
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate()));
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** Takes the whole clip and forgets it; looping and positions change nothing audible. */
    static final class SilentClip extends SilentLine implements Clip {
        private int frameLength;

        SilentClip(Line.Info info) {
            super(info);
        }

        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            this.format = format;
            frameLength = bufferSize / Math.max(1, format.getFrameSize());
            open = true;
        }

        public void open(AudioInputStream stream) throws java.io.IOException {
            format = stream.getFormat();
            long length = 0;
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                length += n;
            }
            frameLength = (int) (length / Math.max(1, format.getFrameSize()));
            open = true;
        }

        public int getFrameLength() {
            return frameLength;
        }

        public long getMicrosecondLength() {
            return (long) (frameLength * 1000000L / Math.max(1f, format.getFrameRate()));
        }

        public void setFramePosition(int position) {
            frames = position;
        }

        public void setMicrosecondPosition(long microseconds) {
            frames = (long) (microseconds * format.getFrameRate() / 1000000f);
        }

        /**
         * Loop points are ignored, and loop() only sets running. A clip started here therefore
         * runs until stop() and its frame position never moves, whereas a real clip advances and
         * stops at its end.
         */
        public void setLoopPoints(int start, int end) {
        }

        public void loop(int count) {
            running = true;
        }
    }

    /** Discards what is written, at the pace the audio would play. */
    static final class SilentSourceLine extends SilentLine implements SourceDataLine {
        SilentSourceLine(Line.Info info) {
            super(info);
        }

        /**
         * The requested buffer size is ignored, and getBufferSize always reports a tenth of a
         * second of the format, unlike a real line, whose buffer size can follow this request.
         */
        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        /**
         * offset and the bytes are ignored. The call sleeps for the frames' play time and returns
         * the full length, where a real line blocks only until all the data fits in its buffer.
         */
        public int write(byte[] data, int offset, int length) {
            int count = length / Math.max(1, format.getFrameSize());
            frames += count;
            try {
                Thread.sleep((long) (count * 1000L / Math.max(1f, format.getFrameRate())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
    }
}
