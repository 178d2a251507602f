package city;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import city.server.BookWriter;

/** Starts the real Main on MicroEmulator in this process, as its Headless does. */
public final class Emulator
{
	// test-classes come before classes: a book written here hides the shipped one
	static final File BOOK = new File(Emulator.class.getResource("/").getPath(), "data/book.dat");
	/**
	 * Kept across starts in one JVM, so keepRms carries records into the next start.
	 */
	private static RecordStoreManager rms = null;

	private static final EmulatorContext CONTEXT = new EmulatorContext()
	{
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return displayComponent; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }
		public InputStream getResourceAsStream(String name)
		{
			// Resources come through the MIDlet's class, so a book written under test-classes is
			// found first.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}
		public boolean platformRequest(String url) { return false; }
	};

	/** The shipped book (null) or the given one; fresh RMS unless keepRms; more emulator arguments. */
	public static Main start(BookWriter book, boolean keepRms, String... args) throws Exception
	{
		return start(book == null ? null : book.toBook(), keepRms, args);
	}

	public static Main start(byte[] book, boolean keepRms, String... args) throws Exception
	{
		ScriptRunner.m_bScriptError = false; // a static: one JVM runs every test
		// Always removed, so a null book falls back to the shipped one.
		BOOK.delete();
		if (book != null)
		{
			BOOK.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(BOOK);
			out.write(book);
			out.close();
		}
		if (!keepRms || rms == null)
			rms = new MemoryRecordStoreManager();
		Common common = new Common(CONTEXT);
		common.setRecordStoreManager(rms);
		ArrayList<String> params = new ArrayList<String>(Arrays.asList(args));
		// Main must come from the test's own class loader, or the cast below fails and statics
		// such as the script error flag are not shared.
		params.add("--usesystemclassloader");
		params.add("city.Main");
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
			J2SEDevice.class);
		common.initMIDlet(true);
		Main main = (Main)MIDletBridge.getCurrentMIDlet();
		settle(main);
		return main;
	}

	/** Waits until the display's events sent so far have run. */
	public static void settle(Main main) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		// A serial call runs after the events already queued, so its count-down marks them done.
		main.display.callSerially(new Runnable()
		{
			public void run() { done.countDown(); }
		});
		// The result is ignored: a stuck display thread lets the test go on after five seconds
		// rather than hang.
		done.await(5, TimeUnit.SECONDS);
	}

	public static Displayable current(Main main) throws InterruptedException
	{
		settle(main);
		return main.display.getCurrent();
	}

	/** Gives a command to the shown screen's listener, as its soft key does. */
	public static void command(Main main, Command command) throws Exception
	{
		Displayable d = current(main);
		// MIDP has no public getter for a screen's listener, so it is reached by reflection.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener)listener.invoke(d)).commandAction(command, d);
		settle(main);
	}

	/** The text of the canvas's notice, null when none. */
	public static String notice(Main main) throws Exception
	{
		MessageOverlay notice = main.canvas.notice;
		if (notice == null)
			return null;
		java.lang.reflect.Field text = MessageOverlay.class.getDeclaredField("m_sMessage");
		text.setAccessible(true);
		return (String)text.get(notice);
	}

	/** Waits up to ten seconds for a condition that another thread makes true. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// 200 tries of 50 ms make ten seconds; the condition is checked once more after the last
		// sleep.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		return condition.call();
	}

	/** The text of the shown page, its lines joined by '\n'. */
	public static String pageText(Main main)
	{
		StringBuffer sb = new StringBuffer();
		byte[][] lines = main.canvas.page.lines;
		for (int l = 0; l < lines.length; l++)
		{
			byte[] line = lines[l];
			// The first two bytes of a line are skipped; each piece is a width byte, a length byte
			// and len bytes. A first byte with its top two bits clear marks text, read from the
			// byte after it to the piece's end.
			for (int p = 2; p < line.length; )
			{
				p++; // width
				int len = line[p++] & 0xFF;
				if (len > 0 && (line[p] & 0xC0) == 0)
					sb.append(Codec.toString(line, p + 1, p + len));
				p += len;
			}
			// Lines of two bytes or fewer add no newline.
			if (line.length > 2)
				sb.append('\n');
		}
		return sb.toString();
	}
}
