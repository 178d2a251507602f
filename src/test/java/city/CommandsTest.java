package city;

import static city.Books.join;
import static city.Books.pushInt;
import static city.Books.pushString;
import static city.Books.script;
import static city.Emulator.command;
import static city.Emulator.current;
import static city.Emulator.pageText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import city.server.BookWriter;

/** Commands that work on the phone alone, each from a book's command link. */
public class CommandsTest
{
	/** A start page showing *VAR templates, with a link for each command. */
	private static BookWriter book(String[] templates, String... commands)
	{
		// Template i is placed by raw tag 15 with index i and read from list 129; link i runs
		// command i of list 128, and key i+1 follows it.
		BookWriter w = new BookWriter();
		BookWriter.Page p = w.page();
		for (int i = 0; i < templates.length; i++)
			p.text(i == 0 ? "" : " ").raw(15, i);
		for (int i = 0; i < commands.length; i++)
			p.para().command(i).text(commands[i]);
		return w.pageValue(0, 0).list(129, templates).list(128, commands);
	}

	private static void key(Main main, int n)
	{
		// MIDP key codes for digits are consecutive, so KEY_NUM0 + n is digit n.
		main.canvas.keyPressed(Canvas.KEY_NUM0 + n);
	}

	@Test
	public void textInputStoresChecksAndRunsItsFollowUp() throws Exception
	{
		BookWriter w = book(new String[] { "*NAME", "*UID", "*ERROR", "*MESSAGE" },
			"SET NAME Имя setBig", "SET UID Номер", "SET MESSAGE Текст");
		// This text is what *ERROR shows when the number is refused.
		Main main = Emulator.start(w.text(0x87, "Нужно 8 цифр"), false);
		key(main, 1);
		TextBox box = (TextBox)current(main);
		assertEquals("Имя", box.getTitle());
		box.setString("Петр");
		// Clear empties the box and leaves it shown.
		command(main, Main.CMD_CLEAR);
		assertEquals("", box.getString());
		box.setString("Петр");
		command(main, Main.CMD_OK);
		assertSame(main.canvas, current(main));
		assertTrue(pageText(main).startsWith("Петр "));
		assertTrue(main.settings.isBig());

		key(main, 2);
		((TextBox)current(main)).setString("123");
		command(main, Main.CMD_OK);
		// Two spaces: the refused number left UID empty.
		assertTrue(pageText(main).startsWith("Петр  Нужно 8 цифр"));
		key(main, 2);
		((TextBox)current(main)).setString("12345678");
		command(main, Main.CMD_OK);
		assertTrue(pageText(main).startsWith("Петр 12345678 "));
		key(main, 2);
		// Cancel keeps the value stored before.
		command(main, Main.CMD_CANCEL);
		assertTrue(pageText(main).startsWith("Петр 12345678 "));

		key(main, 3);
		((TextBox)current(main)).setString("Привет");
		command(main, Main.CMD_OK);
		main = Emulator.start(w, true); // MESSAGE is kept in RMS
		assertEquals("Привет", main.book.getString("MESSAGE"));
	}

	@Test
	public void listChoiceSelectsViewsAddsClearsAndRemoves() throws Exception
	{
		BookWriter w = book(new String[] { "*X", "*UID" },
			"SELECT: один;два X Выбор", "SELECT UID Номера ROOT setBig", "SELECT ATTACH Файлы");
		Main main = Emulator.start(w, false);
		key(main, 1);
		List list = (List)current(main);
		assertEquals(2, list.size());
		// View shows the chosen item in an Alert, so the list is put back by hand before the
		// choice.
		list.setSelectedIndex(1, true);
		command(main, Main.viewCommand);
		assertTrue(current(main) instanceof Alert);
		main.display.setCurrent(list);
		command(main, List.SELECT_COMMAND);
		assertTrue(pageText(main).startsWith("два "));
		key(main, 1);
		// Clear removes the variable entirely.
		command(main, Main.clearCommand);
		assertNull(main.book.getString("X"));

		// Filled by hand so the UID list has two entries.
		main.settings.m_list[1] = main.settings.cvtAs(new byte[][] { "111".getBytes(), "222".getBytes() }, "UIDLIST");
		key(main, 2);
		command(main, Main.removeCommand); // the remove command: setBig
		assertTrue(main.settings.isBig());
		assertTrue(pageText(main).startsWith("111"));
		key(main, 2);
		// Close leaves the value as it was.
		command(main, Main.closeCommand);
		assertTrue(pageText(main).startsWith("111"));

		main.settings.m_list[5] = new String[] { "a.txt", "b.txt" };
		key(main, 3);
		// The first add takes the first item; each add appends the chosen item on a new line.
		command(main, Main.addCommand);
		key(main, 3);
		((List)current(main)).setSelectedIndex(1, true);
		command(main, Main.addCommand);
		assertEquals("a.txt\nb.txt", main.book.getString("ATTACH"));
	}

	@Test
	public void vsetRunsItsScriptAndShowsThePage() throws Exception
	{
		BookWriter w = book(new String[] { "*X" }, "VSET 0");
		// The script pushes the value 42 and the name X before its last byte; the page then shows
		// 42 in place of *X.
		w.list(173, script(join(pushInt(42), pushString("X"), new int[] { 0x49 })));
		Main main = Emulator.start(w, false);
		key(main, 1);
		assertTrue(pageText(main).startsWith("42\n"));
	}

	@Test
	public void booksAreStoredOpenedDeletedAndErased() throws Exception
	{
		BookWriter w = book(new String[] { "writeStoreNum" }, "eraseStore");
		Main main = Emulator.start(w, false);
		BookWriter received = new BookWriter();
		received.page().text("Полученная книга").para().command(0).text("Сохранить");
		// A received book with id 7 whose one link stores it.
		StoredQuest quest = Books.quest(main, 7, received.pageValue(0, 0).list(128, "makeStore"));
		quest.putStringVar("STORE", "Книга");
		main.setDisplay(quest.getStartPage());
		key(main, 1);
		main.root();
		// writeStoreNum counts the stored books: one.
		assertTrue(pageText(main).startsWith("1\n"));

		main = Emulator.start(w, true); // the stored book survives a restart
		main.canvas.commandAction(Main.hranCommand, main.canvas);
		List list = (List)current(main);
		assertEquals("Книга", list.getString(0));
		command(main, List.SELECT_COMMAND);
		assertTrue(pageText(main).startsWith("Полученная книга"));
		main.canvas.commandAction(Main.hranCommand, main.canvas);
		command(main, Main.removeCommand);
		assertEquals(0, main.settings.m_sdir.getSize());

		// The link on the start page is eraseStore, which empties the list, so the count shows 0
		// again.
		main.settings.m_sdir.getId("Другая", true);
		main.root();
		key(main, 1);
		assertTrue(pageText(main).startsWith("0\n"));
	}

	@Test
	public void settingsChangeTheFontSoundAndAreKept() throws Exception
	{
		BookWriter w = new BookWriter();
		w.page().raw(15, 0).raw(16, 0).text(" Крупно").raw(19).raw(16, 1).text(" Повтор").raw(19)
			.para().command(0).text("Крупно").para().command(1).text("Тише")
			.para().command(2).text("Повтор").para().command(3).text("Сброс");
		w.pageValue(0, 0).list(130, "isBig", "isAudioRepeat").list(129, "writePlayLevel")
			.list(128, "setBig", "decAudioLevel", "toggleAudioRepeat", "erase");
		Main main = Emulator.start(w, false);
		// The first byte of the first line grows with the font.
		int small = main.canvas.page.lines[0][0];
		// The audio level starts at 10; one decAudioLevel makes it 9.
		assertTrue(pageText(main).startsWith("10\n"));
		key(main, 1);
		assertTrue(main.canvas.page.lines[0][0] > small);
		key(main, 3);
		key(main, 2);

		main = Emulator.start(w, true);
		assertTrue(pageText(main).startsWith("9 Крупно Повтор\n"));
		// Erase brings back the level of 10 and the normal font and removes the AUDIO record.
		key(main, 4);
		assertTrue(pageText(main).startsWith("10\n"));
		assertFalse(main.settings.isBig());
		assertNull(main.settings.readRecord("AUDIO"));
	}

	@Test
	public void kpStyleChangesTheBooksStyle() throws Exception
	{
		BookWriter w = book(new String[] { "*X" }, "SETKPSTYLE 1", "SHOWKPSTYLE 0");
		// The style's colour bytes come low first: 0x20, 0x40, 0x60 give 0x604020. Style 0 gives
		// white.
		Main main = Emulator.start(w.list(163, new byte[] { 1, 0x20, 0x40, 0x60 }), false);
		key(main, 1);
		assertEquals(0x604020, main.canvas.page.effect.backgroundColor);
		assertEquals(0x604020, main.book.style.backgroundColor);
		key(main, 2);
		assertEquals(0xFFFFFF, main.canvas.page.effect.backgroundColor);

		// the book's style, built under the new one, keeps its own key images
		w = book(new String[0], "SETKPSTYLE 1");
		// The keypad's images come from the style the command chose (width 8), while the book's
		// style keeps its own (width 6).
		main = Emulator.start(w.value(35, 2).list(163, keyImages(8), keyImages(6)), false);
		key(main, 1);
		assertEquals(8, main.getKeyImage(1).getWidth());
		assertEquals(6, main.book.style.getKeyImage(1).getWidth());
	}

	/** A style whose tag 35 gives the key image that stands for every key: a square of this size. */
	private static byte[] keyImages(int size) throws Exception
	{
		byte[] png = Books.png(size, size, 0);
		java.io.ByteArrayOutputStream style = new java.io.ByteArrayOutputStream();
		// Tag 35, the PNG's length low byte first, the PNG, then two zero bytes.
		style.write(new byte[] { 35, (byte)png.length, (byte)(png.length >> 8) });
		style.write(png);
		style.write(new byte[] { 0, 0 });
		return style.toByteArray();
	}
}
