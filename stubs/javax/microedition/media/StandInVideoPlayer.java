/*
 * Stand-in video player (MicroEmulator has none, and no video decoder is here):
 * it decodes nothing and shows nothing of its own; its VideoControl hands the
 * canvas it is given back to be repainted, its clock runs while started, and its
 * VolumeControl keeps the level. It plays until it is closed.
 */
package javax.microedition.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class StandInVideoPlayer implements Player, VideoControl, VolumeControl
{
	private final String type;
	private int state = UNREALIZED;
	private long mediaTime = 0;
	private long startedAt = 0;
	private int level = 100;
	private boolean muted = false;
	private Canvas canvas = null;

	StandInVideoPlayer(String type)
	{
		this.type = type;
	}

	public void realize() { state = Math.max(state, REALIZED); }
	public void prefetch() { state = Math.max(state, PREFETCHED); }

	public synchronized void start()
	{
		if (state != STARTED)
		{
			startedAt = System.currentTimeMillis();
			state = STARTED;
		}
	}

	public synchronized void stop()
	{
		mediaTime = getMediaTime();
		state = PREFETCHED;
	}

	public void deallocate() { }
	public void close() { state = CLOSED; }

	public synchronized long setMediaTime(long now)
	{
		mediaTime = now;
		startedAt = System.currentTimeMillis();
		return now;
	}

	public synchronized long getMediaTime()
	{
		return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
	}

	public int getState() { return state; }
	public long getDuration() { return TIME_UNKNOWN; }
	public String getContentType() { return type; }
	public void setLoopCount(int count) { }
	public void addPlayerListener(PlayerListener l) { }
	public void removePlayerListener(PlayerListener l) { }

	public Control[] getControls() { return new Control[] { this }; }

	public Control getControl(String name)
	{
		return "VideoControl".equals(name) || "VolumeControl".equals(name) ? this : null;
	}

	// VideoControl
	public Object initDisplayMode(int mode, Object arg)
	{
		canvas = (Canvas)arg;
		return null;
	}

	public void setDisplayFullScreen(boolean full) { }

	public void setVisible(boolean visible)
	{
		if (visible)
			canvas.repaint();
	}

	// VolumeControl
	public void setMute(boolean mute) { muted = mute; }
	public boolean isMuted() { return muted; }
	public int setLevel(int l) { return level = Math.max(0, Math.min(100, l)); }
	public int getLevel() { return level; }
}
