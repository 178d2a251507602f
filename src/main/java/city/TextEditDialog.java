package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Form per l'inserimento del testo in un form.
 */
public final class TextEditDialog implements CommandListener
{
	// Gestore
	private Main app = null;
	// Comando associato al dialogo
	private Command2 m_cc = null;
	// Scene in esecuzione
	private Scene state = null;
	// Flag passato alla ripresa del comando
	private boolean m_bUndo = false;
	// Dialogo input
	private TextBox m_tb = null;
	
	/**
	 * Costruttore.
	 * @param m Gestore.
	 * @param c Riferimento al comando associato al dialogo.
	 * @param s Stato corrente in esecuzione.
	 * @param bUndo Flag passato alla ripresa del comando.
	 */
	public TextEditDialog(Main m, Command2 c, Scene s, boolean bUndo)
	{
		app = m;
		m_cc = c;
		state = s;
		m_bUndo = bUndo;
		// Estrae parametri
		int type = m_cc.m_iType;
		int max = m_cc.m_iMaxLength;
		String var = m_cc.m_sVar;
		String value = state.context.getString(var);
		// A prefill longer than max, or non-numeric for a numeric field, is dropped, because the
		// TextBox constructor throws IllegalArgumentException on such text.
		if (value != null)
			if (value.length() > max) value = null;
			else
				if (type == TextField.NUMERIC && !Codec.isNumeric(value))
					value = null;
		// Crea dialogo input
		m_tb = new TextBox(m_cc.m_sTitle, value, max, type);
		m_tb.setCommandListener(this);
		m_tb.addCommand(Main.CMD_OK);
		m_tb.addCommand(Main.CMD_CLEAR);
		m_tb.addCommand(Main.CMD_CANCEL);
	}
	
	/**
	 * Restituisce il displayable associato alla form.
	 *
	 * @return TextBox impostato per la form.
	 */
	public Displayable getDisplayable()
	{
		return m_tb;
	}

	/**
	 * gestisce gli eventi.
	 */
	public void commandAction(Command cmd, Displayable d)
	{
		if (cmd == Main.CMD_OK)
		{
			String var = m_cc.m_sVar;
			String value = m_tb.getString();
			BookBase bs = state.context;
			// Si prepara ad inserire un (eventuale) valore
			bs.put("ERROR", null);
			bs.put(var, null);
			// Imposta il valore se presente
			if (value == null || value.length() == 0) {}
			else if (m_cc.m_iCheck == 0x89)
			{
				String maxq = bs.getString("MAXACCOUNTTO");
				if (maxq != null) try
				{					
					if (Integer.parseInt(value) > Integer.parseInt(maxq))
					{
						bs.put("ERROR", bs.get("MAXACCOUNTTOERR"));
					}
					else
						bs.putStringVar(var, value);
				}
				catch (Exception e) {}
			}
			// controlli
			else if (m_cc.m_iCheck != 0)
			{
				// Any other non-zero check requires an exact trimmed length; the error text is
				// taken from the book using the check code.
				value = value.trim();
				if (value.length() != m_cc.m_iCheckLength)
					bs.put("ERROR", app.book.getBytes(m_cc.m_iCheck));
				else
					bs.putStringVar(var, value);
			}
			else
			{
				value = value.trim();
				if ("MESSAGE".equals(var)) app.settings.storeMessage(value);
				bs.putStringVar(var, value);
			}
			// Si comporta come un comando contestuale (esegue subcmd)
			String subCommand = m_cc.m_sSelectCommand;
			// A sub-command takes over from endDialog, so the dialog is closed only when none is
			// set.
			if (subCommand != null)
			{
				// subcmd
				app.elabCommand(subCommand, state, m_bUndo);
			}
			else
			{
				// Ripristina riferimento stato valido
				endDialog();
			}
		}
		else if (cmd == Main.CMD_CLEAR)
		{
			m_tb.setString("");
		}
		else if (cmd == Main.CMD_CANCEL)
		{
			endDialog();
		}
	}
	
	/**
	 * Chiude il dialogo tornando allo stato corrente.
	 */
	private void endDialog()
	{
		app.updateCommand(state, m_bUndo, false);
	}

}
