/*
 * Interprets a compact bytecode: each opcode byte's high nibble selects a group and its low nibble
 * selects the operation. Code runs from byte 4 up to the name offset stored in the first two
 * bytes, using a value stack, local slots and caller-supplied parameters. Named variables live in
 * the scene's context, except MASK, COUNTER and FLAG, which tryBuiltin handles. The static
 * evalScript unpacks MASK and COUNTER from the scene's stateBits and packs them back afterwards;
 * calls pass them through child runners. The first failure is recorded in static fields, with a
 * trace built from the name table that follows the code.
 */
package city;

import java.util.Vector;

final public class ScriptRunner {

	final public static byte[] AB_EMPTY = {};

	final public static Variant SV_EMPTY = new Variant(AB_EMPTY);
	final public static Variant SV_1 = new Variant(1);

	/**
	 * Error state is static, so it is shared by every runner. The main loop checks m_bScriptError,
	 * so a failure inside a called script also stops every caller.
	 */
	public static boolean m_bScriptError = false;
	public static String m_sScriptError = null;
	public static byte[] m_abVarDump = null;

	/**
	 * Only the first message and dump are kept while the flag stays set; later calls change
	 * nothing.
	 */
	static public void scriptError(String sErr, byte[] abContext) {
		if( ! m_bScriptError ) {
			m_sScriptError = sErr;
			m_abVarDump = abContext;
			m_bScriptError = true;
		}
	}

	/**
	 * A null script yields SV_EMPTY without touching the scene. Example: stateBits 0x00030005
	 * gives mask 3 and counter 5, and the final values are written back in the same layout.
	 */
	static public Variant evalScript(Main a, Scene s, byte[] ab) {
		Variant rc;

		if( ab == null )
			return SV_EMPTY;
		ScriptRunner sc = new ScriptRunner(a, s, ab);
		int iState = s.stateBits;
		sc.m_iMask = (iState >> 16) & 0xFFFF;
		sc.m_iCounter = iState & 0xFFFF;
		rc = sc.evalScript();
		s.stateBits = (sc.m_iMask << 16) | sc.m_iCounter;
		return rc;
	}

	//
	// ACTION SCRIPT
	//
	private Main app = null;
	private Scene screen = null;

	/**
	 * Layout: a ushort name offset, then a stack-size byte and a local-count byte, then code up to
	 * the name offset, then local names and a table of operation texts used only for traces.
	 */
	private byte[] m_abScript = null;

	/**
	 * Filled by the calling runner from its stack; it stays null for a top-level run, so parameter
	 * opcodes need a caller.
	 */
	public Variant[] m_aParam = null;
	private Variant[] m_aLocal = null;
	private Variant[] m_aStack = null;
	private ScriptRunner parent = null;
	/**
	 * Incremented for each nested call; a call is refused once this exceeds 50.
	 */
	private int callDepth = 0;
	/**
	 * Set per runner, so a called script gets its own five-second budget, and timer 0 measures
	 * from here.
	 */
	private long startTime = System.currentTimeMillis();

	private int m_iNameOffset = 0;
	private int m_iMask = 0;
	private int m_iCounter = 0;

	private int m_iPC = 0;
	private int m_iSP = 0;
	/**
	 * Holds the last result: branches test it, comparisons set it, and evalScript returns it.
	 */
	private Variant m_sv = SV_EMPTY;
	/**
	 * Holds the position of the inline function-name string recorded by the Id opcode; zero means
	 * no name appears in the trace.
	 */
	private int m_iId = 0;
	private boolean m_bRun = true;

	public ScriptRunner(Main m, Scene s, byte[] ab) {
		app = m;
		screen = s;
		m_abScript = ab;
	}

	/**
	 * Runs until a return opcode clears m_bRun, a failure is recorded, or the PC reaches the name
	 * offset. Arithmetic, number-format and other exceptions are turned into recorded failures
	 * instead of propagating.
	 */
	public Variant evalScript() {
		// для работы switch()
		int nPCV;
		int nCmd, nPar;

		try {
			m_iNameOffset = readUShort();

			m_aStack = new Variant[m_abScript[m_iPC++] & 0xFF];
			m_aLocal = new Variant[m_abScript[m_iPC++] & 0xFF];
			// Each local gets its own Variant because integer and concat opcodes mutate locals in
			// place; a shared constant would be corrupted.
			for( int j = 0; j < m_aLocal.length; j++ )
				m_aLocal[j] = new Variant(AB_EMPTY);

			while( m_bRun && !m_bScriptError && m_iPC < m_iNameOffset ) {
				// Защита от цикла в скрипте
				long ll = System.currentTimeMillis() - startTime;
				// The elapsed milliseconds are checked before every opcode, so a loop is cut off
				// about five seconds after this runner started.
				if( ((int) ll) > 5000 ) {
					fail("Цикл в скрипте");
					break;
				}

				// Example: byte 0x53 gives group 5 (comparison) with sub-operation 3.
				nPCV = m_abScript[m_iPC++] & 0xFF;
				nCmd = nPCV & 0x0F;
				switch( nPCV >> 4 ) {
				case 15: // 1111
					makeDraw(nCmd);
					break;
				case 14: // 1110
					makeSceneQuery(nCmd);
					break;
				case 13: // 1101
					makeStringRange(nCmd);
					break;
				case 12: // 1100
					makeStringOp(nCmd);
					break;
				case 11: // 1011
					makeSystem(nCmd);
					break;
				case 10: // 1010
					makeControl(nCmd);
					break;
				case 9: // 1001
					makeLoop(nCmd);
					break;
				case 8: // 1000
					makeStack(nCmd);
					break;
				case 7: // 0111
					// Call: a ushort index selects a script from the context, and the whole
					// current stack becomes the child's parameters.
					if( callDepth > 50 ) {
						fail("Превышение допустимой глубины вызова функций");
						break;
					}
					nPar = readUShort();
					byte[] abCall = screen.context.getScript(nPar);
					if( abCall != null ) {
						ScriptRunner child = new ScriptRunner(app, screen, abCall);
						child.m_iMask = this.m_iMask;
						child.m_iCounter = this.m_iCounter;
						child.parent = this;
						child.callDepth = this.callDepth + 1;
						child.m_aParam = new Variant[m_iSP];
						System.arraycopy(m_aStack, 0, child.m_aParam, 0, m_iSP);
						m_iSP = 0;
						m_sv = child.evalScript();
						// компенсация сброса m_iSP
						m_aStack[m_iSP++] = m_sv;
						this.m_iMask = child.m_iMask;
						this.m_iCounter = child.m_iCounter;
					} else {
						fail("Функция не найдена");
					}
					break;
				case 6: // 0110
					makeArray(nCmd);
					break;
				case 5: // 0101
					makeCompare(nCmd);
					break;
				case 4: // 0100
					// Named integer op: the name is popped first, then the operand. A missing
					// variable starts from 0, and the result is written back as bytes.
					Variant nameVar = m_aStack[--m_iSP];
					Variant valueVar = m_aStack[--m_iSP];
					byte[] baName = nameVar.getBytes();
					if( baName.length == 0 ) {
						return fail("!!! Ошибка разыменования");
					}
					String sRealName = Codec.toKey(baName, 0, baName.length);
					if( !tryBuiltin(nCmd, sRealName, valueVar) ) {
						byte[] ab = (byte[]) screen.context.get(sRealName);
						Variant sv = (ab == null) ? new Variant(0) : new Variant(ab);
						sv.intOp(nCmd, valueVar.getInt());
						screen.context.put(sRealName, sv.getBytes());
						m_sv = sv;
					}
					break;
				case 3: // 0011
					// Local op with the operand popped from the stack; the local itself becomes
					// m_sv.
					nPar = m_abScript[m_iPC++] & 0xFF;
					int i1 = m_aStack[--m_iSP].getInt();
					m_sv = m_aLocal[nPar];
					m_sv.intOp(nCmd, i1);
					break;
				case 2: // 0010
					makeQuery(nCmd);
					break;
				case 1: // 0001
					// Same as group 3, but the operand is an immediate byte after the local index.
					nPar = m_abScript[m_iPC++] & 0xFF;
					i1 = m_abScript[m_iPC++] & 0xFF;
					m_sv = m_aLocal[nPar];
					m_sv.intOp(nCmd, i1);
					break;
				case 0: // 0000
					// Sub-op 8 always jumps; other sub-ops jump only when needBranch accepts m_sv.
					nPar = readUShort();
					if( nCmd == 8 || needBranch(nCmd) ) {
						// Targets past the code end the script with a fixed result. With name
						// offset 100, target 101 returns empty, 102 or more returns SV_1, and 100
						// simply ends with the current m_sv.
						i1 = m_iNameOffset - nPar;
						if( i1 >= 0 ) {
							m_iPC = nPar;
						} else if( i1 == -1 ) {
							m_sv = SV_EMPTY;
							m_iPC = m_iNameOffset;
						} else {
							m_sv = SV_1;
							m_iPC = m_iNameOffset;
						}
					}
					break;
				default:
					fail("!!! ЛАЖА");
					break;
				}
			}
		} catch( NumberFormatException e ) {
			fail("Ожидается число в переменной или параметре");
		} catch( ArithmeticException e1 ) {
			fail("Деление на 0 или другая арифметическая ошибка ");
		} catch( Exception e2 ) {
			fail(e2.toString());
		}
		return m_sv;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	private int readUShort() {
		int lo = m_abScript[m_iPC++] & 0xFF;
		int hi = m_abScript[m_iPC++] & 0xFF;
		return (hi << 8) | lo;
	}

	/**
	 * Little-endian, four bytes; the high byte sets the sign.
	 */
	private int readInt() {
		int b0 = m_abScript[m_iPC++] & 0xFF;
		int b1 = m_abScript[m_iPC++] & 0xFF;
		int b2 = m_abScript[m_iPC++] & 0xFF;
		int b3 = m_abScript[m_iPC++] & 0xFF;
		return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
	}

	/**
	 * A ushort length followed by that many raw bytes; the PC is moved past them.
	 */
	private byte[] readBytes() {
		int nCnt = readUShort();
		byte[] abRet = new byte[nCnt];
		System.arraycopy(m_abScript, m_iPC, abRet, 0, nCnt);
		m_iPC += nCnt;
		return abRet;
	}

	private byte[] stackBytes(int n) {
		return m_aStack[n].getBytes();
	}

	/**
	 * Reads by absolute slot from the bottom, not by popping.
	 */
	private int stackInt(int n) {
		// если передали меньше аргументов чем ожидалось - единица
		return (n < m_iSP) ? m_aStack[n].getInt() : 1;
	}

	/**
	 * Accepts a two-byte value whose first byte is 0x0C, either directly or after the context
	 * resolves it. Otherwise it throws, and evalScript records the message.
	 */
	private int stackImage(int i) {
		byte[] ab = m_aStack[i].getBytes();
		if( ab.length == 2 && ab[0] == 0x0C ) {
			return ab[1] & 0xFF;
		}
		ab = screen.context.translateBytes(ab);
		if( ab.length == 2 && ab[0] == 0x0C ) {
			return ab[1] & 0xFF;
		}
		throw new RuntimeException("Ожидается смайл в параметре " + (i + 1));
	}

	/**
	 * Tests m_sv against the sub-op: 0 and 1 test emptiness, 2 to 7 compare its integer with zero.
	 */
	private boolean needBranch(int n) {
		try {
			switch( n ) {
			case 1:
				return m_sv.isEmpty();
			case 0:
				return !m_sv.isEmpty();
			case 2:
				return m_sv.getInt() == 0;
			case 3:
				return m_sv.getInt() != 0;
			case 4:
				return m_sv.getInt() > 0;
			case 5:
				return m_sv.getInt() >= 0;
			case 6:
				return m_sv.getInt() < 0;
			case 7:
				return m_sv.getInt() <= 0;
			}
			// Sub-ops outside 0 to 7 always branch.
			return true;
		} catch( Exception e ) {
			// A value that cannot be read as an integer never branches.
			return false;
		}
	}

	/**
	 * Arguments are read from stack slot 0 upward, so the whole stack is the argument list.
	 * Afterwards the stack is reset to a single SV_1, including for unlisted sub-ops.
	 */
	private void makeDraw(int nCmd) {
		switch( nCmd ) {
		case 0:
			screen.shape(1, stackInt(0), stackInt(1), stackInt(2), 0, 0);
			break;
		case 1:
			screen.shape(2, stackInt(0), stackInt(1), stackInt(2), stackInt(3), stackInt(4));
			break;
		case 2:
			screen.shape(3, stackInt(0), stackInt(1), stackInt(2), stackInt(3), stackInt(4));
			break;
		case 3:
			screen.shape(3, stackInt(0), stackInt(1), stackInt(2), 0, 360);
			break;
		case 4:
			screen.shape(3, stackInt(0), stackInt(1), stackInt(1), 0, 360);
			break;
		case 5: // Text
			screen.text(stackInt(0), stackBytes(1));
			break;
		case 6: // Font
			screen.font(stackInt(0), stackInt(1));
			break;
		case 7:
			screen.line(stackInt(0), stackInt(1));
			break;
		case 8:
			screen.xy(stackInt(0), stackInt(1), stackInt(2), stackInt(3));
			break;
		case 9: // Color
			screen.color(stackInt(0), rgb(stackInt(1), stackInt(2), stackInt(3)));
			break;
		case 10: // Background
			screen.background(stackInt(0), rgb(stackInt(1), stackInt(2), stackInt(3)));
			break;
		case 11:
			screen.font(stackInt(0), -1);
			break;
		case 12:
			screen.color(stackInt(0), -1);
			break;
		case 13:
			screen.background(stackInt(0), -1);
			break;
		}
		m_iSP = 0;
		m_aStack[m_iSP++] = SV_1;
	}

	/**
	 * Packs the low 8 bits of each component as 0xRRGGBB; for example, 255, 128, 0 gives 0xFF8000.
	 */
	private int rgb(int r, int g, int b) {
		return 0xFF & b | (0xFF & g) << 8 | (0xFF & r) << 16;
	}

	/**
	 * Scene and canvas queries: the result, or 1 for a pure action, replaces the whole stack.
	 */
	private void makeQuery(int nCmd) {
		int i = 1;
		switch( nCmd ) {
		case 4:
			screen.setItemValue(stackInt(0), stackImage(1));
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			i = screen.getSmileInfo(stackImage(0), nCmd);
			break;
		case 5:
			i = app.canvas.setNext(0);
			break;
		case 6:
			i = app.canvas.setNext(-stackInt(0));
			break;
		case 7:
			i = app.canvas.setNext(stackInt(0));
			break;
		case 8: // Current
			i = app.canvas.elapsed();
			break;
		case 9: // Value
			i = app.canvas.scrollY;
			break;
		case 10: // Scroll
			i = app.canvas.setScroll(stackInt(0));
			break;
		case 11: // GetHeight
			i = screen.getHeight();
			break;
		}
		m_iSP = 0;
		m_aStack[m_iSP++] = new Variant(i);
	}

	/**
	 * Picture operations: 13 and 14 pass -1 instead of an image. Any result, or 1, replaces the
	 * stack.
	 */
	private void makeSceneQuery(int nCmd) {
		int i = 1;
		switch( nCmd ) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			i = screen.getPictInfo(stackInt(0), nCmd);
			break;
		case 5:
			i = screen.addPict(stackImage(0), stackInt(1), stackInt(2), 0);
			break;
		case 6:
			i = screen.addPict(stackImage(0), stackInt(1), stackInt(2), stackInt(3));
			break;
		case 7:
			i = screen.m_vPict == null ? 0 : screen.m_vPict.size();
			break;
		case 8:
			screen.setPictX(stackInt(0), stackInt(1));
			break;
		case 9:
			screen.setPictY(stackInt(0), stackInt(1));
			break;
		case 10: // SetXY
			screen.setPictXY(stackInt(0), stackInt(1), stackInt(2));
			break;
		case 11:
			screen.setPictZ(stackInt(0), stackInt(1));
			break;
		case 12:
			screen.setPictS(stackInt(0), stackImage(1));
			break;
		case 13:
			i = screen.addPict(-1, stackInt(0), stackInt(1), 0);
			break;
		case 14:
			i = screen.addPict(-1, stackInt(0), stackInt(1), stackInt(2));
			break;
		}
		m_iSP = 0;
		m_aStack[m_iSP++] = new Variant(i);
	}

	/**
	 * Slot 0 is read as bytes for every sub-op, including Array. The pushed Variant carries either
	 * a byte result or a count, and the other one is left null or zero.
	 */
	private void makeArray(int nCmd) {
		byte[] ab;
		byte[] aba = null;
		int nRow = 0;

		ab = stackBytes(0);

		switch( nCmd ) {
		case 6: // Set
			aba = Variant.set(ab, stackInt(1), stackBytes(2));
			break;
		case 2: // Nitem
			nRow = Variant.nitem(ab);
			break;
		case 3: // Nrow
			nRow = Variant.nrow(ab);
			break;
		case 4: // NrowAt
			nRow = Variant.rown(ab, stackInt(1));
			break;
		case 0: // Array
			aba = Variant.array(stackInt(0), stackInt(1), stackBytes(2));
			break;
		case 5: // Get
			aba = Variant.get(ab, stackInt(1));
			break;
		case 7: // SetItem
			aba = Variant.setitem(ab, stackInt(1), stackBytes(2), stackInt(3));
			break;
		case 1: // Index
			nRow = Variant.index(ab, stackInt(1), stackInt(2));
			break;
		case 8: // Resolve
			aba = screen.context.translateBytes(ab);
			break;
		}

		m_iSP = 0;
		m_aStack[m_iSP++] = new Variant(aba, nRow);
	}

	/**
	 * Sets m_sv to SV_1 or SV_EMPTY and leaves other stack entries in place. Sub-ops 1 and 4
	 * always record a failure.
	 */
	private void makeCompare(int nCmd) {
		boolean b = false;

		switch( nCmd ) {
		case 4:
			fail("4");
			break;
		case 0:
			// Java evaluates left to right, so the first inline byte is the local index and the
			// second is the value compared.
			b = m_aLocal[m_abScript[m_iPC++] & 0xFF].isEq(m_abScript[m_iPC++] & 0xFF);
			break;
		case 1:
			fail("1");
			break;
		case 2:
			b = m_aStack[--m_iSP].equals(m_aLocal[m_abScript[m_iPC++] & 0xFF]);
			break;
		case 5:
			b = m_aStack[--m_iSP].equals(m_aParam[m_abScript[m_iPC++] & 0xFF]);
			break;
		case 6: // Eq
			b = m_aStack[--m_iSP].equals(m_aStack[--m_iSP]);
			break;
		case 3:
			b = m_aParam[m_abScript[m_iPC++] & 0xFF].isEq(m_abScript[m_iPC++] & 0xFF);
			break;
		case 7:
			b = m_sv.isEmpty();
			break;
		default:
			fail("EQ-ошибка");
			break;
		}
		m_sv = b ? SV_1 : SV_EMPTY;
	}

	/**
	 * Moves values between the stack, locals, parameters and context variables. Only PlusS pops
	 * two and pushes one; name lookups and immediates push.
	 */
	private void makeStack(int nCmd) {
		int r = 0;
		int nLoc = 0;
		Variant sv = null;

		switch( nCmd ) {
		case 7: // CopyLoc
			nLoc = m_abScript[m_iPC++] & 0xFF;
			r = m_abScript[m_iPC++] & 0xFF;
			// Copies into locals are cloned so that later in-place ops on the target do not alter
			// the source.
			m_sv = m_aLocal[r].getClone();
			m_aLocal[nLoc] = m_sv;
			break;
		case 8:
			nLoc = m_abScript[m_iPC++] & 0xFF;
			r = m_abScript[m_iPC++] & 0xFF;
			m_sv = m_aParam[r].getClone();
			m_aLocal[nLoc] = m_sv;
			break;
		case 9: // Load
			nLoc = m_abScript[m_iPC++] & 0xFF;
			m_sv = m_aStack[--m_iSP].getClone();
			m_aLocal[nLoc] = m_sv;
			break;
		case 0: // PushLoc
			nLoc = m_abScript[m_iPC++] & 0xFF;
			// Pushes the local object itself, not a copy.
			m_aStack[m_iSP++] = m_aLocal[nLoc];
			break;
		case 1: // PushParam
			nLoc = m_abScript[m_iPC++] & 0xFF;
			m_aStack[m_iSP++] = m_aParam[nLoc];
			break;
		case 3:
			nLoc = m_abScript[m_iPC++] & 0xFF;
			m_aStack[m_iSP++] = new Variant(nLoc);
			break;
		case 2: // PushString
			m_aStack[m_iSP++] = new Variant(readBytes());
			break;
		case 12: // PlusS
			// Pops the top, clones it and appends the next entry. For example, with "a" pushed
			// before "b", the result is "ba".
			sv = m_aStack[--m_iSP].getClone();
			sv.concat(m_aStack[--m_iSP].getBytes());
			m_aStack[m_iSP++] = sv;
			m_sv = sv;
			break;
		case 4: // PushInt
			m_aStack[m_iSP++] = new Variant(readInt());
			break;
		case 5: // PushName (Lookup)
			sv = m_aStack[--m_iSP];
			byte[] baName = sv.getBytes();
			if( baName.length == 0 ) {
				fail("Ошибка разыменования");
			}
			String sRealName = Codec.toKey(baName, 0, baName.length);
			// A builtin pushes its own value. Otherwise an unknown variable pushes SV_EMPTY.
			if( !tryBuiltin(10, sRealName, null) ) {
				byte[] ab = (byte[]) screen.context.get(sRealName);
				m_aStack[m_iSP++] = (ab == null) ? SV_EMPTY : new Variant(ab);
			}
			break;
		case 6: // Pop
			m_sv = m_aStack[--m_iSP];
			break;
		case 10: // StoreName
			Variant nV = m_aStack[--m_iSP];
			Variant svV = m_aStack[--m_iSP];
			byte[] baNa = nV.getBytes();
			if( baNa.length == 0 ) {
				fail("Ошибка разыменования");
				break;
			}
			String sRealNa = Codec.toKey(baNa, 0, baNa.length);
			if( !tryBuiltin(9, sRealNa, svV) ) {
				// An empty value is stored as null.
				screen.context.put(sRealNa, svV.isEmpty() ? null : svV.getBytes());
				m_sv = svV;
			}
			break;
		case 11: // PlusLoc
			nLoc = m_abScript[m_iPC++] & 0xFF;
			Variant varPlus = m_aStack[--m_iSP];
			m_sv = m_aLocal[nLoc];
			m_sv.concat(varPlus.getBytes());
			break;
		}
	}

	/**
	 * Counted loop: the step applies op 0 with operand 1 to the counter local, and control jumps
	 * back to the ushort target while the counter is at most the limit. For takes the limit as a
	 * byte; other sub-ops pop it.
	 */
	private void makeLoop(int nCmd) {
		int nLoc = m_abScript[m_iPC++] & 0xFF;
		int nLim;
		if( nCmd == 0 ) { // For
			nLim = m_abScript[m_iPC++] & 0xFF;
		} else { // ForV
			nLim = m_aStack[--m_iSP].getInt();
		}

		int nJmp = readUShort();
		Variant sv = m_aLocal[nLoc];
		sv.intOp(0, 1);
		if( sv.getInt() <= nLim ) {
			m_iPC = nJmp;
		}
	}

	/**
	 * Returns, error messages, context clearing and pushes of system values; the three return
	 * forms differ only in the result they leave.
	 */
	private void makeControl(int nCmd) {
		byte[] ab;
		String sName;

		switch( nCmd ) {
		case 0: // Return (fin)
			m_bRun = false;
			break;
		case 1: // ReturnWin
			m_bRun = false;
			m_sv = SV_1;
			break;
		case 2: // ReturnLoose
			m_bRun = false;
			m_sv = SV_EMPTY;
			break;
		case 3: // Id
			// пока что id доступно только через debug trace
			m_iId = m_iPC;
			int i = readUShort();
			m_iPC += i;
			break;
		case 4: // ErrorS
			ab = readBytes();
			fail(Codec.toString(ab, 0, ab.length));
			break;
		case 5: // Clear
			screen.context.clear();
			m_sv = SV_EMPTY;
			break;
		case 6: // ClearS
			ab = readBytes();
			sName = Codec.toKey(ab, 0, ab.length);
			if( !tryBuiltin(11, sName, null) ) {
				screen.context.put(sName, null);
			}
			m_sv = SV_EMPTY;
			break;
		case 7: // Clear Variant
			ab = m_aStack[--m_iSP].getBytes();
			sName = Codec.toKey(ab, 0, ab.length);
			if( !tryBuiltin(11, sName, null) ) {
				screen.context.put(sName, null);
			}
			m_sv = SV_EMPTY;
			break;
		case 8: // MemFree
			m_aStack[m_iSP++] = new Variant((int) Main.getMemFree());
			break;
		case 9: // ScrHeight
			m_aStack[m_iSP++] = new Variant(app.canvas.getHeight());
			break;
		case 10:// ScrWidth
			m_aStack[m_iSP++] = new Variant(app.canvas.getWidth());
			break;
		case 11:// Bitcount: количество выставленных флагов
			i = bitcount();
			m_aStack[m_iSP++] = new Variant(i);
			break;
		case 12:// LastError
			m_aStack[m_iSP++] = m_sScriptError == null ? SV_EMPTY : new Variant(Codec.encodeString(m_sScriptError));
			break;
		case 13:// дамп переменных последней ошибки
			m_aStack[m_iSP++] = m_abVarDump == null ? SV_EMPTY : new Variant(m_abVarDump);
			break;
		}
	}

	/**
	 * Counts set bits across all flag words.
	 */
	private int bitcount() {
		int r = 0;
		int[] ab = screen.context.flags;
		for( int i = 0; i < ab.length; i++ ) {
			// Each step clears the lowest set bit: j = 0b1100 gives j ^ (j-1) = 0b0111, and j &
			// ~0b0111 = 0b1000.
			for( int j = ab[i]; j != 0; j &= ~(j ^ (j - 1)) ) {
				r++;
			}
		}
		return r;
	}

	/**
	 * Lo variants take their argument from the stack, the others from an inline byte. The result
	 * is pushed on top without clearing the stack.
	 */
	private void makeSystem(int nCmd) {
		Variant sv = SV_EMPTY;
		switch( nCmd ) {
		case 0: // Timer
			sv = timer(false, false);
			break;
		case 1: // LoTimer
			sv = timer(false, true);
			break;
		case 2: // ResetTimer
			sv = timer(true, false);
			break;
		case 3: // LoResetTimer
			sv = timer(true, true);
			break;
		case 4: // Rand
			sv = random(false);
			break;
		case 5: // LoRand
			sv = random(true);
			break;
		case 6: // GetFlag
			sv = flag(false);
			break;
		case 7: // LoGetFlag
			sv = flag(true);
			break;
		case 8: // Strlen
			sv = new Variant(m_aStack[--m_iSP].getBytes().length);
			break;
		case 9: // Chr
			byte[] ab = new byte[1];
			// Keeps only the low 8 bits of the integer.
			ab[0] = (byte) (m_aStack[--m_iSP].getInt());
			sv = new Variant(ab);
			break;
		case 10: // Asc
			ab = m_aStack[--m_iSP].getBytes();
			// По умолчанию Ord возвращает ноль, если строка пустая
			int r = (ab.length == 0) ? 0 : (ab[0] & 0xFF);
			sv = new Variant(r);
			break;
		}
		m_aStack[m_iSP++] = sv;
	}

	private int readArgument(boolean isLo) {
		return isLo ? m_aStack[--m_iSP].getInt() : m_abScript[m_iPC++] & 0xFF;
	}

	/**
	 * Timer 0 measures from this runner's start and is never reset; timers 1 to 9 use app.timers.
	 * The value returned is the elapsed time before any reset.
	 */
	private Variant timer(boolean reset, boolean isLo) {
		long ll;
		int i = readArgument(isLo);
		if( i < 0 || i > 9 ) {
			fail("Недопустимый номер таймера " + i);
		}
		ll = System.currentTimeMillis();
		Variant rc = new Variant((int) (ll - ((i == 0) ? startTime : app.timers[i - 1])));
		if( reset && i > 0 ) {
			app.timers[i - 1] = ll;
		}
		return rc;
	}

	private Variant random(boolean isLo) {
		int i = readArgument(isLo);
		// Arguments below 2 record a failure and return SV_EMPTY.
		return (i < 2) ? fail("Недопустимое значение парамета: " + i) : new Variant(1 + app.getRandom(i));
	}

	private Variant flag(boolean isLo) {
		// возвращает единицу, если флаг установлен, иначе - пусто
		int n = readArgument(isLo);
		// Flags 1 to 144 map onto 6 words of 24 bits. Flag 25 becomes index 24, which is word 1,
		// bit 0.
		if( 0 < n && n <= 144 ) {
			n--;
			int r = n / 24;
			int j = 1 << (n % 24);
			return (screen.context.flags[r] & j) != 0 ? SV_1 : SV_EMPTY;
		}
		return fail("Неверный номер флага: " + n);
	}

	// /////////////////////////////////////////////////////////////

	private void makeStringOp(int nCmd) {
		Variant sv;
		// Reads slots 0 and 1 directly and then replaces the whole stack with one result; pos
		// yields -1 when the text is not found.
		switch( nCmd ) {
		case 0: // pos
			String s1 = m_aStack[0].toString();
			String s2 = m_aStack[1].toString();
			sv = new Variant(s1.indexOf(s2));
			break;
		case 1: // substr
			byte[] ab = m_aStack[0].getBytes();
			int n = m_aStack[1].getInt();
			sv = new Variant(Codec.substr(ab, n));
			break;
		default:
			sv = SV_EMPTY;
			break;
		}
		m_iSP = 0;
		m_aStack[m_iSP++] = sv;
	}

	/**
	 * Sub-op 0 searches from the index in slot 2; any other sub-op takes a substring using the two
	 * ints in slots 1 and 2.
	 */
	private void makeStringRange(int nCmd) {
		Variant sv = SV_EMPTY;
		if( nCmd == 0 ) {
			String s1 = m_aStack[0].toString();
			String s2 = m_aStack[1].toString();
			int n = m_aStack[2].getInt();
			sv = new Variant(s1.indexOf(s2, n));
		} else {
			byte[] ab = m_aStack[0].getBytes();
			int n1 = m_aStack[1].getInt();
			int n2 = m_aStack[2].getInt();
			sv = new Variant(Codec.substr(ab, n1, n2));
		}
		m_iSP = 0;
		m_aStack[m_iSP++] = sv;
	}

	// /////////////////////////////////////////////////////////////

	private boolean tryBuiltin(int nCmd, String sName, Variant sv) {
		// nCmd 11 clears the builtin, 10 pushes its value, and other codes apply intOp. It returns
		// false for any other name so callers fall back to context variables.
		if( "MASK".equals(sName) ) {
			if( nCmd == 11 ) {
				m_iMask = 0;
			} else if( nCmd == 10 ) {
				m_aStack[m_iSP++] = new Variant(m_iMask);
			} else {
				// MASK is kept to 16 bits so it fits the upper half of stateBits.
				m_iMask = Variant.intOp(nCmd, m_iMask, sv.getInt(), true) & 0xFFFF;
			}
			m_sv = new Variant(m_iMask);
			return true;
		}
		if( "COUNTER".equals(sName) ) {
			if( nCmd == 11 ) {
				m_iCounter = 0;
			} else if( nCmd == 10 ) {
				m_aStack[m_iSP++] = new Variant(m_iCounter);
			} else {
				// COUNTER is clamped at zero before masking, so a subtraction below zero gives 0
				// rather than wrapping.
				m_iCounter = Math.max(0, Variant.intOp(nCmd, m_iCounter, sv.getInt(), false)) & 0xFFFF;
			}
			m_sv = new Variant(m_iCounter);
			return true;
		}
		// FLAG values are comma-separated flag numbers. Clearing installs six zero words, and
		// other ops combine the parsed set with the current flags.
		if( "FLAG".equals(sName) ) {
			if( nCmd == 11 ) {
				screen.context.flags = new int[6];
				m_sv = SV_EMPTY;
			} else if( nCmd == 10 ) {
				m_aStack[m_iSP++] = new Variant(flagValue());
			} else {
				flagOp(nCmd, parseFlags(sv.getBytes()));
				m_sv = new Variant(flagValue());
			}
			return true;
		}
		return false;
	}

	private byte[] flagValue() {
		return screen.context.getFlagValue().getBytes();
	}

	/**
	 * Numbers outside 1 to 144 are ignored.
	 */
	private int[] parseFlags(byte[] ab) {
		int n;
		int[] ai = new int[6];
		Vector v = Codec.split(new String(ab), ',');
		for( int j = 0; j < v.size(); j++ ) {
			// A non-numeric item throws NumberFormatException, which evalScript reports as a
			// missing number.
			n = Integer.parseInt((String) v.elementAt(j));
			if( 0 < n && n <= 144 ) {
				n--;
				int r = n / 24;
				int i = 1 << (n % 24);
				ai[r] |= i;
			}
		}
		return ai;
	}

	/**
	 * Op 9 replaces the whole array; other ops combine word by word and keep 24 bits per word.
	 */
	private void flagOp(int op, int[] ai) {
		if( op == 9 ) {
			screen.context.flags = ai;
			return;
		}
		int[] ab = screen.context.flags;
		for( int i = 0; i < ab.length; i++ ) {
			ab[i] = (Variant.intOp(op, ab[i], ai[i], true) & 0xFFFFFF);
		}
	}

	/**
	 * Stops only this runner directly; callers stop through the shared flag. Returning SV_EMPTY
	 * lets callers write return fail(...).
	 */
	private Variant fail(String s) {
		if( !m_bScriptError ) {
			scriptError(s + opTrace(), screen.context.dumpVar(screen));
		}
		m_bRun = false;
		return m_sv = SV_EMPTY;
	}

	// /////////////////////////////////////////////////////////////
	// ACTION TRACE
	// /////////////////////////////////////////////////////////////
	private String opTrace() {
		// A trace is built only when name data follows the code.
		if( m_abScript.length > m_iNameOffset ) {
			StringBuffer sb = new StringBuffer();
			opTrace(sb);
			return sb.toString();
		}
		return "";
	}

	/**
	 * Appends this runner's function name and parameters, its current operation text and each
	 * local as name=value. It then recurses into the caller, so the call chain runs innermost
	 * first.
	 */
	private void opTrace(StringBuffer sb) {
		Variant sv;
		sb.append('\n').append((char)2).append((char)0);
		if( m_iId != 0 ) {
			sb.append(stringAt(m_iId));
			for( int i = 0; m_aParam != null && i < m_aParam.length; i++ ) {
				byte[] ab = m_aParam[i].getBytes();
				sb.append("." + Codec.toString(ab,0,ab.length));
			}
		}
		sb.append(" -> ").append(currentOp(m_iPC));
		for( int i = 0; i < m_aLocal.length; i++ ) {
			sv = m_aLocal[i];
			sb.append((char)1).append(localName(i)).append('=').append(sv);
		}
		if( parent != null )
			parent.opTrace(sb);
	}

	/**
	 * Reads a ushort length and decodes the bytes that follow; the third Codec argument is an end
	 * index.
	 */
	private String stringAt(int i) {
		int l = m_abScript[i++] & 0xFF;
		l |= (m_abScript[i++] & 0xFF) << 8;
		return Codec.toString(m_abScript, i, i+l);
	}

	/**
	 * Returns the index just past a length-prefixed string.
	 */
	private int skipString(int i) {
		int l = m_abScript[i++] & 0xFF;
		l |= (m_abScript[i++] & 0xFF) << 8;
		return i + l;
	}

	/**
	 * After the local names and two more bytes, entries are a string followed by a ushort PC
	 * bound; the first entry whose bound is at least n is chosen.
	 */
	private String currentOp(int n) {
		int i = skipLocal(m_aLocal.length) + 2;
		for( int j = skipString(i); j < m_abScript.length; j = skipString(i) ) {
			int l = m_abScript[j++] & 0xFF;
			l |= (m_abScript[j++] & 0xFF) << 8;
			if( n <= l )
				break;
			i = j;
		}
		return stringAt(i);
	}

	private String localName(int n) {
		return stringAt(skipLocal(n));
	}

	/**
	 * Index of the n-th local name, found by skipping n strings from the name offset.
	 */
	private int skipLocal(int n) {
		int i = m_iNameOffset;
		for( int j = 0; j < n; j++ ) {
			i = skipString(i);
		}
		return i;
	}
}
