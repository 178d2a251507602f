package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import city.server.BookWriter;

/** The SMS command through SmsSender and the stand-in sms:// connection. */
public class SmsTest
{
	@Test
	public void anSmsLinkSendsItsMessageAndAFailedSendIsReported() throws Exception
	{
		final File sent = File.createTempFile("sms", ".txt");
		sent.deleteOnExit();
		// Sends go to this file, one line per message.
		System.setProperty("city.sms", sent.getPath());
		try
		{
			BookWriter w = new BookWriter();
			w.page().text("SMS").para().command(0).text("Отправить").para().command(1).text("Еще раз");
			final Main main = Emulator.start(w.pageValue(0, 0).list(128, "SMS +70001234567 Привет%20мир", "SMS _ _"), false);
			main.canvas.keyPressed(Canvas.KEY_NUM2); // no number yet: sms://null is refused
			assertTrue(Emulator.waitFor(() -> "SMS ошибка".equals(Emulator.notice(main))));
			assertEquals(0, sent.length());
			main.canvas.keyPressed(Canvas.KEY_NUM1);
			assertTrue(Emulator.waitFor(() -> "SMS отправлено".equals(Emulator.notice(main))));
			// %20 becomes a space. The address and the text are separated by a tab, and the file
			// is UTF-8.
			assertEquals("sms://+70001234567\tПривет мир\n", new String(Files.readAllBytes(sent.toPath()), "UTF-8"));

			System.setProperty("city.sms", sent.getParent()); // a folder: the send fails
			main.canvas.keyPressed(Canvas.KEY_NUM2);
			assertTrue(Emulator.waitFor(() -> "SMS ошибка".equals(Emulator.notice(main))));
		}
		finally
		{
			// Cleared so that tests run later do not inherit the redirect.
			System.clearProperty("city.sms");
		}
	}
}
