/*
 * Stand-in sound device: this machine has none, and Java Sound finds no line, so
 * MicroEmulator's wav/mpeg players could not open. This mixer, registered as Java
 * Sound registers a provider (META-INF/services), gives clips that take their
 * samples at the rate of their format, make no sound, and report their end (a
 * STOP event), so the players run to END_OF_MEDIA.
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
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("City stand-in", "City", "silent sound device", "1") { };
	static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
		AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
		AudioSystem.NOT_SPECIFIED, false));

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
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info))
				throw new LineUnavailableException(info.toString());
			return new StandInClip();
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
}
