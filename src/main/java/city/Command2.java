/*
 * Turns one space-separated command string into a verb and parameter list as soon as it is
 * constructed, then acts on the verb. Some verbs write values into the shared CityBook request,
 * usually after erasing it against the scene's BookBase. SET and SELECT verbs only fill public
 * fields that describe a text-input or selection prompt. Prefixed verbs such as "SET:" and
 * "SELECT:" are rewritten to their bare form once parsed. Callers then read the fields, getList or
 * target; nothing here needs to be called again.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

public class Command2 {
	/**
	 * Type names accepted after "SET:"; elabSet maps each one to the matching TextField
	 * constraint.
	 */
	public static final String S_ANY = "ANY";
	public static final String S_EMAILADDR = "EMAILADDR";
	public static final String S_NUMERIC = "NUMERIC";
	public static final String S_PHONENUMBER = "PHONENUMBER";
	public static final String S_URL = "URL";
	public static final String S_DECIMAL = "DECIMAL";

	public Main app = null;

	public String m_sCommand = null;
	public Scene session = null;
	public BookBase store = null;
	public CityBook request = null;

	public String m_sVerb = null;
	public Vector m_vParam = null;

	public String m_sTag = null;

	public String m_sVar = null;
	public String m_sTitle = null;
	public String m_sList = null;
	public int m_iParam = 0;
	public String m_sSelectCommand = null;
	public int m_iType = 0;
	public int m_iMaxLength = 0;
	public int m_iCheckLength = 0;
	public int m_iCheck = 0;

	public String m_sRemoveCommand = null;

	public int m_iSelect = 0;
	public boolean m_bAdd = false;
	public boolean m_bPop = false;
	public String target = null;

	/**
	 * parseCommand runs here, so store and request must be assigned first; it reads
	 * session.context and app.book straight away.
	 */
	public Command2(Main app, String sCommand, Scene session) {
		this.app = app;
		m_sCommand = sCommand;
		this.session = session;
		store = session.context;
		request = app.book;
		parseCommand();
	}

	/**
	 * m_sList is unescaped, then split on ';', so "a;b;c" yields three entries; with no list this
	 * returns an empty array rather than null.
	 */
	public String[] getList() {
		if (m_sList == null)
			return new String[0];
		Vector vLista = Codec.split(Codec.unescapeString(m_sList), ';');
		int size = vLista.size();
		String[] lista = new String[size];
		vLista.copyInto(lista);
		return lista;
	}

	private void parseCommand() {
		// Parse primary tokens
		int space = m_sCommand.indexOf(' ');
		if (space == -1) {
			m_sVerb = m_sCommand;
			m_vParam = new Vector();
		} else {
			m_sVerb = m_sCommand.substring(0, space);
			m_vParam = Codec.split(m_sCommand.substring(space), ' ');
		}

		// Parse secondary tokens

		int anIntegerValue;
		int size = m_vParam.size();
		String s;

		// "_" in either position leaves that request variable unchanged; only the message is
		// unescaped.
		if ("SMS".equals(m_sVerb)) {
			if (size > 0) {
				s = (String) m_vParam.elementAt(0);
				String m = (String) m_vParam.elementAt(1);
				if (!"_".equals(s))
					request.putStringVar("SMS", s);

				if (!"_".equals(m))
					request.putStringVar("MESSAGE", Codec.unescapeString(m));
			}
		} else if ("VSET".equals(m_sVerb)) {
			// An unparsable index becomes -1, so no script runs, but notifyScriptError is called
			// in either case.
			anIntegerValue = Codec.parseInt((String) m_vParam.elementAt(0), -1);
			if (anIntegerValue != -1) {
				byte[] script = session.context.getScript(anIntegerValue);
				ScriptRunner.evalScript(app, session, script);
			}
			app.notifyScriptError();
		} else if ("SET".equals(m_sVerb))
			elabSet(false);
		else if (m_sVerb.startsWith("SET:")) {
			// elabSet and elabSelect read the suffix from m_sVerb, so the verb is normalized only
			// after they return.
			elabSet(true);
			m_sVerb = "SET";
		} else if ("SELECT".equals(m_sVerb))
			elabSelect(false);
		else if (m_sVerb.startsWith("SELECT:")) {
			elabSelect(true);
			m_sVerb = "SELECT";
		} else if (m_sVerb.startsWith("S:")) {
			// "S:abc" gives tag "abc" and verb "S".
			m_sTag = m_sVerb.substring(2);
			m_sVerb = "S";
		} else if ("GALLERY".equals(m_sVerb)) {
			String sAid = (String) m_vParam.elementAt(0);
			// Without a second parameter the title falls back to the raw id.
			String sTitle = (size > 1) ? Codec.unescapeString((String) m_vParam
					.elementAt(1)) : sAid;
			// The request is erased against the store before new values are written, so values
			// from an earlier command do not mix in.
			request.erase(store);
			request.putStringVar("AID", sAid);
			request.putStringVar("NAME", sTitle);
			request.put("ATTACH", null);
		} else if ("PGALLERY".equals(m_sVerb)) {
			String sGalleryURL = (String) m_vParam.elementAt(0);
			String sURL = new StringBuffer().append("http://")
					.append(app.book.getHost()).append('/').append(sGalleryURL)
					.toString();
			request.erase(store);
			request.putStringVar("URL", sURL);
			request.putStringVar("MESSAGE", sURL);
		} else if ("HTTP".equals(m_sVerb)) {
			String sURL = Codec.unescapeString((String) m_vParam.elementAt(0));
			request.erase(store);
			request.putStringVar("URL", sURL);
			request.putStringVar("MESSAGE", sURL);
		} else if ("STORE".equals(m_sVerb)) {
			request.erase(store);
			if (size > 0) {
				String sURL = Codec
						.unescapeString((String) m_vParam.elementAt(0));
				request.putStringVar("STORE", sURL);
			} else
				request.put("STORE", store.get("STORE"));
		} else if ("Z".equals(m_sVerb)) {
			request.erase(store);
			// Three fixed values are followed by one or more alternatives, and ZM takes one of
			// them. For example, size 6 asks getRandom(3) and adds its result to index 3.
			if (size > 3) {
				int wt = app.getRandom(size - 3);
				request.putStringVar("AID", Codec
						.unescapeString((String) m_vParam.elementAt(0)));
				request.putStringVar("ZK", Codec
						.unescapeString((String) m_vParam.elementAt(1)));
				request.putStringVar("VZ", Codec
						.unescapeString((String) m_vParam.elementAt(2)));
				request.putStringVar("ZM", Codec
						.unescapeString((String) m_vParam.elementAt(3 + wt)));
			}
		} else if ("AURL".equals(m_sVerb)) {
			request.erase(store);
			if (size > 0)
				request.putStringVar("URL", Codec
						.unescapeString((String) m_vParam.elementAt(0)));
			else
				request.put("URL", store.get("URL"));
		} else if ("PLAY".equals(m_sVerb) || "VIDEO".equals(m_sVerb)) {
			if (size > 0)
				this.target = Codec.unescapeString((String) m_vParam
						.elementAt(0));
		} else if ("FUID".equals(m_sVerb)) {
			request.erase(store);
			request.putStringVar("UID", Codec.unescapeString((String) m_vParam
					.elementAt(0)));
		} else if ("FFORUM".equals(m_sVerb)) {
			request.erase(store);
			request.putStringVar("FORUM", Codec
					.unescapeString((String) m_vParam.elementAt(0)));
		} else if ("RFORUM".equals(m_sVerb)) {
			request.erase(store);
			request.putStringVar("FORUM", Codec
					.unescapeString((String) m_vParam.elementAt(0)));
			request.putStringVar("MID", Codec
					.unescapeString((String) m_vParam.elementAt(1)));
		} else if ("FCHAT".equals(m_sVerb)) {
			request.erase(store);
			request.putStringVar("CHAT", Codec.unescapeString((String) m_vParam
					.elementAt(0)));
		} else if ("FPOST".equals(m_sVerb)) {
			request.erase(store);
			request.putStringVar("EMAIL", Codec
					.unescapeString((String) m_vParam.elementAt(0)));
			request.putStringVar("SUBJECT", Codec
					.unescapeString((String) m_vParam.elementAt(1)));
		} else if ("SHOWKPSTYLE".equals(m_sVerb) || "SETKPSTYLE".equals(m_sVerb)) {
			// The parameter is parsed with the one-argument Codec.parseInt.
			m_iParam = Codec.parseInt((String) m_vParam.elementAt(0));
		}
	}

	/**
	 * The parameters are the variable name, an escaped title and an optional select command. Known
	 * names fix the type and lengths whether or not the prefix is present. Only some of them set
	 * m_iCheckLength and m_iCheck; for the rest these keep 0.
	 */
	private void elabSet(boolean upgrade) {
		m_sTitle = Codec.unescapeString((String) m_vParam.elementAt(1));
		if (m_vParam.size() > 2)
			m_sSelectCommand = (String) m_vParam.elementAt(2);
		m_sVar = (String) m_vParam.elementAt(0);
		if ("UID".equals(m_sVar) || "CHAT".equals(m_sVar)
				|| "FORUM".equals(m_sVar) || "SITE".equals(m_sVar)) {
			m_iType = TextField.NUMERIC;
			m_iMaxLength = 10;
			m_iCheckLength = 8;
			m_iCheck = 0x87;
		} else if ("PASSWORD".equals(m_sVar)) {
			m_iType = TextField.NUMERIC;
			m_iMaxLength = 8;
			m_iCheckLength = 6;
			m_iCheck = 0x88;
		} else if ("ACCOUNTTO".equals(m_sVar)) {
			m_iType = TextField.NUMERIC;
			m_iMaxLength = 3;
			m_iCheck = 0x89;
		} else if ("RADIUS".equals(m_sVar)) {
			m_iType = TextField.NUMERIC;
			m_iMaxLength = 3;
		} else if ("EMAIL".equals(m_sVar)) {
			m_iType = TextField.EMAILADDR;
			m_iMaxLength = 100;
		} else if ("SMS".equals(m_sVar)) {
			m_iType = TextField.PHONENUMBER;
			m_iMaxLength = 20;
		} else if (!upgrade) {
			m_iType = TextField.ANY;
			m_iMaxLength = 1500;
		} else {
			// SET:<TYPE>[:<MAXLENGTH>]
			Vector v = Codec.split(m_sVerb, ':');
			String sType = (String) v.elementAt(1);
			if (v.size() > 2)
				m_iMaxLength = Codec.parseInt((String) v.elementAt(2));
			if (S_EMAILADDR.equals(sType)) {
				m_iType = TextField.EMAILADDR;
				if (m_iMaxLength == 0)
					m_iMaxLength = 100;
			} else if (S_NUMERIC.equals(sType)) {
				m_iType = TextField.NUMERIC;
				if (m_iMaxLength == 0)
					m_iMaxLength = 20;
			} else if (S_PHONENUMBER.equals(sType)) {
				m_iType = TextField.PHONENUMBER;
				if (m_iMaxLength == 0)
					m_iMaxLength = 20;
			} else if (S_URL.equals(sType)) {
				m_iType = TextField.URL;
				if (m_iMaxLength == 0)
					m_iMaxLength = 100;
			} else if (S_DECIMAL.equals(sType)) {
				m_iType = TextField.DECIMAL;
				if (m_iMaxLength == 0)
					m_iMaxLength = 20;
			} else {
				m_iType = TextField.ANY;
				if (m_iMaxLength == 0)
					m_iMaxLength = 1500;
			}
		}
	}

	/**
	 * Plain SELECT takes variable, title, then optional select and remove commands. The prefixed
	 * form takes the variable second and the title third, and reads neither command.
	 */
	private void elabSelect(boolean upgrade) {
		m_sTitle = Codec
				.unescapeString((String) m_vParam.elementAt(upgrade ? 2 : 1));
		int size = m_vParam.size();
		if (!upgrade && size > 2) {
			m_sSelectCommand = (String) m_vParam.elementAt(2);
			if (size > 3)
				m_sRemoveCommand = (String) m_vParam.elementAt(3);
		}
		m_sVar = (String) m_vParam.elementAt(upgrade ? 1 : 0);
		// First the variable is tried with add set to true, then element 0 with add set to false.
		// Because setSelect matches every name when upgrade is false, code 16, which marks element
		// 0 as a ';' list for getList, is only reached in the prefixed form.
		if (setSelect(m_sVar, upgrade, true))
			return;
		String sVar = (String) m_vParam.elementAt(0);
		if (!setSelect(sVar, upgrade, false)) {
			m_iSelect = 16;
			m_sList = sVar;
		}
		// m_sVerb still holds the full prefixed verb here, so a trailing ":M" turns on adding.
		if (!m_bAdd)
			m_bAdd = m_sVerb.endsWith(":M");
	}

	/**
	 * Maps a variable name to a selection code and returns false only when upgrade is true and the
	 * name is unknown. STORE and REASON match only when add is true. ATTACH and the MESSAGE or
	 * catch-all case copy add into m_bAdd.
	 */
	private boolean setSelect(String variable, boolean upgrade, boolean add) {
		if (add && "STORE".equals(variable)) {
			m_iSelect = 0;
		} else if ("UID".equals(variable))
			m_iSelect = 1;
		else if ("EMAIL".equals(variable))
			m_iSelect = 2;
		else if ("SUBJECT".equals(variable))
			m_iSelect = 3;
		else if ("ATTACH".equals(variable)) {
			m_iSelect = 5;
			m_bAdd = add;
		} else if ("CHAT".equals(variable))
			m_iSelect = 7;
		else if ("FORUM".equals(variable))
			m_iSelect = 8;
		else if ("SITE".equals(variable))
			m_iSelect = 12;
		else if ("SS".equals(variable))
			m_iSelect = 9;
		else if (add && "REASON".equals(variable))
			m_iSelect = 11;
		else if (!upgrade || "MESSAGE".equals(variable)) {
			// Without the prefix every unmatched name lands here with code 4.
			m_iSelect = 4;
			m_bAdd = add;
		} else {
			return false;
		}
		return true;
	}
}
