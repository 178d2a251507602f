package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The start job: Main as MicroEmulator starts it. */
public class StartTest
{
	@Test
	public void shippedBookShowsItsStartPageWithTwoLinks() throws Exception
	{
		// A null book makes Main load the book it ships with.
		Main main = Emulator.start((byte[])null, false);
		assertSame(main.canvas, Emulator.current(main));
		assertEquals(main.book.startPage, main.canvas.page.index);
		assertEquals(2, main.canvas.page.linkTargets.length);
		assertTrue(Emulator.pageText(main).startsWith("Добро пожаловать в Город!"));

		main.canvas.keyPressed(Canvas.KEY_NUM1);
		assertTrue(Emulator.pageText(main).startsWith("Вторая страница."));
	}

	@Test
	public void brokenBookShowsTheErrorFormAndRetryKeepsIt() throws Exception
	{
		// Three bytes that cannot be read as a book.
		Main main = Emulator.start(new byte[] { 5, 0, 1 }, false);
		Form form = (Form)Emulator.current(main);
		assertEquals("Ошибка", form.getTitle());
		// Retry reads the same bytes again, so the error form comes back.
		main.commandAction(Main.retryCommand, form);
		assertEquals("Ошибка", ((Form)Emulator.current(main)).getTitle());
	}
}
