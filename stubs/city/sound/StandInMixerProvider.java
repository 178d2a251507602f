/*
 * Stand-in sound device: this machine has none, and Java Sound finds no line, so
 * MicroEmulator's wav/mpeg/midi players could not open. This mixer, registered as
 * Java Sound registers a provider (META-INF/services), gives clips that take their
 * samples at the rate of their format, make no sound, and report their end (a
 * STOP event), so the players run to END_OF_MEDIA; and source lines, on which the
 * JDK's software synthesizer plays MIDI, that take written frames at their
 * format's rate in silence.
 */
package city.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("City stand-in", "City", "silent sound device", "1") { };
	static final AudioFormat PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
		AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
		AudioSystem.NOT_SPECIFIED, false);
	static final Line.Info CLIP = new DataLine.Info(Clip.class, PCM);
	static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, PCM);

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != INFO)
			throw new IllegalArgumentException();
		return new StandInMixer();
	}

	static class StandInMixer implements Mixer
	{
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP, SOURCE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class) || info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info))
				throw new LineUnavailableException(info.toString());
			return info.getLineClass().isAssignableFrom(Clip.class) ? new StandInClip() : new StandInSourceLine();
		}
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/** A clip that plays in silence: its position moves with the clock at the format's frame rate. */
	static class StandInClip implements Clip
	{
		private final List<LineListener> listeners = new ArrayList<LineListener>();
		private AudioFormat format = null;
		private int frames = 0;
		private boolean open = false;
		private long startFrame = 0;
		private long startTime = 0; // while running
		private Thread playing = null;

		public synchronized void open(AudioFormat f, byte[] data, int offset, int size)
		{
			format = f;
			frames = size / Math.max(1, f.getFrameSize());
			open = true;
			startFrame = 0;
			event(LineEvent.Type.OPEN);
		}

		public void open(AudioInputStream stream) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = stream.read(buf)) > 0; )
				out.write(buf, 0, n);
			open(stream.getFormat(), out.toByteArray(), 0, out.size());
		}

		public synchronized void start()
		{
			if (!open || playing != null)
				return;
			startTime = System.currentTimeMillis();
			final long millis = (long)((frames - startFrame) * 1000 / format.getFrameRate());
			playing = new Thread("City stand-in clip")
			{
				public void run()
				{
					try
					{
						Thread.sleep(millis);
						finish(this);
					}
					catch (InterruptedException e)
					{
					}
				}
			};
			playing.setDaemon(true);
			event(LineEvent.Type.START);
			playing.start();
		}

		private void finish(Thread t)
		{
			synchronized (this)
			{
				if (playing != t)
					return;
				startFrame = frames;
				playing = null;
			}
			event(LineEvent.Type.STOP);
		}

		public void stop()
		{
			synchronized (this)
			{
				if (playing == null)
					return;
				startFrame = getLongFramePosition();
				playing.interrupt();
				playing = null;
			}
			event(LineEvent.Type.STOP);
		}

		public void close()
		{
			stop();
			synchronized (this)
			{
				if (!open)
					return;
				open = false;
			}
			event(LineEvent.Type.CLOSE);
		}

		private void event(LineEvent.Type type)
		{
			LineListener[] all;
			synchronized (this)
			{
				all = listeners.toArray(new LineListener[0]);
			}
			for (LineListener l : all)
				l.update(new LineEvent(this, type, getLongFramePosition()));
		}

		public synchronized long getLongFramePosition()
		{
			if (playing == null)
				return startFrame;
			long now = startFrame + (long)((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000);
			return Math.min(frames, now);
		}

		public int getFramePosition() { return (int)getLongFramePosition(); }
		public long getMicrosecondPosition() { return format == null ? 0 : (long)(getLongFramePosition() * 1000000L / format.getFrameRate()); }
		public synchronized void setFramePosition(int frame) { startFrame = Math.max(0, Math.min(frames, frame)); startTime = System.currentTimeMillis(); }
		public void setMicrosecondPosition(long us) { setFramePosition((int)(us * format.getFrameRate() / 1000000L)); }
		public int getFrameLength() { return frames; }
		public long getMicrosecondLength() { return (long)(frames * 1000000L / format.getFrameRate()); }
		public void setLoopPoints(int start, int end) { }
		public void loop(int count) { start(); }
		public void drain() { }
		public void flush() { }
		public synchronized boolean isRunning() { return playing != null; }
		public boolean isActive() { return isRunning(); }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return frames * (format == null ? 0 : format.getFrameSize()); }
		public int available() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return CLIP; }
		public void open() throws LineUnavailableException { throw new LineUnavailableException("open with data"); }
		public synchronized boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public synchronized void addLineListener(LineListener l) { if (!listeners.contains(l)) listeners.add(l); }
		public synchronized void removeLineListener(LineListener l) { listeners.remove(l); }
	}

	/** A source line that takes the frames written to it at its format's rate, in silence: a write waits while its buffer is full. */
	static class StandInSourceLine implements SourceDataLine
	{
		private AudioFormat format = null;
		private long bufferFrames = 0;
		private boolean open = false;
		private boolean running = false;
		private long written = 0; // frames
		private long taken = 0; // frames
		private long since = 0; // System.nanoTime() of the last frame taken

		public synchronized void open(AudioFormat f, int bufferSize)
		{
			format = f;
			bufferFrames = bufferSize > 0 ? bufferSize / f.getFrameSize() : (long)f.getFrameRate() / 2;
			written = taken = 0;
			open = true;
		}

		public void open(AudioFormat f) { open(f, AudioSystem.NOT_SPECIFIED); }
		public void open() { open(new AudioFormat(44100, 16, 2, true, false)); }

		/** The frames taken: while the line runs and holds frames, as many as the time since allows. */
		public synchronized long getLongFramePosition()
		{
			long now = System.nanoTime();
			if (running && taken < written)
			{
				long frames = Math.min(written - taken, (long)((now - since) * (double)format.getFrameRate() / 1e9));
				taken += frames;
				since += (long)(frames * 1e9 / format.getFrameRate());
			}
			if (!running || taken == written)
				since = now;
			return taken;
		}

		public synchronized int write(byte[] b, int off, int len)
		{
			int size = format.getFrameSize();
			int done = 0;
			while (open && len - done >= size)
			{
				long room = available() / size;
				if (room > 0)
				{
					long frames = Math.min(room, (len - done) / size);
					written += frames;
					done += frames * size;
				}
				else if (!running)
					break; // a stopped line takes no more
				else
					try
					{
						wait(1 + (long)(Math.min(bufferFrames, (len - done) / size) * 1000 / format.getFrameRate()));
					}
					catch (InterruptedException e)
					{
						break;
					}
			}
			return done;
		}

		public synchronized void start() { getLongFramePosition(); running = true; }
		public synchronized void stop() { getLongFramePosition(); running = false; notifyAll(); }
		public synchronized void close() { open = running = false; notifyAll(); }
		public synchronized void flush() { written = getLongFramePosition(); notifyAll(); }
		public synchronized void drain()
		{
			while (running && getLongFramePosition() < written)
				try
				{
					wait(1 + (long)((written - taken) * 1000 / format.getFrameRate()));
				}
				catch (InterruptedException e)
				{
					return;
				}
		}

		public int available() { return (int)(bufferFrames - (written - getLongFramePosition())) * format.getFrameSize(); }
		public int getBufferSize() { return (int)bufferFrames * format.getFrameSize(); }
		public int getFramePosition() { return (int)getLongFramePosition(); }
		public long getMicrosecondPosition() { return (long)(getLongFramePosition() * 1000000L / format.getFrameRate()); }
		public synchronized boolean isRunning() { return running; }
		public boolean isActive() { return isRunning() && getLongFramePosition() < written; }
		public AudioFormat getFormat() { return format; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return SOURCE; }
		public synchronized boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener l) { }
		public void removeLineListener(LineListener l) { }
	}
}
