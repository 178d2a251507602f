package city;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer extends Thread implements PlayerListener
{
	private static final int I_WAIT_DELAY = 100;
	
	private ScriptCanvas host = null;
	private Sample clip = null;
	private int m_iRepeat = 0;
	private Player player = null;
	private VolumeControl m_vc = null;
	private boolean m_b1st = true;
	
	public MusicPlayer(ScriptCanvas host, Sample s)
	{
		this.host = host;
		if (s.m_abData == null) s.m_abData = host.page.context.getImageBytes(s.bank);
		if (s.m_iVolume == 0) s.m_iVolume = host.midlet.settings.getAudioLevel();
		// A zero repeat count means "use the setting": 100000 loops when repeat is on, otherwise a
		// single play.
		if (s.m_iRepeat == 0) s.m_iRepeat = (host.midlet.settings.isAudioRepeat()) ? 100000 : 1;
		this.clip = s;
		this.m_iRepeat = s.m_iRepeat;
	}
	
	private void abort()
	{
		if (player != null)
			try {player.close();}
			catch (Exception e) {}
	}
	
	public void run()
	{
		try
		{
			// carica
			if (clip.m_abData == null) abort();
			else
			{
				ByteArrayInputStream is = new ByteArrayInputStream(clip.m_abData);
				player = Manager.createPlayer(is, clip.name);
				
				player.realize();
				player.prefetch();
				player.addPlayerListener(this);

				m_vc = (VolumeControl)player.getControl("VolumeControl");
				if (m_vc != null) m_vc.setLevel(clip.m_iVolume);

				// play
				player.start();
				while (host.music == this) sleep(I_WAIT_DELAY);
			}
		}
		catch (Exception e) {}

		modifyStartTime(false);
		abort();
	}

	// handle events from native player
	public void playerUpdate(Player p, String strEvent, Object var)
	{
		if (PlayerListener.STARTED.equals(strEvent)) modifyStartTime(true);
		else if (PlayerListener.END_OF_MEDIA.equals(strEvent))
			try
			{
				// Each end of media uses up one repeat; the clip restarts from time 0 while any
				// remain.
				m_iRepeat--;
				if (m_iRepeat > 0)
				{
					p.setMediaTime(0L);
					p.start();
				}
				else
					abort();
			}
			catch (Exception e) {}
	}

	private void modifyStartTime(boolean begin)
	{
		// solo al primo evento del player corrente
		if (m_b1st && host.music == this && host.startTime != 0)
		{
			// trasla il segmento
			if (begin)
			{
				long t = System.currentTimeMillis();
				long del = t - host.startTime;
				host.startTime = t;
				// Shifts the timed segment by the start delay, then removes 5000 ms; e.g. a start
				// 1200 ms late moves the deadline by 1200 - 5000 = -3800 ms.
				host.deadline = host.deadline + del - 5000L;
			}
			else
			{
				host.deadline -= 5000L;
			}
		}
		// Cleared on every call, so only the first start or stop event adjusts the host timing.
		m_b1st = false;
	}

}
