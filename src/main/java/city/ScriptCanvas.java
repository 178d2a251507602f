/*
 * Shows a laid-out Scene page on a MIDP canvas, turns keys, stylus taps and menu commands into
 * numbered actions that follow the page's links, and runs the page's timer, wipe, notice, music
 * and ON-scripts. setContext must come first: it lays the page out, restores scroll, rebuilds the
 * command set, starts the timer and may run the auto script, and paint does nothing until the page
 * has lines and link targets. Painting and the timer form a loop, with paint queuing run through
 * callSerially while an effect, notice or deadline is pending, and run repainting. The fields
 * page, scrollY, page.m_iCursor and the startTime/baseTime/deadline trio are shared by every input
 * path.
 */
package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Keep time handed to MessageOverlay by the short notify helpers.
	 */
	private static final int I_ONSCREEN=1600;

	public Main midlet = null;
	public boolean readOnly = false;
	public boolean exitOnHide = false;
	public Scene page = null;
	public int scrollY = 0;
	public int scrollMax = 0;

	/**
	 * Lines moved per scroll step; reset to 1 on press and raised on each key repeat, so a held
	 * key scrolls faster.
	 */
	private int keyStep = 1;
	/**
	 * One-based link number drawn with its pressed key image; cleared after every paint, so the
	 * pressed look lasts one frame.
	 */
	private int pressedIndex = -1;
	/**
	 * Bits: 1 help, 2 exit, 4 hran, 8 star/root/undo/redo, bit 5 lock, bit 6 unlock, bit 7
	 * alternate undo.
	 */
	public int commandMask = 0;
	private WipeTransition effect = null;
	public MessageOverlay notice = null;
	public MusicPlayer music = null;
	public long startTime = 0;
	private long baseTime = 0;
	/**
	 * Zero means no pending timed action; run fires the auto item once the clock reaches it.
	 */
	public long deadline = 0;
	/**
	 * Limits how deeply auto scripts started from setContext can nest.
	 */
	private int scriptDepth = 0;
	/**
	 * While set, key, repeat, release and pointer input is ignored, and getCommandMask offers only
	 * unlock.
	 */
	private boolean m_bLock = false;

	public ScriptCanvas(Main m) {
		this.midlet = m;
		setCommandListener(this);
	}
	/**
	 * returnMode 0 is a normal entry; otherwise it is ((wipeType << 8) | wipeStep) + 1 from undo,
	 * e.g. type 2, step 5 gives 0x206, decoded back to type 2, step 5 below.
	 */
	public synchronized void setContext(Scene scene, int returnMode,
			boolean cached, boolean homeTop, boolean locked) {
		pressedIndex = -1;
		this.effect = null;
	    if (cached || scene.lines == null)
			this.page = new PageFormatter(midlet, scene, getWidth(), getHeight()).page;
		else
			this.page = scene;
	    // A page with scrollMode 1 entered normally keeps the current scroll position.
	    if (page.effect.scrollMode != 1 || returnMode != 0) {
	    	if (homeTop)
	    		scrollY = 0;
	    	else
	    		scrollY = scene.m_iScrollY;
	    } if (locked) {
	    	exitOnHide = true;
		    readOnly = true;
	    } else {
	    	exitOnHide = false;
		    readOnly = page.context.isProtected(page.index);
	    } if (isReady()) {
	    	scrollMax = getYsMax(getHeight());
	    	int[] options = midlet.settings.m_aiOption;
			int mainMask=options[0];
			int utilsMask=options[1];
			int mask = getCommandMask(mainMask, utilsMask);
			// Commands are only swapped when the mask changes, then all are removed and re-added
			// in a fixed order.
			if (mask != commandMask) {
				commandMask = mask;
				removeCommand(Main.lockCommand);
				removeCommand(Main.ulockCommand);
				removeCommand(Main.helpCommand);
				removeCommand(Main.hranCommand);
				removeCommand(Main.exitCommand);
				removeCommand(Main.starCommand);
				removeCommand(Main.rootCommand);
				removeCommand(Main.undoCommand);
				removeCommand(Main.redoCommand);
				removeCommand(Main.undoAltCommand);
				if ((commandMask & (1 << 6)) != 0)
					addCommand(Main.ulockCommand);
				if ((commandMask&8) != 0) {
					addCommand(Main.starCommand);
					addCommand(Main.rootCommand);
					addCommand(Main.undoCommand);
					addCommand(Main.redoCommand);
				} if ((commandMask&1) != 0) {
					addCommand(Main.helpCommand);
				} if ((commandMask&4) != 0) {
					addCommand(Main.hranCommand);
				} if ((commandMask & (1 << 7)) != 0) {
					addCommand(Main.undoAltCommand);
				} if ((commandMask & (1 << 5)) != 0) {
					addCommand(Main.lockCommand);
				} if ((commandMask&2) != 0) {
					addCommand(Main.exitCommand);
				}
			} if (!readOnly && (mainMask&(1 << 2)) == 0) {
				int wipeType = page.effect.wipeType;
				int wipeStep = page.effect.wipeStep;
				if (returnMode != 0) {
					returnMode--;
					wipeStep = returnMode & 0x00ff;
					wipeType = (returnMode >> 8) & 0x00ff;
				} if  (wipeType != 0)
					this.effect = new WipeTransition(this, wipeType, wipeStep);
			}
			boolean useMusic = (mainMask&(1 << 11)) == 0;
			// The old player survives only when music is enabled, the new page has no music of its
			// own and its mediaFlags are nonzero.
			if (!useMusic || page.music != null || page.effect.mediaFlags == 0)
				music = null;
			boolean startMusic = useMusic && page.music != null;
			// A negative interval counts from startTime, a positive one from baseTime: interval
			// -3000 gives startTime + 3000, interval 2000 gives baseTime + 2000. startTime
			// restarts only when the timer is idle or the page starts music, so negative intervals
			// measure from the first timed page.
			if (page.effect.interval != 0 && returnMode == 0
					&& !ScriptRunner.m_bScriptError) {
				if (startMusic || startTime == 0)
					startTime = baseTime = System.currentTimeMillis();
				if (page.effect.interval < 0)
					deadline = startTime - page.effect.interval;
				else
					deadline = baseTime + page.effect.interval;
				if (startMusic)
					deadline += 5000;
			} else
				baseTime = startTime = deadline = 0;
			if (startMusic)	{
				music = new MusicPlayer(this, page.music);
				music.start();
			} if (page.effect.vibrate != -1)
				midlet.display.vibrate(page.effect.vibrate);
			// Cursor 0 moves to the first visible link; a stored cursor is kept only if the page
			// is at the top and the cell is visible.
			if (page.m_iCursor == 0)
				cursorDown(true);
	    	else if (scrollY == 0 && !cursorSet(findCursor(page.m_iCursor))) {
	    	    page.m_iCursor = 0;
				cursorDown(true);
	    	}
		    repaint();
		    // The auto script runs at once and its result is treated like a key action.
		    if (page.effect.m_iOnAuto != -1 && scriptDepth < 3) {
		    	if (startTime == 0)
		    		startTime = baseTime = System.currentTimeMillis();
		    	scriptDepth++;
		    	int action = onScript(page.effect.m_iOnAuto,
		    			keyFromOffset(page.effect.autoItem));
		    	scriptDepth--;
		    	handleKey(action);
		    }
	    }
	}
	/**
	 * Clamps into 0..scrollMax (e.g. 500 with scrollMax 300 becomes 300) and pulls the cursor
	 * along in the scroll direction.
	 */
	public int setScroll(int ys) {
		int ys_was = scrollY;
		ys = Math.max(0, Math.min(scrollMax, ys));
		scrollY = ys;
		if (ys > ys_was) {
			cursorDown(true);
			page.m_bRepaint=true;
		} else if (ys < ys_was) {
			cursorUp();
			page.m_bRepaint=true;
		} else if (ys == 0)
			cursorUp();
		else if (ys == scrollMax)
			cursorDown(true);
		return ys;
	}
	/**
	 * ms 0 re-arms from the page interval, ms > 0 sets an offset from startTime, ms < 0 counts
	 * from now; e.g. ms -1500 at startTime + 4000 gives deadline startTime + 5500 and returns
	 * 5500.
	 */
	public int setNext(int ms) {
		if (ms == 0) {
		    if (page.effect.interval < 0)
		        deadline = startTime - page.effect.interval;
		    else
		        deadline = System.currentTimeMillis() + page.effect.interval;
		} else if (ms > 0)
		    deadline = startTime + ms;
		else // (ms < 0)
		    deadline = System.currentTimeMillis() - ms;
		return (int) (deadline - startTime);
	}
	public int elapsed() {
		return (int)(System.currentTimeMillis() - startTime);
	}
	/**
	 * Example: editable, exit allowed, lock option on, unlocked, no help, star option off gives 2
	 * | 32 | 128 | 4 = 166.
	 */
	private int getCommandMask(int opt1, int opt2) {
		int res = 0;
		if ((opt1&(1 << 5)) == 0)
			res|=2;
		if (readOnly)
			return res;
		if ((opt2&(1 << 2)) != 0) {
			if (m_bLock)
				return res | (1 << 6);
			res|=(1 << 5);
		} res|=(1 << 7);
		if (page.context.hasHelp(page.index))
			res|=1;
		res|=4;
		if ((opt1&(1 << 21)) != 0)
			res|=8;
		return res;
	}
	public boolean isReady() {
		return page.lines != null && page.linkTargets != null;
	}
	/**
	 * Saves the scroll into the scene so setContext with homeTop false can restore it.
	 */
	public Scene getContext() {
		page.m_iScrollY = scrollY;
		return page;
	}
	// the page is laid out again in the new font
	public void setFont(Font font) {
		if (page != null) {
			// Cached layout is dropped, and cached true below forces PageFormatter to lay the page
			// out again.
			midlet.undoStack.forgetFormat(true);
			setContext(getContext(), 0, true, false, false);
		}
	}
	public void notify(String message, int textColor, int keepTime) {
		// A null message clears the current notice.
		notice = message == null ? null : new MessageOverlay(
			this, message, textColor, keepTime);
	    repaint();
	}
	public void notifyMessage(String message, int hKeepTime) {
		notify(message, 0xd0, hKeepTime);
	}
	public void notifyMessage(String message) {
		notify(message, 0xd0, I_ONSCREEN);
	}
	public void notifyOK(String message) {
		notify(message, 0xd000, I_ONSCREEN);
	}
	public void notifyError(String message) {
		notify(message, 0xd00000, I_ONSCREEN);
	}
	/**
	 * Runs on the display thread through callSerially. A notice whose calc returns true only asks
	 * for another call; an active wipe forces a repaint.
	 */
	public void run() {
		boolean repaint = false;
		boolean notified = false;
		if (notice != null) {
			if (notice.calc())
				notified = true;
			else
				repaint = true;
		} if (effect != null) {
			effect.calc();
			repaint = true;
		} if (!ScriptRunner.m_bScriptError && deadline != 0) {
		    if (System.currentTimeMillis() >= deadline) {
				stopEffect();
		        // Setting baseTime to the planned deadline, not the real time, keeps chained
		        // positive intervals from drifting.
		        baseTime = deadline;
		        deadline = 0;
		        if (page.effect.m_iOnAuto != -1)
		        	handleKey(onScript(page.effect.m_iOnAuto,
		        			keyFromOffset(page.effect.autoItem)));
		        else
		        	runItem(page.effect.autoItem, true);
		        // Returns without repainting or rescheduling once the auto action has run.
		        return;
		    } else
		        notified = true;
		} if (repaint)
			repaint();
		else if (notified)
	    	midlet.display.callSerially(this);
		else
			repaint();
	}
	/**
	 * Clears the script error flag so timers can run again; exit works even on read-only pages,
	 * other commands do not.
	 */
	public void commandAction(Command command, Displayable d) {
		ScriptRunner.m_bScriptError = false;
		if (command == Main.exitCommand) {
			midlet.exit(true);
		} else if (readOnly) {
			// nothing
		} else if (command == Main.helpCommand) {
			Scene scene=getContext();
			midlet.undoStack.setUndo(scene);
			midlet.help(scene);
		} else if (command == Main.hranCommand) {
			Scene scene=getContext();
			midlet.undoStack.setUndo(scene);
			midlet.hran(scene);
		} else if (command == Main.undoCommand ||
				command == Main.undoAltCommand) {
			// Wipe is passed plus one so setContext can tell it from returnMode 0.
			int wipe = (page.effect.wipeType << 8) | page.effect.wipeStep;
			midlet.undo(getContext(), wipe + 1);
		} else if (command == Main.redoCommand) {
			midlet.redo(getContext());
		} else if (command == Main.starCommand) {
			midlet.undoStack.setUndo(getContext());
			midlet.star(true);
		} else if (command == Main.rootCommand) {
			// The first press stops music and the timer; only a press with neither running goes to
			// the root.
			if (music != null || startTime != 0) {
				music = null;
				baseTime = deadline = startTime = 0;
			} else
				midlet.root();
		} else if (command == Main.lockCommand) {
			m_bLock = true;
			midlet.setDisplay(getContext());
		} else if (command == Main.ulockCommand) {
			m_bLock = false;
			midlet.setDisplay(getContext());
		} else if (command == Main.selectCommand) {
			if (page.m_iCursor != 0)
				runItem(page.m_iCursor - 1, false);
		}
	}
	protected void sizeChanged(int w, int h) {
		scrollMax = getYsMax(h);
	}
	protected void paint(Graphics g) {
		if (!isReady())
			return;
		boolean repaint = false;
		if (effect != null) {
			if (effect.setClip(g))
				repaint = true;
			else
				effect = null;
		}
		erase(g);
		page.paint(g, 1);
		g.setColor(0);
		int minY = g.getClipY() + scrollY;
		int maxY = minY + g.getClipHeight();
		int lineY = 0;
		int i = 0;
		for (; i < page.lines.length; i++) {
			int height = page.lines[i][0]&0xff;
			if (lineY + height > minY)
				break;
			lineY += height;
		} for (; i < page.lines.length; i++) {
			if (lineY >= maxY)
				break;
			lineY = paintLine(g, lineY, page.lines[i]);
		} page.paint(g, 0);
		pressedIndex = -1;
		if (notice != null) {
			if (notice.paint(g))
				repaint = true;
			else
				notice = null;
		} if (repaint || deadline != 0)
	    	midlet.display.callSerially(this);
	}
	protected void keyPressed(int keyCode) {
		ExchangeThread thread = midlet.exchange;
		// While an exchange runs, only key 1 is handled, aborting it.
		if (thread != null) {
			if (keyCode == Canvas.KEY_NUM1)
				thread.abort();
			else
				notifyError("Нажмите 1");
			return;
		}
		stopEffect();
		if (m_bLock)
			return;
		ScriptRunner.m_bScriptError = false;
		int action = key(keyCode);
		if (page.effect.m_iOnKey != -1) {
			// FIRE with a cursor is turned into that link's key number before the ON-key script
			// sees it.
			if (action == 16 && page.m_iCursor != 0)
				action=keyFromOffset(page.m_iCursor - 1);
			action = onScript(page.effect.m_iOnKey, action);
		}
		handleKey(action);
	}
	/**
	 * 1..9 follow links 0..8, 0 follows link 9 or shows elapsed time, above 20 follows link action
	 * - 11, 10 star, 11 stop timer or root, 12 undo, 13/15 scroll, 14 redo or a 100-line scroll
	 * down, 16 the cursor link; -1 from a script does nothing.
	 */
	private void handleKey(int action) {
		keyStep = 1;
		if (action >= 1 && action <= 9)
			runItem(action - 1, false);
		else if (action == 0) {
			if (page.linkTargets.length > 9)
				runItem(9, false);
			else
				notifyTime();
		} else if (action > 20)
			runItem(action - 11, false);
		else if (!readOnly && action == 10) {
			midlet.undoStack.setUndo(getContext());
			midlet.star(true);
		} else if (action == 11) {
			if (!readOnly && (music != null || startTime != 0)) {
				music = null;
				baseTime = deadline = startTime = 0;
			} else if (!readOnly)
				midlet.root();
		} else if (action == 13)
			scrollUp();
		else if (action == 15)
			scrollDown();
		else if (!readOnly && action == 12) {
			int wipe = (page.effect.wipeType << 8) | page.effect.wipeStep;
			midlet.undo(getContext(), wipe + 1);
		} else if (!readOnly && action == 14) {
			if (midlet.undoStack.hasRedo())
				midlet.redo(getContext());
			else {
				keyStep = 100;
				scrollDown();
				keyStep = 1;
			}
		} else if (action == 16 && page.m_iCursor != 0)
			runItem(page.m_iCursor - 1, false);
	}
	protected void keyReleased(int keyCode) {
		keyStep = 1;
		if (m_bLock)
			return;
		// The release script's return value is ignored.
		if (!ScriptRunner.m_bScriptError && page.effect.m_iOnRelease != -1)
			onScript(page.effect.m_iOnRelease, key(keyCode));
	}
	protected void keyRepeated(int keyCode) {
		if (m_bLock)
			return;
		keyStep++;
		int action = key(keyCode);
		if (page.effect.m_iOnKey != -1)
			action = onScript(page.effect.m_iOnKey, action);
		// Repeats only scroll; other actions are dropped.
		handleRepeat(action);
	}
	private void handleRepeat(int action) {
		if (action == 13)
			scrollUp();
		else if (action == 15)
			scrollDown();
	}
	protected void pointerPressed(int x, int y) {
		keyStep = 1;
		if (m_bLock)
			return;
		ScriptRunner.m_bScriptError = false;
		stopEffect();
		int[] options = midlet.settings.m_aiOption;
		// Remembers whether the stylus bit (bit 21) was set, then sets it for good; the same bit
		// also adds the star/root/undo/redo commands in getCommandMask.
		int stylus = options[0] & (1 << 21);
		options[0] |= 1 << 21;
		if (page.effect.m_iOnStilus != -1) {
			// The stylus script only runs when the tap hits an item; its result is handled as a
			// key.
			int item = page.findItem(-1, x, y + scrollY);
			if (item != -1) {
				handleKey(onScript(page.effect.m_iOnStilus, item));
				return;
			}
		} if (isPointerUpDown(x, y, true))
		    scrollUp();
		else if (isPointerUpDown(x, y, false))
		    scrollDown();
		else {
		    // Tapping a key glyph moves the cursor there and acts as pressing that key.
		    int index = findKey(y);
		    if (index != 0) {
				page.m_iCursor = index;
				repaint();
				int action = keyFromOffset(index - 1);
				if (page.effect.m_iOnKey != -1)
			        action = onScript(page.effect.m_iOnKey, action);
				handleKey(action);
				return;
		    } if (stylus == 0) {
				// The first tap without the stylus bit shows a notice; later ones show elapsed
				// time.
				notifyMessage("Стилус");
				repaint();
			} else
			    notifyTime();
		}
	}
	protected void stopEffect() {
		// Only a positive vibration is stopped here.
		if (page.effect.vibrate > 0)
			midlet.display.vibrate(0);
		if (effect != null || notice != null) {
			effect = null;
			notice = null;
			repaint();
		}
	}
	protected void hideNotify() {
		// Leaving the screen drops music and the timer; a locked context also aborts the midlet.
		music = null;
	    baseTime = startTime = deadline = 0;
		if (exitOnHide)
			midlet.abort();
	}
	/**
	 * Out-of-range indexes do nothing. The pressed key is painted synchronously before the link is
	 * followed so it is visible.
	 */
	private void runItem(int index, boolean moveNext) {
		if (index < page.linkTargets.length) {
			pressedIndex = index+1;
			repaint();
			serviceRepaints();
			int target = page.linkTargets[index];
			int value = page.linkValues[index];
			page.context.followLink(getContext(), target, value,
					moveNext);
		}
	}
	private void notifyTime() {
	    if (startTime != 0) {
			// Adding 50 rounds to tenths: 12960 ms becomes 13010, shown as +13.0.
			int time = (int)(System.currentTimeMillis() - startTime) + 50; // rounded to tenths
			int seconds = time/1000;
			int tenths = (time%1000) / 100;
			notifyMessage("+" + seconds + '.' + tenths);
			repaint();
	    }
	}
	private Cell cursorByY(int y) {
	    Cell node = findCursor(page.m_iCursor);
	    // y is a screen coordinate, so scrollY turns it into page space.
	    if (node != null && y + scrollY >= node.top
	    		&& y + scrollY < node.bottom)
			return node;
	    return null;
	}
	/**
	 * Returns 0 when the next link is fully on screen and the cursor moved without scrolling, 1
	 * when the view should scroll (no next link, or the current one is cut off in that direction),
	 * 3 when it should scroll and also move the cursor.
	 */
	private int cursorCheck(boolean up) {
	    Cell nextCursor = up ? cursorFindUp() : cursorFindDown();
	    if (nextCursor == null)
	    	return 1;
	    int height = getHeight();
	    int nodeY1 = nextCursor.top - scrollY;
	    int nodeY2 = nextCursor.bottom - scrollY;
	    if (nodeY1 >= 0 && nodeY2 <= height) {
			page.m_iCursor = nextCursor.m_iKey;
		    repaint();
			return 0;
	    } Cell cursor = findCursor(page.m_iCursor);
		if (cursor == null)
			return 3;
		if (up)
			return cursor.top - scrollY < 0 ? 1 : 3;
		else
			return cursor.bottom - scrollY > height ? 1 : 3;
	}
	/**
	 * True when any part of the cell is on screen: top 300, bottom 340, scroll 0, height 320
	 * leaves 300..320 visible.
	 */
	private boolean cursorCheckSet(Cell nextCursor) {
	    if (nextCursor != null) {
			int height = getHeight();
			int nodeY1 = Math.max(0, nextCursor.top - scrollY);
			int nodeY2 = Math.min(height, nextCursor.bottom - scrollY);
		    return nodeY2 > nodeY1;
		}
		return false;
    }
	private boolean cursorSet(Cell cursor) {
		if (cursorCheckSet(cursor)) {
			page.m_iCursor = cursor.m_iKey;
     	    repaint();
     	    return true;
		}
		return false;
	}
    private void cursorUp() {
    	cursorSet(cursorFindUp());
    }
    private void cursorDown(boolean enabled) {
    	if (enabled)
    		cursorSet(cursorFindDown());
    }
	private Cell findCursor(int cursor) {
		int index = findCursorIndex(cursor);
	    return index == -1 ? null : page.nodes[index];
	}
	private Cell cursorFindUp() {
	    int index = findCursorIndex(page.m_iCursor);
		if (index > 0) {
		    for (int i = index - 1; i >= 0; i--) {
		        Cell node = page.nodes[i];
		        if (node.m_iKey != 0 && cursorCheckSet(node))
		            return node;
		    } return null;
		}
		return null;
	}
	private Cell cursorFindDown() {
	    int index = findCursorIndex(page.m_iCursor) + 1;
	    for (int i = index; i < page.nodes.length; i++) {
	        Cell node = page.nodes[i];
	        if (node.m_iKey != 0 && cursorCheckSet(node))
	            return node;
	    } return null;
	}
	/**
	 * -1 when the page has no cursor or the key is outside 1..linkTargets.length.
	 */
	private int findCursorIndex(int key) {
		if (!page.m_bCursor || key <= 0 || key > page.linkTargets.length)
			return -1;
	    for (int i = 0; i < page.nodes.length; i++) {
	        if (page.nodes[i].m_iKey == key)
	            return i;
	    } return -1;
	}
	/**
	 * Only the right fifth counts, and its top or bottom fifth; width 240 and height 320 give x >=
	 * 192 and y <= 64 or y >= 256.
	 */
	private boolean isPointerUpDown(int x, int y, boolean up) {
		int width = getWidth();
		if (x < width - width / 5)
		    return false;
		int height=getHeight();
		int band=height / 5;
		if (up)
			return y <= band;
		else
			return (y>=height-band);
	}
    private int findKey(int pointerY) {
		int lineY=0;
		int y=pointerY+scrollY;
		for (int l=0;l<page.lines.length;l++) {
			byte[] line=page.lines[l];
			int height=line[0] & 0xff;
			// Bounds are inclusive, so a tap exactly on a boundary hits the upper line.
			if (y>=lineY && y<=lineY+height) {
				return findKeyLine(line);
			}
			lineY+=height;
		} return 0;
	}
    /**
     * Items start after the height and baseline bytes, each as x-advance byte, length byte and
     * payload; key items have op 0x60 followed by the key number. Returns 0 when the line has no
     * key.
     */
    private int findKeyLine(byte[] line) {
    	int p=2;
		while (p<line.length) {
			p++; // x
			int len=0xff&line[p++];
			int op=0xff&line[p];
			if (op==0x60)
				return 0xff&line[p+1];
			p+=len;
		} return 0;
	}
	private void erase(Graphics g) {
		int[] options = midlet.settings.m_aiOption;
		int options_mask = options[0];
		if (page.cursorNode == null)
			return;
		int bgwidth = getWidth();
		int bgheight = getHeight();
		// Without a cursor node nothing is erased and no cells are drawn.
		page.cursorNode.erase(g, scrollY, options_mask,
				page.context, bgwidth, bgheight, 0);
		if (page.nodes == null)
			return;
		int minY = g.getClipY() + scrollY;
		int maxY = minY + g.getClipHeight();
		int i = 0;
	    int linewidth = getWidth();
	    // Skips cells that end above the clip and stops at the first that starts below it.
	    for (; i < page.nodes.length; i++) {
	        if (page.nodes[i].bottom > minY)
	            break;
	    } for (; i < page.nodes.length; i++) {
	        Cell node = page.nodes[i];
	        if (node.top >= maxY)
	            break;
	        node.paint(g, scrollY, options_mask,
	        		linewidth, page.context, bgwidth,
	        		bgheight, page.m_iCursor);
	    }
	}
	private int getYsMax(int height) {
		// Page 900 tall on a 320 screen gives 580; a shorter page gives 0.
		return Math.max(0, page.getHeight() - height);
	}
	/**
	 * Finds the first line not wholly above the view; one taller than half the screen that starts
	 * above it is aligned to its top, otherwise the view moves back keyStep lines.
	 */
	private void scrollUp() {
		if (scrollY == 0)
			cursorUp();
		else {
			int cursorErase = cursorCheck(true);
			if ((cursorErase&1) == 0)
				return;
			int y = 0;
			int height = getHeight() / 2;
			for (int l = 0; l < page.lines.length; l++) {
				int lineHeight = (page.lines[l][0] & 0xff);
				int nextY = y + lineHeight;
				if (nextY <= scrollY) {
					y = nextY;
					continue;
				}
			    if (lineHeight > height && y < scrollY)
			    	scrollY = y;
			    else
			    	scrollY = getScrollUp(l);
			    break;
			}
			if ((cursorErase&1) != 0)
				cursorUp();
		    repaint();
		}
	}
	private int getScrollUp(int j) {
    	int step = keyStep;
		int l1 = Math.max(0, j - step - 1);
		int y = 0;
		for (int l = 0; l < l1; l++)
			y += (page.lines[l][0] & 0xff);
	    return y;
    }
	private void scrollDown() {
		if (scrollY == scrollMax) {
			cursorDown(true);
			return;
		} int cursorErase = cursorCheck(false);
		if ((cursorErase & 1) == 0)
			return;
		boolean cursorScroll = (cursorErase & (1 << 1)) != 0;
		int ymax = scrollY + getHeight();
		int y = 0;
		int height = getHeight() / 2;
		for (int l = 0; l < page.lines.length; l++) {
			int lineHeight = page.lines[l][0]&0xff;
			int nextY = y + lineHeight;
			// A line taller than half the screen that runs past the bottom is scrolled to its top.
			if (lineHeight > height && nextY > ymax && y > scrollY) {
				scrollY = y;
				cursorDown(cursorScroll);
			    repaint();
			    return;
			}
		    if (y >= ymax) {
		    	int pageHeight = getHeight();
		    	// The first line at or past the bottom plus up to keyStep following lines that fit
		    	// in the screen minus its height are brought in, and the view ends at their
		    	// bottom.
		    	scrollY = getScrollDown(nextY, pageHeight - lineHeight, l + 1) - pageHeight;
			    cursorDown(cursorScroll);
			    repaint();
			    return;
		    }
		    y = nextY;
		}
	    // Reaching the end of the lines pins the view to scrollMax.
	    scrollY = scrollMax;
	    cursorDown(cursorScroll);
	    repaint();
	}
	/**
	 * Adds the heights of up to step lines from index_from while the total stays within height.
	 */
	private int getScrollDown(int y, int height, int index_from) {
	    int h = 0;
    	int step=keyStep;
    	int l0=index_from;
    	int l1=Math.min(page.lines.length, index_from+step);
		for (int l = l0; l < l1; l++) {
		    int next = h + (page.lines[l][0]&0xff);
		    if (next > height)
		    	break;
		    h = next;
		}
		return y + h;
	}
	/**
	 * Byte 0 is the line height, byte 1 the baseline offset; each item then gives its right edge
	 * as an advance from x and a payload length, and empty items only advance x.
	 */
	private int paintLine(Graphics g, int y1, byte[] line) {
		int x=0;
		int p=0;
		int y2=y1+(line[p++]&0xff);
		int baseline=y1+(line[p++]&0xff);
		while (p<line.length) {
			int right=x+(line[p++]&0xff);
			int len=line[p++]&0xff;
			if (len!=0)
				paintItem(g, x, baseline - scrollY, right, p, p + len, line);
			x=right;
			p+=len;
		} return y2;
	}
	private void paintItem(Graphics g, int x, int baseline, int right, int p1, int p2, byte[] line) {
		int p=p1;
		int op=line[p++]&0xff;
		// Op ranges: high bit an image index, 0x00-0x3f text in that font, 0x40-0x5f a two-pixel
		// rule, 0x60 a key, 0x79 a colour, 0x7a a smile image.
		if ((op&0x80)!=0) {
			Image image = page.context.getImage(op & 0x7f);
			if (image != null)
				g.drawImage(image, x, baseline, Graphics.LEFT | Graphics.BOTTOM);
		} else if ((op&0xc0)==0) {
			Font font = setFont(g, op&0x3f);
			char[] text=Codec.decodeChars(line, p, p2);
			if (text!=null)
				g.drawChars(text, 0, text.length, x,
						baseline-font.getBaselinePosition(), Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
		} else if ((op & 0xe0) == 64) {
			// Bit 17 of the first option word hides rules.
			if ((midlet.settings.m_aiOption[0] & (1 << 17)) == 0) {
				g.setColor(0xd0d0d0);
				g.fillRect(x, baseline-2, right-x, 1);
				g.setColor(0);
				g.fillRect(x, baseline-1, right-x, 1);
			}
		} else if (op == 0x60) {
			int index = line[p++] & 0x00ff;
			int imageIndex = line[p++] & 0x00ff;
			int pressedImageIndex = line[p++] & 0x00ff;
			x += 2;
			int y = baseline + midlet.digitCell.getBottom();
			boolean pressed = false;
			Image keyImage = null;
			if (index == pressedIndex) {
				keyImage = pressedImageIndex != 0 ?
						page.context.getImage(pressedImageIndex - 1) :
						midlet.getKeyPressedImage(index);
				pressed = true;
			} else
				keyImage = imageIndex != 0 ?
						page.context.getImage(imageIndex-1) :
						midlet.getKeyImage(index);
			DigitCell digitCell = midlet.digitCell;
			if (keyImage == null)
				digitCell.paint(g, index, x, y, pressed);
			else {
				int dy = digitCell.getDy(keyImage);
				g.drawImage(keyImage, x, y + dy, Graphics.LEFT | Graphics.BOTTOM);
			}
		} else if (op == 0x79) {
			Cell cursor = cursorByY(baseline);
			if (cursor != null && !Codec.isTransparent(cursor.style.m_iCursorColor))
				g.setColor(cursor.style.m_iCursorColor);
			else {
				// Colour bytes are stored blue, green, red; a visible cursor colour overrides them
				// when the baseline lies in the cursor cell.
				int b = line[p ++] & 0x00ff;
				int gg = line[p ++] & 0x00ff;
				int r = line[p ++] & 0x00ff;
				g.setColor((r << 16) | (gg << 8) | b);
			}
		} else if (op == 0x7a) {
			int index = line[p++] & 0x00ff;
			Image image = page.context.getSmileImage(index);
			if (image != null)
				g.drawImage(image, x, baseline, Graphics.LEFT | Graphics.BOTTOM);
		}
	}
    private Font setFont(Graphics g, int options) {
	    Font font = midlet.settings.getFont(options);
	    g.setFont(font);
	    return font;
    }
	/**
	 * Unmapped keys fall through to 16, the same as FIRE.
	 */
	private int key(int keyCode) {
	    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
	    	return keyCode - Canvas.KEY_NUM0;
	    } else if (keyCode == Canvas.KEY_STAR)
			return 10;
	    else if (keyCode == Canvas.KEY_POUND)
	    	return 11;
	    int action = getGameAction(keyCode);
		if (action == Canvas.UP)
			return 13;
		else if (action == Canvas.DOWN)
			return 15;
		else if (action == Canvas.LEFT)
			return 12;
		else if (action == Canvas.RIGHT)
			return 14;
		else if (action == Canvas.FIRE)
			return 16;
		return 16;
	}
	/**
	 * Reverse of handleKey: items 0..8 give 1..9, item 9 gives 0, item 12 gives 23, which
	 * handleKey turns back into runItem(12).
	 */
	private int keyFromOffset(int item) {
		if (item<9)
			return item+1;
		else if (item==9)
			return 0;
		else
			return item+11;
	}
	/**
	 * The script receives param as its one argument; an empty result gives -1, a non-integer
	 * raises a script error. Any error, or a missing script, stops the timer, reports the error
	 * and returns -1.
	 */
	private int onScript(int index, int param) {
		byte[] script = page.context.getScript(index);
	    if (script != null) {
	    	page.initOn();
            ScriptRunner engine = new ScriptRunner(midlet, page, script);
	        engine.m_aParam=new Variant[1];
	        engine.m_aParam[0]=new Variant(param);
	        Variant result = engine.evalScript();
	        if (!ScriptRunner.m_bScriptError) {
		        page.repaint(this);
		        if (result.isEmpty())
		        	return -1;
		        try {
		        	return result.getInt();
		        } catch (Exception ex) {
		        	ScriptRunner.scriptError("ON-функция должна возвращать целое или пусто", null);
		        }
		    }
	    }
	    deadline = baseTime = startTime = 0;
	    midlet.notifyScriptError();
	    repaint();
	    return -1;
	}
}
