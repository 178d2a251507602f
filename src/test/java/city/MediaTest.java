package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import city.server.BookWriter;

/** PLAY, VIDEO and page music, on the stand-in sound device and video player. */
public class MediaTest
{
	/** A silent 16-bit mono wav of the given length. */
	private static byte[] wav(int millis) throws Exception
	{
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// 8000 frames a second is 8 a millisecond. 300 ms gives 2400 frames, and 4800 bytes at 2
		// bytes a frame.
		int frames = 8 * millis;
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** A standard MIDI file: one note of the given length. */
	private static byte[] midi(int millis) throws Exception
	{
		Sequence seq = new Sequence(Sequence.PPQ, 24); // 120 beats a minute: a tick is 500/24 ms
		Track track = seq.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		// Multiplying before dividing keeps the fraction. 1000 ms gives 48 ticks. 300 ms gives
		// 7200 / 500 = 14 ticks, about 292 ms, since integer division truncates.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), millis * 24 / 500));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, out);
		return out.toByteArray();
	}

	private static Main start(int millis) throws Exception
	{
		BookWriter w = new BookWriter();
		// The order of the objects gives the numbers used by PLAY 0, VIDEO 1 and PLAY 2.
		w.object(wav(millis));
		w.object(new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' });
		w.object(midi(millis));
		// Digit keys follow the order of the page's links: 1 Звук, 2 Видео, 3 Музыка, 4 MIDI, 5
		// Тише.
		w.page().text("Медиа ").raw(15, 0)
			.para().command(0).text("Звук").para().command(1).text("Видео").para().link(1).text("Музыка")
			.para().command(2).text("MIDI").para().command(3).text("Тише");
		w.page().raw(7, 1, 0).text("Музыка").para().link(0).text("Назад");
		byte[] music = new byte[] { 12, 0, 0, 0, 11, 'a', 'u', 'd', 'i', 'o', '/', 'x', '-', 'w', 'a', 'v' };
		return Emulator.start(w.pageValue(0, 0).list(128, "PLAY 0", "VIDEO 1", "PLAY 2", "decAudioLevel")
			.list(129, "writePlayLevel").list(163, music), false);
	}

	/** Presses the media link, then the link to the music page before the player is made; waits for its thread. */
	private static MediaPlayerThread leaveBeforeThePlayer(Main main, int mediaKey) throws Exception
	{
		MediaPlayerThread thread;
		synchronized (main.book.variables) // the player's thread waits at its first step
		{
			// Both key presses must happen inside the lock. Otherwise the player could be made
			// before the link leaves the page, and the case under test would not arise.
			main.canvas.keyPressed(mediaKey);
			thread = main.player;
			main.canvas.keyPressed(Canvas.KEY_NUM3);
		}
		// The join is bounded. If the thread is still alive after 5 s, the checks that follow see
		// its state partway through.
		thread.join(5000);
		return thread;
	}

	@Test
	public void playLocksThePageUntilTheSoundEnds() throws Exception
	{
		final Main main = start(300);
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		assertNotNull(main.player);
		assertTrue(Emulator.waitFor(() -> main.canvas.readOnly));
		assertTrue(Emulator.waitFor(() -> main.player == null && !main.canvas.readOnly));
		// The page shows the level index, 10 before any change. Playing the sound leaves it as it
		// was.
		assertTrue(Emulator.pageText(main).startsWith("Медиа 10\n"));

		// a link before the player is made: it is closed when made, and the page left stays open
		MediaPlayerThread thread = leaveBeforeThePlayer(main, Canvas.KEY_NUM4); // MIDI
		// The thread's player is private, so reflection is the only way to check that it was
		// closed.
		java.lang.reflect.Field player = MediaPlayerThread.class.getDeclaredField("player");
		player.setAccessible(true);
		assertEquals(javax.microedition.media.Player.CLOSED, ((javax.microedition.media.Player)player.get(thread)).getState());
		assertFalse(main.canvas.readOnly);
		assertTrue(Emulator.pageText(main).startsWith("Музыка"));
	}

	@Test
	public void midiPlaysToItsEndAndALevelLinkKeepsItPlaying() throws Exception
	{
		final Main main = start(1000);
		main.canvas.keyPressed(Canvas.KEY_NUM4);
		assertTrue(Emulator.waitFor(() -> main.canvas.readOnly));
		synchronized (main.canvas) // not while the player's reformat lays out the page and its links
		{
			main.canvas.keyPressed(Canvas.KEY_NUM5); // level down, the sound goes on
		}
		assertNotNull(main.player);
		// One level step down, with the player still there.
		assertEquals(9, main.settings.getAudioLevelIndex());
		assertTrue(Emulator.waitFor(() -> main.player == null && !main.canvas.readOnly));
		assertTrue(Emulator.pageText(main).startsWith("Медиа 9\n"));
	}

	@Test
	public void videoShowsItsCanvasUntilAKey() throws Exception
	{
		final Main main = start(300);
		main.canvas.keyPressed(Canvas.KEY_NUM2);
		assertTrue(Emulator.waitFor(() -> main.display.getCurrent() instanceof ReaderCanvas));
		ReaderCanvas video = (ReaderCanvas)main.display.getCurrent();
		Thread.sleep(400); // the player is started
		video.keyPressed(Canvas.KEY_NUM2); // level down
		assertEquals(9, main.settings.getAudioLevelIndex());
		// Key 2 changes the level and keeps the video. Any other key closes it and returns to the
		// page.
		video.keyPressed(Canvas.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> main.display.getCurrent() == main.canvas));
		assertTrue(main.player == null);
		assertTrue(Emulator.pageText(main).startsWith("Медиа 9\n"));

		// a link before the player is made: its canvas is not shown over the page left
		leaveBeforeThePlayer(main, Canvas.KEY_NUM2);
		assertSame(main.canvas, Emulator.current(main));
		assertTrue(Emulator.pageText(main).startsWith("Музыка"));
	}

	@Test
	public void pageMusicPlaysWithItsPage() throws Exception
	{
		Main main = start(300);
		// Page 1 carries music, and opening it starts the music thread.
		main.canvas.keyPressed(Canvas.KEY_NUM3);
		MusicPlayer music = main.canvas.music;
		assertTrue(music.isAlive());
		// Leaving the page must end its music within the join's two seconds.
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		music.join(2000);
		assertFalse(music.isAlive());
	}

	@Test
	public void withRepeatTheSoundKeepsThePageAndLevelsStayInRange() throws Exception
	{
		final Main main = start(200);
		main.settings.toggleAudioRepeat();
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		// Five times the 200 ms sound. Without repeat, the player would be gone by now.
		Thread.sleep(1000);
		assertNotNull(main.player);
		assertTrue(main.canvas.readOnly);
		main.canvas.keyPressed(Canvas.KEY_NUM3); // a link leaves the page and ends the sound
		assertTrue(main.player == null);
		assertFalse(main.canvas.readOnly);
		assertTrue(Emulator.pageText(main).startsWith("Музыка"));

		// Twelve steps down from any level reach the floor of 0. From 0, one step up gives 15, and
		// twelve more stop at the ceiling of 100.
		for (int i = 0; i < 12; i++)
			main.settings.decAudioLevel();
		assertEquals(0, main.settings.getAudioLevel());
		main.settings.incAudioLevel();
		assertEquals(15, main.settings.getAudioLevel());
		for (int i = 0; i < 12; i++)
			main.settings.incAudioLevel();
		assertEquals(100, main.settings.getAudioLevel());
	}
}
