package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The rules the commands rest on: parsing, input checks, the stored books' list. */
public class CommandRulesTest
{
	private static Command2 parse(Main main, String command)
	{
		return new Command2(main, command, main.canvas.page);
	}

	@Test
	public void setAndSelectParsing() throws Exception
	{
		Main main = Emulator.start((byte[])null, false);
		// The type follows the first colon and the maximum length the second; %20 in the title is
		// a space; the fourth word is the follow-up command.
		Command2 c = parse(main, "SET:NUMERIC:5 N Число%20дня ROOT");
		assertEquals("SET", c.m_sVerb);
		// 2 is the value of TextField.NUMERIC.
		assertEquals(2, c.m_iType);
		assertEquals(5, c.m_iMaxLength);
		assertEquals("Число дня", c.m_sTitle);
		assertEquals("ROOT", c.m_sSelectCommand);
		c = parse(main, "SET PASSWORD Пароль");
		// A PASSWORD field takes at most 8 characters and needs at least 6.
		assertEquals(8, c.m_iMaxLength);
		assertEquals(6, c.m_iCheckLength);
		// Without a type the limit is 1500; URL fields are limited to 100.
		assertEquals(1500, parse(main, "SET X Икс").m_iMaxLength);
		assertEquals(100, parse(main, "SET:URL X Икс").m_iMaxLength);

		c = parse(main, "SELECT STORE Книги selectStore deleteStore");
		assertEquals(0, c.m_iSelect);
		assertEquals("deleteStore", c.m_sRemoveCommand);
		c = parse(main, "SELECT:M a;b%20c X Выбор");
		// The M flag gives select mode 16 and allows adding; items are split at ';'.
		assertEquals(16, c.m_iSelect);
		assertEquals(true, c.m_bAdd);
		assertArrayEquals(new String[] { "a", "b c" }, c.getList());
		assertEquals(4, parse(main, "SELECT Y Список").m_iSelect); // other names: the messages
	}

	private static String enter(Main main, String command, String value)
	{
		Scene scene = main.canvas.page;
		TextEditDialog dialog = new TextEditDialog(main, parse(main, command), scene, false);
		((TextBox)dialog.getDisplayable()).setString(value);
		dialog.commandAction(Main.CMD_OK, dialog.getDisplayable());
		// Each test here enters ACCOUNTTO, so this reads the value that was stored.
		return scene.context.getString("ACCOUNTTO");
	}

	@Test
	public void anAmountAboveMaxAccountToIsRefused() throws Exception
	{
		Main main = Emulator.start((byte[])null, false);
		// Above MAXACCOUNTTO the value is not stored and ERROR takes the MAXACCOUNTTOERR text; an
		// accepted value clears ERROR.
		main.book.putStringVar("MAXACCOUNTTO", "100");
		main.book.putStringVar("MAXACCOUNTTOERR", "Не больше 100");
		assertNull(enter(main, "SET ACCOUNTTO Сумма", "150"));
		assertEquals("Не больше 100", main.book.getString("ERROR"));
		assertEquals("50", enter(main, "SET ACCOUNTTO Сумма", "50"));
		assertNull(main.book.getString("ERROR"));
	}

	@Test
	public void storedItemListKeepsNewestFirstWithGrowingIds() throws Exception
	{
		Main main = Emulator.start((byte[])null, false);
		StoredItemList dir = new StoredItemList(main, main.settings, "T");
		// Ids grow from 1 and are never reused: after b (2) is deleted, d gets 4.
		assertEquals(1, dir.getId("a", true));
		assertEquals(2, dir.getId("b", true));
		// false puts the new name last instead of first.
		assertEquals(3, dir.getId("c", false));
		// An existing name keeps its id and its place; only findId moves it on top.
		assertEquals(1, dir.getId("a", true));
		assertArrayEquals(new String[] { "b", "a", "c" }, dir.getNames());
		assertEquals(1, dir.findId("a")); // moves it on top
		assertEquals(2, dir.delete("b"));
		assertEquals(-1, dir.delete("b"));
		// A new list under the same name reads the same record, so each change is stored at once.
		assertArrayEquals(new String[] { "a", "c" }, new StoredItemList(main, main.settings, "T").getNames());
		assertEquals(4, dir.getId("d", true));
	}
}
