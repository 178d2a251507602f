package city;

import static city.Books.join;
import static city.Books.pushInt;
import static city.Books.pushString;
import static city.Books.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import city.server.BookWriter;

/** The rules that reading rests on: history, link operations, conditions, scripts. */
public class RulesTest
{
	/**
	 * Only page 0 counts as a start page, which is what the history keeps longest.
	 */
	private static final BookBase BOOK = new BookBase()
	{
		public boolean isStartPage(int pageId)
		{
			return pageId == 0;
		}
	};

	@BeforeClass
	public static void device() throws Exception
	{
		Emulator.start((byte[])null, false); // Main's commands need the emulator's device
	}

	private static Scene scene()
	{
		// A cleared book with a scene on page 0, so no state is left over from another test.
		BookBase book = new BookBase();
		book.clear();
		return new Scene(book, 0);
	}

	private static String undoList(UndoHistory h)
	{
		StringBuffer sb = new StringBuffer();
		// getUndo takes scenes off the history one at a time, so listing them also empties it.
		for (Scene s = h.getUndo(null); s != null; s = h.getUndo(null))
			sb.append(s.index).append(' ');
		return sb.toString();
	}

	@Test
	public void historyKeeps13PagesAndStartPagesLongest()
	{
		UndoHistory h = new UndoHistory(null);
		for (int i = 0; i < 20; i++)
			h.setUndo(new Scene(BOOK, i));
		// Twenty pages are pushed and thirteen kept: the twelve latest, 19 down to 8, plus start
		// page 0, which outlasts the pages pushed after it.
		assertEquals("19 18 17 16 15 14 13 12 11 10 9 8 0 ", undoList(h));

		h = new UndoHistory(null);
		for (int i = 0; i < 20; i++)
			h.setUndo(new Scene(BOOK, i));
		Scene s = h.takeValidUndo(); // back to the last start page, the pages after it gone
		assertEquals(0, s.index);
		assertNull(h.getUndo(null));
	}

	@Test
	public void historyPurgesMessagesAndABooksPages()
	{
		BookBase message = new BookBase();
		message.m_iId = 5;
		BookBase stored = new BookBase();
		stored.dataChunks = new byte[][] { { 3 } };
		UndoHistory h = new UndoHistory(null);
		h.setUndo(new Scene(BOOK, 1));
		h.setUndo(new Scene(message, 1));
		h.setUndo(new Scene(stored, 1));
		h.purgeInbox(null);
		h.purgeBook(3);
		// Only the scene on BOOK survives both purges. The next getUndo finds the history empty.
		assertSame(BOOK, h.getUndo(null).context);
		assertNull(h.getUndo(null));
	}

	@Test
	public void linkOperationsChangeMaskAndCounter()
	{
		// The mask is in the bits from 16 up and the counter in the low 16 bits. Operations 4 to 6
		// add, subtract or set the counter: 10+3 is 13, and 10-30 stops at 0. Operation 0 leaves
		// the state unchanged.
		int state = (0x0F << 16) | 10;
		assertEquals((0x1F << 16) | 10, Codec.applyOperation(state, 1, 0x10));
		assertEquals((0x0E << 16) | 10, Codec.applyOperation(state, 2, 0x01));
		assertEquals((0x0C << 16) | 10, Codec.applyOperation(state, 3, 0x03));
		assertEquals((0x0F << 16) | 13, Codec.applyOperation(state, 4, 3));
		assertEquals(0x0F << 16, Codec.applyOperation(state, 5, 30)); // not below 0
		assertEquals((0x0F << 16) | 2, Codec.applyOperation(state, 6, 2));
		assertEquals(state, Codec.applyOperation(state, 0, 2));
	}

	@Test
	public void nestedConditionsElseIfAndElse() throws Exception
	{
		BookWriter w = new BookWriter();
		// [F:1] A [F:2] B [endif] [elseif F:2] C [else] D [endif]
		w.page().raw(16, 0).text("A").raw(16, 1).text("B").raw(19).raw(17, 1).text("C").raw(18).text("D").raw(19);
		Main main = Emulator.start(w.pageValue(0, 0).list(130, "F:1", "F:2"), false);
		assertEquals("D\n", Emulator.pageText(main));
		main.book.flags[0] = 2;
		// updateCommand lays the page out again with the changed flag.
		main.updateCommand(main.canvas.page, false, false);
		assertEquals("C\n", Emulator.pageText(main));
		main.book.flags[0] = 1;
		main.updateCommand(main.canvas.page, false, false);
		// With flag 1, A shows but the inner F:2 is false, so B does not. The outer elseif and
		// else are skipped.
		assertEquals("A\n", Emulator.pageText(main));
	}

	private static Variant run(Scene scene, int[]... code)
	{
		// The error flag is static and stays set after a failed script, so it is cleared before
		// each run.
		ScriptRunner.m_bScriptError = false;
		return ScriptRunner.evalScript(null, scene, script(join(code)));
	}

	@Test
	public void scriptsReadAndChangeMaskCounterAndFlags()
	{
		Scene scene = scene();
		scene.stateBits = (7 << 16) | 2;
		// These three bytes read the variable named by the string pushed before them.
		int[] load = { 0x85, 0x89, 0 };
		assertEquals("7", run(scene, pushString("MASK"), load).toString());
		assertEquals((7 << 16) | 2, scene.stateBits);
		// The counter goes 2+3 = 5, then 5-9 stops at 0. Mask 7 is never touched.
		run(scene, pushInt(3), pushString("COUNTER"), new int[] { 0x40 }); // COUNTER += 3
		assertEquals((7 << 16) | 5, scene.stateBits);
		run(scene, pushInt(9), pushString("COUNTER"), new int[] { 0x41 }); // COUNTER -= 9: not below 0
		assertEquals(7 << 16, scene.stateBits);
		run(scene, pushString("1,25"), pushString("FLAG"), new int[] { 0x49 });
		assertEquals("1,25", scene.context.getFlagValue());
		// Written as x and read as X, so variable names ignore case.
		run(scene, pushInt(4), pushString("x"), new int[] { 0x49 });
		assertEquals("4", run(scene, pushString("X"), load).toString());
	}

	@Test
	public void scriptErrorsStopTheScriptWithAMessage()
	{
		Scene scene = scene();
		// 6 divided by 0.
		run(scene, pushInt(6), new int[] { 0x89, 0 }, pushInt(0), new int[] { 0x37, 0 });
		assertTrue(ScriptRunner.m_bScriptError);
		assertTrue(ScriptRunner.m_sScriptError.startsWith("Деление на 0"));

		// a script named by its Id op, run with no parameters: the message names it and its step
		byte[] code = script(join(new int[] { 0xA3, 2, 0, 'f', 'n' }, pushInt(6), new int[] { 0x89, 0 },
			pushInt(0), new int[] { 0x37, 0 }));
		byte[] names = { 1, 0, 'L', 0, 0, 4, 0, 's', 't', 'e', 'p' }; // the local's name, then the step's
		// The names table goes straight after the code.
		byte[] ab = java.util.Arrays.copyOf(code, code.length + names.length);
		System.arraycopy(names, 0, ab, code.length, names.length);
		ScriptRunner.m_bScriptError = false;
		ScriptRunner.evalScript(null, scene, ab);
		assertTrue(ScriptRunner.m_sScriptError, ScriptRunner.m_sScriptError.contains("fn -> step"));
	}
}
