package city;

import static city.Books.join;
import static city.Books.pushInt;
import static city.Books.pushString;
import static city.Books.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import city.server.BookWriter;

/** Reading a book: each job through Main and the real canvas. */
public class ReadingTest
{
	private static int game(Main main, int action)
	{
		return main.canvas.getKeyCode(action);
	}

	/** The y on screen of link number key. */
	private static int linkY(Main main, int key)
	{
		int y = 0;
		for (byte[] line : main.canvas.page.lines)
		{
			for (int p = 2; p + 2 < line.length; p += 2 + (line[p + 1] & 0xFF))
				if ((line[p + 2] & 0xFF) == 0x60 && line[p + 3] == key)
					return y + 1 - main.canvas.scrollY;
			y += line[0] & 0xFF;
		}
		return -1;
	}

	private static BookWriter threePages()
	{
		BookWriter w = new BookWriter();
		w.page().text("Старт").para().link(1, 4, 3).text("Счетчик").para().link(2).text("Два");
		w.page().text("Счетчик ").raw(15, 0).para().link(2).text("Дальше");
		w.page().text("Третья").para().link(0).text("Старт");
		return w;
	}

	@Test
	public void linksOpenByDigitFireAndTapWithTheirOperation() throws Exception
	{
		Main main = Emulator.start(threePages().pageValue(0, 0).list(129, "*COUNTER"), false);
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		assertEquals("Счетчик 3\nДальше\n", Emulator.pageText(main));
		main.canvas.keyPressed(game(main, Canvas.LEFT));
		assertEquals(1, main.canvas.page.m_iCursor);
		main.canvas.keyPressed(game(main, Canvas.DOWN));
		main.canvas.keyPressed(game(main, Canvas.FIRE));
		assertTrue(Emulator.pageText(main).startsWith("Третья"));
		main.canvas.keyPressed(game(main, Canvas.LEFT));
		main.canvas.pointerPressed(10, linkY(main, 1));
		assertTrue(Emulator.pageText(main).startsWith("Счетчик 3"));
	}

	@Test
	public void commandLinksMoveInTheHistory() throws Exception
	{
		BookWriter w = new BookWriter();
		w.page().text("Старт").para().link(1).text("Команды");
		w.page().text("Команды").para().command(0).text("LEFT").para().command(1).text("TOP")
			.para().command(2).text("ROOT");
		Main main = Emulator.start(w.pageValue(0, 0).list(128, "LEFT", "TOP", "ROOT"), false);
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		main.canvas.keyPressed(Canvas.KEY_NUM1);  // LEFT: back
		assertTrue(Emulator.pageText(main).startsWith("Старт"));
		main.canvas.keyPressed(game(main, Canvas.RIGHT));
		main.canvas.keyPressed(Canvas.KEY_NUM2);  // TOP: the last start page
		assertTrue(Emulator.pageText(main).startsWith("Старт"));
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		main.canvas.keyPressed(Canvas.KEY_NUM3);  // ROOT: start page, history anew
		assertEquals(0, main.canvas.page.index);
		assertFalse(main.undoStack.hasRedo());
	}

	@Test
	public void longPageScrollsByKeysAndTheRightEdge() throws Exception
	{
		BookWriter w = new BookWriter();
		BookWriter.Page p = w.page().text("Начало");
		for (int i = 0; i < 40; i++)
			p.para().text("Строка " + i);
		Main main = Emulator.start(w.pageValue(0, 0), false);
		ScriptCanvas c = main.canvas;
		c.keyPressed(game(main, Canvas.DOWN));
		int y = c.scrollY;
		assertTrue(y > 0);
		c.keyRepeated(game(main, Canvas.DOWN));
		assertTrue(c.scrollY > y);
		c.keyPressed(game(main, Canvas.UP));
		assertTrue(c.scrollY < y + y);
		c.pointerPressed(c.getWidth() - 1, 0);
		c.pointerPressed(c.getWidth() - 1, 0);
		c.pointerPressed(c.getWidth() - 1, 0);
		assertEquals(0, c.scrollY);
		c.pointerPressed(c.getWidth() - 1, c.getHeight() - 1);
		assertTrue(c.scrollY > 0);
	}

	@Test
	public void aPageThatCannotBeLaidOutKeepsWhatWasAndShowsTheFault() throws Exception
	{
		BookWriter w = new BookWriter();
		w.page().text("Начало").para().link(1).text("Много");
		BookWriter.Page p = w.page().text("Много");
		for (int i = 0; i < 101; i++) // room for 100 links
			p.para().link(0).text("Ссылка " + i);
		Main main = Emulator.start(w.pageValue(0, 0), false);
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		assertTrue(Emulator.pageText(main).startsWith("Много\nСсылка 0\n"));
		assertEquals(100, main.canvas.page.linkTargets.length);
		assertTrue(Emulator.notice(main).startsWith("Ошибка страницы: "));
	}

	@Test
	public void backAndForwardByKeysAndCommands() throws Exception
	{
		Main main = Emulator.start(threePages().pageValue(0, 0), false);
		ScriptCanvas c = main.canvas;
		c.keyPressed(Canvas.KEY_NUM2);
		c.keyPressed(Canvas.KEY_NUM1);
		assertEquals(0, c.page.index);
		c.keyPressed(game(main, Canvas.LEFT));
		assertTrue(Emulator.pageText(main).startsWith("Третья"));
		c.commandAction(Main.undoAltCommand, c);
		assertTrue(Emulator.pageText(main).startsWith("Старт"));
		c.keyPressed(game(main, Canvas.RIGHT));
		assertTrue(Emulator.pageText(main).startsWith("Третья"));
		c.commandAction(Main.redoCommand, c);
		assertEquals(0, c.page.index);
		assertFalse(main.undoStack.hasRedo());
	}

	@Test
	public void homeHelpStarLockAndExit() throws Exception
	{
		BookWriter w = threePages();
		w.page().text("Помощь");
		Main main = Emulator.start(w.pageValue(0, 0).pageValue(1, 3), false);
		ScriptCanvas c = main.canvas;
		c.keyPressed(Canvas.KEY_NUM2);
		c.keyPressed(Canvas.KEY_POUND);
		assertTrue(Emulator.pageText(main).startsWith("Старт"));
		c.commandAction(Main.helpCommand, c);
		assertEquals("Помощь\n", Emulator.pageText(main));
		c.keyPressed(Canvas.KEY_STAR); // no message: the start page
		assertTrue(Emulator.pageText(main).startsWith("Старт"));

		c.commandAction(Main.lockCommand, c);
		c.keyPressed(Canvas.KEY_NUM2);
		assertTrue(Emulator.pageText(main).startsWith("Старт"));
		c.commandAction(Main.ulockCommand, c);
		c.keyPressed(Canvas.KEY_NUM2);
		assertTrue(Emulator.pageText(main).startsWith("Третья"));

		main.setDisplay(c.page, 0, false, false, false, true); // read-only while locked
		c.keyPressed(Canvas.KEY_POUND);
		assertTrue(Emulator.pageText(main).startsWith("Третья"));

		c.commandAction(Main.exitCommand, c);
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void conditionsTemplatesFlagAndOptionLinks() throws Exception
	{
		BookWriter w = new BookWriter();
		// [F:2] Флаг [else] Нет [endif], *NAME, named template, [O:27] Блок
		w.page().raw(16, 0).text("Флаг").raw(18).text("Нет").raw(19).text(" ").raw(15, 0)
			.text(" ").raw(15, 1).raw(16, 1).text(" Блок").raw(19)
			.para().command(0).text("Флаг").para().command(1).text("Опция");
		w.pageValue(0, 0).list(130, "F:2", "O:27").list(129, "*NAME", "getLength")
			.list(128, "F:2", "O:27").list(133, "name=Иван");
		Main main = Emulator.start(w, false);
		assertTrue(Emulator.pageText(main).startsWith("Нет Иван 0\n"));
		main.canvas.keyPressed(Canvas.KEY_NUM1);
		assertTrue(Emulator.pageText(main).startsWith("Флаг Иван 0\n"));
		main.canvas.keyPressed(Canvas.KEY_NUM2);
		assertTrue(Emulator.pageText(main).startsWith("Флаг Иван 0 Блок\n"));

		main = Emulator.start(w, true); // options are kept in RMS, flags are not
		assertTrue(Emulator.pageText(main).startsWith("Нет Иван 0 Блок\n"));
	}

	private static byte[] style(int... bytes)
	{
		byte[] ab = new byte[bytes.length];
		for (int i = 0; i < ab.length; i++)
			ab[i] = (byte)bytes[i];
		return ab;
	}

	@Test
	public void scriptsRunOnTheirHooksAndAnErrorIsShown() throws Exception
	{
		BookWriter w = threePages();
		// auto: X = 5; key: open link 2, a page whose template #2 calls a missing function
		w.page().raw(7, 1, 0).text("Скрипты").para().link(1).text("Один").para().link(4).text("Два");
		w.page().text("Ошибка ").raw(15, 0).text(" и дальше");
		w.pageValue(0, 3).list(163, style(22, 0, 0, 23, 1, 0)).list(129, "#2")
			.list(173, script(join(pushInt(5), pushString("X"), new int[] { 0x49 })),
				script(join(pushInt(2), new int[] { 0x89, 0 })),
				script(0x70, 99, 0));
		Main main = Emulator.start(w, false);
		assertEquals("5", main.book.getString("X"));
		main.canvas.keyPressed(Canvas.KEY_NUM7);
		assertEquals("Ошибка  и дальше\n", Emulator.pageText(main));
		assertEquals("Функция не найдена", ScriptRunner.m_sScriptError);
		assertNotNull(main.canvas.notice);
	}

	@Test
	public void aTimedPageRunsItsAutoItem() throws Exception
	{
		BookWriter w = threePages();
		w.page().raw(7, 1, 0).text("Ждите").para().link(2).text("Дальше");
		Main main = Emulator.start(w.pageValue(0, 3).list(163, style(14, 0, 200, 0, 0, 0)), false);
		Books.paint(main);
		final ScriptCanvas c = main.canvas;
		assertTrue(Emulator.waitFor(() -> c.page.index != main.book.startPage));
		assertTrue(Emulator.pageText(main).startsWith("Третья"));
	}

	@Test
	public void smileWordsShowAsTheirPictures() throws Exception
	{
		byte[] png = Books.png(8, 8, 0xFF0000);
		java.io.ByteArrayOutputStream smile = new java.io.ByteArrayOutputStream();
		smile.write(png.length);
		smile.write(png.length >> 8);
		smile.write(png);
		smile.write(2);
		smile.write(":)".getBytes());
		BookWriter w = new BookWriter();
		w.page().text("Привет :) мир");
		Main main = Emulator.start(w.pageValue(0, 0).list(171, smile.toByteArray()), false);
		byte[] line = main.canvas.page.lines[0];
		String items = Codec.toString(line, 0, line.length);
		assertTrue(items.indexOf("\u0002\u007a\u0000") > 0);
		assertNotNull(main.book.getSmileImage(0));
	}

	@Test
	public void textIsPaintedInItsColor() throws Exception
	{
		BookWriter w = new BookWriter();
		w.page().text("Начало").para().link(0).text("Ссылка").para().raw(14, 0, 0, 0xFF).raw(13, 1).text("ЖЖЖЖЖЖ");
		Main main = Emulator.start(w.pageValue(0, 0), false);
		javax.microedition.lcdui.Image img = Books.paint(main);
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		boolean red = false;
		for (int c : rgb)
		{
			red |= (c & 0xFFFFFF) == 0xFF0000;
			assertTrue((c & 0xFFFFFF) != 0x0000FF);
		}
		assertTrue(red);
	}
}
