package city;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the parts, shows pages and hands each command to the
 * part written for it.
 */
public class Main extends MIDlet implements CommandListener
{
	// TextEditDialog
	public static final Command CMD_OK = new Command("OK", Command.OK, 1);
	/**
	 * Command identity matters, not the label: listeners compare commands with ==, so equal labels
	 * such as the two clear commands still stay apart.
	 */
	public static final Command CMD_CLEAR = new Command("Очистить", Command.SCREEN, 2);
	public static final Command CMD_CANCEL = new Command("Отмена", Command.CANCEL, 3);
	// ListDialog
	public static final Command backCommand = new Command("Выбрать", Command.OK, 1);
	public static final Command viewCommand = new Command("Просмотр", Command.SCREEN, 2);
	public static final Command addCommand = new Command("Добавить", Command.SCREEN, 3);
	public static final Command removeCommand = new Command("Удалить", Command.SCREEN, 4);
	public static final Command clearCommand = new Command("Очистить", Command.SCREEN, 4);
	public static final Command closeCommand = new Command("Закрыть", Command.BACK, 5);
	// CityBook
	public static final Command exitCommand = new Command("Выход", Command.EXIT, 9);
	public static final Command retryCommand = new Command("Повтор", Command.SCREEN, 1);
	// ScriptCanvas
	public static final Command undoCommand = new Command("Назад", Command.BACK, 1);
	public static final Command undoAltCommand = new Command("Назад", Command.BACK, 1);
	public static final Command redoCommand = new Command("Вперед", Command.SCREEN, 2);
	public static final Command rootCommand = new Command("Начало", Command.SCREEN, 3);
	public static final Command starCommand = new Command("Входящие", Command.SCREEN, 4);
	public static final Command helpCommand = new Command("Помощь", Command.HELP, 5);
	public static final Command hranCommand = new Command("Хран.", Command.SCREEN, 6);
	public static final Command lockCommand = new Command("Блок.", Command.SCREEN, 7);
	public static final Command ulockCommand = new Command("Разблок.", Command.SCREEN, 7);
	public static final Command selectCommand = new Command("Выбрать", Command.ITEM, 1);

	/**
	 * Holds the throwable's text when building the first page fails, set just before the fatal
	 * page is shown.
	 */
	public static String errorInfo = null;

	public Display display = null;
	public AppStorage settings = null;
	public ScriptCanvas canvas = null;
	public CityBook book = null;
	public UndoHistory undoStack = null;
	public MessageQueue queue = null;
	public DigitCell digitCell = null;
	public ExchangeThread exchange = null;
	public MediaPlayerThread player = null;
	public long[] timers = new long[9];
	private Random random = new Random();

	protected void startApp()
	{
		// Runs start only once: a resume after pauseApp finds the display set and keeps the page
		// that was shown.
		if (display == null)
		{
			display = Display.getDisplay(this);
			start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Stops any playing media.
		abort();
	}

	private void start()
	{
		settings = new AppStorage(this);
		canvas = new ScriptCanvas(this);
		digitCell = new DigitCell(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		queue = new MessageQueue(this);
		book = new CityBook(this);
		// A book that could not be read gives an error form instead; its retry command runs start
		// again, which builds every part anew.
		Displayable error = book.getError();
		if (error != null)
		{
			display.setCurrent(error);
			return;
		}
		// The message kept in the record store goes back into the book before the layout is built,
		// so pages can show it.
		byte[] message = settings.loadMessage();
		if (message != null)
			book.put("MESSAGE", message);
		try
		{
			book.initLayout();
			Scene start = book.getRootContext();
			// An offset of -1 means the book has no logo, so the start page is shown at once.
			setDisplay(book.m_iLogoOffset == -1 ? start : book.getLogo());
		}
		catch (Throwable t)
		{
			errorInfo = t.toString();
			display.setCurrent(book.getFatal());
		}
	}

	// the error form
	public void commandAction(Command command, Displayable d)
	{
		// Retry rebuilds every part but keeps the display, which only startApp sets.
		if (command == retryCommand)
			start();
		else if (command == exitCommand)
			exit(true);
	}

	public void exit(boolean unconditional)
	{
		// MIDP does not call destroyApp when the MIDlet calls notifyDestroyed itself, so the media
		// is stopped here first.
		destroyApp(unconditional);
		notifyDestroyed();
	}

	public static void gc()
	{
		System.gc();
	}

	public static long getMemFree()
	{
		return Runtime.getRuntime().freeMemory();
	}

	public int getRandom(int n)
	{
		// n must be positive, or Random throws IllegalArgumentException; the result lies in 0 to
		// n-1.
		return random.nextInt(n);
	}

	public int getCharWidth()
	{
		return settings.getDefaultFont().charWidth('0');
	}

	public int getMaxWidth()
	{
		return canvas.getWidth();
	}

	public Image getKeyImage(int k)
	{
		return book.m_styleKp.getKeyImage(k);
	}

	public Image getKeyPressedImage(int k)
	{
		return book.m_styleKp.getKeyPressedImage(k);
	}

	public String getInfo()
	{
		// For example "City/" with the descriptor's version, then "240x320" on a screen that size.
		return "City/" + getAppProperty("MIDlet-Version") + " " + canvas.getWidth() + "x" + canvas.getHeight();
	}

	public String getInfo0()
	{
		return System.getProperty("microedition.platform") + "; " + System.getProperty("microedition.profiles");
	}

	// ---- pages

	public void setDisplay(Scene scene)
	{
		// Defaults: return mode 0, not cached, no undo entry dropped, not home top, not locked.
		setDisplay(scene, 0, false, false, false, false);
	}

	public void setDisplay(Scene scene, int returnMode, boolean cached, boolean undo, boolean homeTop)
	{
		setDisplay(scene, returnMode, cached, undo, homeTop, false);
	}

	// undo: the caller has just put the shown page on the undo list
	public void setDisplay(Scene scene, int returnMode, boolean cached, boolean undo, boolean homeTop, boolean locked)
	{
		// A locked page keeps the playing media; any other page stops it first.
		if (!locked)
			abort();
		if (undo)
			undoStack.popUndo();
		canvas.setContext(scene, returnMode, cached, homeTop, locked);
		// Only a dialog or another screen is replaced; a canvas already shown is not set again.
		if (display.getCurrent() != canvas)
			display.setCurrent(canvas);
	}

	// a command or dialog is done
	public void updateCommand(Scene scene, boolean undo, boolean homeTop)
	{
		setDisplay(scene, 0, true, undo, homeTop);
	}

	public void notifyScriptError()
	{
		if (ScriptRunner.m_bScriptError)
			canvas.notifyError(ScriptRunner.m_sScriptError);
	}

	public void undo(Scene scene, int returnMode)
	{
		// Null when there is nothing to go back to, and then the page stays.
		Scene s = undoStack.getUndo(scene);
		if (s != null)
			setDisplay(s, returnMode, false, false, false);
	}

	public void redo(Scene scene)
	{
		Scene s = undoStack.getRedo(scene);
		if (s != null)
			setDisplay(s);
	}

	public void root()
	{
		setDisplay(book.getRootContext(), 0, false, false, true);
	}

	// the next incoming message, or the start page when there is none
	public void star(boolean skipLooked)
	{
		// A stored book is marked looked, so a later call with skipLooked passes over it.
		Scene scene = queue.takeNext(skipLooked);
		if (scene.context instanceof StoredQuest)
			((StoredQuest)scene.context).looked = true;
		setDisplay(scene);
	}

	public void help(Scene scene)
	{
		setDisplay(scene.context.getHelp());
	}

	// the stored books
	public void hran(Scene scene)
	{
		// Opens the list of stored books, whose select and remove commands open or delete the
		// chosen one.
		elabCommand("SELECT STORE Хранилище selectStore deleteStore", scene, true);
	}

	// ends a locked page: the playing media
	public void abort()
	{
		// player is cleared before abort, so an exitAVP called while aborting finds null and does
		// not show the page again.
		MediaPlayerThread p = player;
		player = null;
		if (p != null)
			p.abort();
	}

	// the media ended by itself or by its canvas: its page again
	public void exitAVP(Scene scene, boolean undo)
	{
		// Only media that Main has not aborted leads back to its page.
		if (player != null)
		{
			player = null;
			setDisplay(scene, 0, true, undo, false);
		}
	}

	public void setResponceDisplay(StoredQuest quest, boolean undo)
	{
		Scene scene = quest.getStartPage();
		Codec.restoreCounter(scene);
		setDisplay(scene, 0, false, false, true);
		exchange = null;
	}

	public void exitExchange(Scene scene, boolean undo, boolean homeTop)
	{
		setDisplay(scene, 0, true, undo, homeTop);
		exchange = null;
	}

	// ---- named conditions and templates

	public boolean evalCondition(String name, Scene scene)
	{
		if ("isBig".equals(name))
			return settings.isBig();
		if ("isSmall".equals(name))
			return settings.isSmall();
		if ("isAudioRepeat".equals(name))
			return settings.isAudioRepeat();
		if ("isLongMessage".equals(name))
			return scene.context.isLongMessage();
		if ("hasHelp".equals(name))
			return scene.context.hasHelp();
		if ("hasRedo".equals(name))
			return undoStack.hasRedo();
		// "exists " is 7 characters: "exists abc" asks about "abc".
		if (name.startsWith("exists "))
			return settings.exists(name.substring(7));
		return false;
	}

	public void writeTemplate(String name, Scene scene, ByteArrayOutputStream out)
	{
		// A local copy, so the null check and the call use the same player even if exitAVP clears
		// the field meanwhile.
		MediaPlayerThread p = player;
		if ("writeStoreNum".equals(name))
			settings.writeStoreNum(out);
		else if (name.startsWith("writeInfo "))
			settings.writeInfo(out, Codec.parseInt(name.substring(10)));
		else if ("getOption".equals(name))
			Codec.writeString(settings.getOption(), out);
		else if ("getDeliver".equals(name))
			Codec.writeString(settings.getDeliver(), out);
		else if ("getMessage".equals(name))
			Codec.writeString(scene.context.getMessage(), out);
		else if ("getLength".equals(name))
			Codec.writeIntText(queue.getLength(), out);
		else if ("writePlayLevel".equals(name))
			Codec.writeIntText(settings.getAudioLevelIndex(), out);
		else if ("writePlayTime".equals(name) && p != null)
			p.writePlayTime(out);
		else if ("writePlayDuration".equals(name) && p != null)
			p.writePlayDuration(out);
	}

	// ---- commands

	public void elabCommand(String command, Scene scene, boolean undo)
	{
		Command2 cmd = new Command2(this, command, scene);
		String verb = cmd.m_sVerb;
		BookBase context = scene.context;
		// Read before the verb runs, so the store commands act on the name this page's book held.
		String store = context.getString("STORE");
		if ("SET".equals(verb))
			display.setCurrent(new TextEditDialog(this, cmd, scene, undo).getDisplayable());
		else if ("SELECT".equals(verb))
			display.setCurrent(new ListDialog(this, cmd, scene, undo).getDisplayable());
		else if ("SMS".equals(verb))
		{
			new SmsSender(this, book.getString("MESSAGE"), book.getString("SMS"), null).start();
			updateCommand(scene, undo, false);
		}
		else if ("PLAY".equals(verb) || "VIDEO".equals(verb))
			play(cmd.target, "VIDEO".equals(verb), scene, undo);
		else if (isServerCommand(verb))
		{
			// The tag when given, else the verb, followed by the book's variables.
			StringBuffer line = new StringBuffer(cmd.m_sTag != null ? cmd.m_sTag : verb);
			book.appendVariables(line);
			ExchangeThread thread = new ExchangeThread(this, line.toString(), scene, undo, false);
			String name = book.getString("STORE");
			if ("STORE".equals(verb) && name != null)
				thread.m_sRs = "F_" + settings.m_sdir.getId(name, true);
			// Set before start, so a thread that finishes quickly and clears exchange is not then
			// put back.
			exchange = thread;
			thread.start();
		}
		else if ("SHOWKPSTYLE".equals(verb) || "SETKPSTYLE".equals(verb))
		{
			// Styles and formats cached in the undo list, the queue and the page are dropped so
			// they are rebuilt under the new keypad style.
			book.m_styleKp = book.getStyle(null, false, cmd.m_iParam);
			undoStack.forgetStyle();
			queue.forgetStyle();
			context.clearStyle();
			undoStack.forgetFormat(true);
			updateCommand(scene, undo, false);
		}
		else if ("ROOT".equals(verb) || "getRootContext".equals(verb))
			root();
		else if ("CITY".equals(verb))
			setDisplay(context.getStartPage(), 0, false, false, true);
		else if ("TOP".equals(verb) || "takeValidUndo".equals(verb))
		{
			// The entry pushed for this command is dropped first; with no valid undo page the
			// book's start page is shown.
			if (undo)
				undoStack.popUndo();
			Scene s = undoStack.takeValidUndo();
			setDisplay(s != null ? s : book.getStartPage());
		}
		else if ("LEFT".equals(verb))
		{
			if (undo)
				undoStack.popUndo();
			undo(scene, 0);
		}
		else if ("getHelp".equals(verb))
			help(scene);
		else if ("getLogo".equals(verb))
			setDisplay(context.getLogo());
		else if ("getPageAt".equals(verb))
		{
			// The first parameter is the page number; when no page is found there, the current
			// page stays.
			Scene s = context.getPageAt(Codec.parseInt((String)cmd.m_vParam.elementAt(0)));
			setDisplay(s != null ? s : scene);
		}
		else if ("selectStore".equals(verb))
			settings.selectStore(store, scene, undo);
		else if ("deleteStore".equals(verb))
			settings.deleteStore(store, scene, undo);
		else if ("eraseStore".equals(verb))
			settings.eraseStore(scene, undo);
		else if ("makeStore".equals(verb))
			settings.makeStore(scene, undo, context);
		else
		{
			// Verbs not known anywhere also return true and just show the page again.
			if (elabSetting(verb, context))
				updateCommand(scene, undo, false);
			else if (undo)
				undoStack.popUndo(); // the player's reformat shows the page
		}
	}

	private static boolean isServerCommand(String verb)
	{
		// Spaces on both sides make it a whole-word match: "TORE" or "S" never match inside
		// "STORE".
		return " GALLERY PGALLERY HTTP STORE Z AURL FUID FFORUM RFORUM FCHAT FPOST S ".indexOf(' ' + verb + ' ') != -1;
	}

	// words that change a setting or a list; false: the playing media keeps the page
	private boolean elabSetting(String verb, BookBase context)
	{
		if ("erase".equals(verb))
			settings.erase();
		else if ("erasecache".equals(verb))
			settings.erasecache();
		else if ("eraselist".equals(verb))
			settings.eraselist();
		else if ("setSmall".equals(verb))
			settings.setSmall();
		else if ("setNormal".equals(verb))
			settings.setNormal();
		else if ("setBig".equals(verb))
			settings.setBig();
		else if ("incAudioLevel".equals(verb) || "decAudioLevel".equals(verb))
		{
			boolean up = "incAudioLevel".equals(verb);
			// While media plays, the level goes to the player and the stored level stays as it
			// was.
			if (player != null)
			{
				player.playUpDown(up);
				return false;
			}
			if (up)
				settings.incAudioLevel();
			else
				settings.decAudioLevel();
		}
		else if ("toggleAudioRepeat".equals(verb))
			settings.toggleAudioRepeat();
		else if ("setRegisterInfo".equals(verb))
			settings.setRegisterInfo(context.getString("NAME"), context.getString("EMAIL"));
		else if ("resetState".equals(verb))
			context.resetState();
		else if ("purgeInbox".equals(verb))
		{
			undoStack.purgeInbox(context);
			queue.erase();
		}
		else if ("purgeBook".equals(verb))
			undoStack.purgeBook(context.getVersion());
		return true;
	}

	// the book's object by its number; the type from its first bytes
	private void play(String target, boolean video, Scene scene, boolean undo)
	{
		// Text that is not a number gives -1, and no object is looked up.
		int bank = Codec.parseInt(target, -1);
		byte[] data = bank < 0 ? null : scene.context.getImageBytes(bank);
		if (data == null)
		{
			canvas.notifyError("Нет объекта " + target);
			updateCommand(scene, undo, false);
			return;
		}
		// The first four bytes pick the audio type; fewer than four, or no known mark, means MPEG.
		// Video is always 3GPP.
		String head = data.length < 4 ? "" : new String(data, 0, 4);
		String type = video ? "video/3gpp"
				: "RIFF".equals(head) ? "audio/x-wav"
				: "MThd".equals(head) ? "audio/midi" : "audio/mpeg";
		player = new MediaPlayerThread(this, type, data, video, scene, undo);
		player.start();
	}
}
