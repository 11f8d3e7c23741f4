/*
 * Stand-in for a sound card, which this machine does not have (Java Sound lists no mixer here): a
 * Java Sound mixer provider, registered in META-INF/services, that offers one mixer named like the
 * Linux default device, "default [default]", with a playback line that takes samples and a capture
 * line that gives a 1 kHz tone (signed PCM, 8 or 16 bits little-endian, mono or stereo, any rate),
 * both paced to real time like a sound card's clock. It is offered only when the system property
 * standin.soundcard is "true".
 */
package standin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundCard extends MixerProvider {
  private static final Mixer.Info INFO = new Mixer.Info("default [default]", "stand-in", "Stand-in sound card", "1.0") {
  };
  private static final AudioFormat[] FORMATS = {format(8, 1), format(8, 2), format(16, 1), format(16, 2)};
  private static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMATS,
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
  private static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMATS,
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
  private static final Mixer MIXER = new CardMixer();

  private static AudioFormat format(int bits, int channels) {
    return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits, channels,
        bits / 8 * channels, AudioSystem.NOT_SPECIFIED, false);
  }

  private static boolean offered() {
    return Boolean.getBoolean("standin.soundcard");
  }

  @Override
  public Mixer.Info[] getMixerInfo() {
    return offered() ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
  }

  @Override
  public Mixer getMixer(Mixer.Info info) {
    if (offered() && (info == null || info == INFO)) {
      return MIXER;
    }
    throw new IllegalArgumentException("No such mixer: " + info);
  }

  /** The card: one playback and one capture line type, any number of lines. */
  private static final class CardMixer implements Mixer {
    @Override
    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {PLAYBACK};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[] {CAPTURE};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return info.matches(PLAYBACK) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return info.matches(CAPTURE) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
      return info.matches(PLAYBACK) || info.matches(CAPTURE);
    }

    @Override
    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException("Line not supported: " + info);
      }
      return new CardLine(info.matches(CAPTURE));
    }

    @Override
    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
      return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
      return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }

    @Override
    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
      return true;
    }

    @Override
    public Control[] getControls() {
      return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    @Override
    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("No controls");
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
  }

  /**
   * A playback or capture line. While it runs, the card's clock moves its position on by the
   * sample rate: played samples leave the buffer (write waits for room), and captured samples
   * arrive (read waits for them; samples nobody reads beyond the buffer are lost).
   */
  private static final class CardLine implements SourceDataLine, TargetDataLine {
    private final boolean capture;
    private AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
    private int bufferFrames;
    private volatile boolean open;
    private volatile boolean running;
    /** Frames written by the program (playback) or read by it (capture). */
    private long transferred;
    /** Frames the card has played or recorded. */
    private long position;
    private long clock;

    CardLine(boolean capture) {
      this.capture = capture;
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) {
      this.format = format;
      this.bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / format.getFrameSize())
          : (int) format.getSampleRate() / 2;
      this.transferred = 0;
      this.position = 0;
      this.open = true;
    }

    @Override
    public void open(AudioFormat format) {
      open(format, 0);
    }

    @Override
    public void open() {
      open(this.format, 0);
    }

    @Override
    public void close() {
      this.open = false;
      this.running = false;
    }

    @Override
    public boolean isOpen() {
      return this.open;
    }

    @Override
    public synchronized void start() {
      this.clock = System.nanoTime();
      this.running = true;
    }

    @Override
    public synchronized void stop() {
      advance();
      this.running = false;
    }

    /** Moves the position on by the time that passed while running. */
    private synchronized void advance() {
      long now = System.nanoTime();
      if (this.running) {
        long frames = (long) ((now - this.clock) * (double) this.format.getSampleRate() / 1e9);
        this.clock += (long) (frames * 1e9 / this.format.getSampleRate());
        this.position += frames;
        if (this.capture) {
          this.transferred = Math.max(this.transferred, this.position - this.bufferFrames);
        } else {
          this.position = Math.min(this.position, this.transferred);
        }
      } else {
        this.clock = now;
      }
    }

    /** Frames that can be written (playback) or read (capture) now. */
    private synchronized long ready() {
      advance();
      return this.capture ? this.position - this.transferred : this.bufferFrames - (this.transferred - this.position);
    }

    @Override
    public int write(byte[] data, int offset, int length) {
      return transfer(data, offset, length);
    }

    @Override
    public int read(byte[] data, int offset, int length) {
      return transfer(data, offset, length);
    }

    /** Waits until the card has room or samples for whole frames, as long as the line runs. */
    private int transfer(byte[] data, int offset, int length) {
      int frameSize = this.format.getFrameSize();
      int frames = length / frameSize;
      int done = 0;
      while (done < frames && this.open && this.running) {
        int n = (int) Math.min(frames - done, ready());
        if (n <= 0) {
          try {
            Thread.sleep(5);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
          continue;
        }
        synchronized (this) {
          if (this.capture) {
            tone(data, offset + done * frameSize, n, this.transferred);
          }
          this.transferred += n;
        }
        done += n;
      }
      return done * frameSize;
    }

    /** A 1 kHz sine at a third of full scale, from the given frame on. */
    private void tone(byte[] data, int offset, int frames, long first) {
      int bytes = this.format.getSampleSizeInBits() / 8;
      int channels = this.format.getChannels();
      for (int i = 0; i < frames; i++) {
        double value = Math.sin(2 * Math.PI * 1000 * (first + i) / this.format.getSampleRate()) / 3;
        for (int c = 0; c < channels; c++) {
          int at = offset + (i * channels + c) * bytes;
          if (bytes == 1) {
            data[at] = (byte) (value * 127);
          } else {
            int sample = (int) (value * 32767);
            data[at] = (byte) sample;
            data[at + 1] = (byte) (sample >> 8);
          }
        }
      }
    }

    @Override
    public void drain() {
      while (!this.capture && this.open && this.running && ready() < this.bufferFrames) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    @Override
    public synchronized void flush() {
      advance();
      this.transferred = this.position;
    }

    @Override
    public boolean isRunning() {
      return this.running;
    }

    @Override
    public boolean isActive() {
      return this.running;
    }

    @Override
    public AudioFormat getFormat() {
      return this.format;
    }

    @Override
    public int getBufferSize() {
      return this.bufferFrames * this.format.getFrameSize();
    }

    @Override
    public int available() {
      return (int) Math.max(0, ready()) * this.format.getFrameSize();
    }

    @Override
    public int getFramePosition() {
      return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
      advance();
      return this.position;
    }

    @Override
    public long getMicrosecondPosition() {
      return (long) (getLongFramePosition() * 1e6 / this.format.getSampleRate());
    }

    @Override
    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
      return this.capture ? CAPTURE : PLAYBACK;
    }

    @Override
    public Control[] getControls() {
      return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    @Override
    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("No controls");
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
  }
}
