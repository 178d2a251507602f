/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, found first on
 * the class path: MicroEmulator has no video player (its createPlayer answers
 * null for video types), so video types get the plain StandInVideoPlayer; every
 * other type gets the host's own players, as before. Only the member City calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (type.startsWith("video/"))
			return new StandInVideoPlayer(type);
		if ("audio/midi".equals(type))
		{
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			MIDletBridge.addMediaPlayer(midi);
			return midi;
		}
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type))
		{
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			MIDletBridge.addMediaPlayer(sampled);
			return sampled;
		}
		return null;
	}
}
