package city;

/**
 * Gestisce la lista degli stati precedenti e successivi (undo/redo).
 */
public class UndoHistory
{
	private static final int I_MAX_UNDO = 13;
	private static final int I_COUNT_FF = 3;

	public Main app = null;
	public Scene m_undo = new Scene(); // undo
	public Scene m_redo = new Scene(); // redo

	/**
	 * Costruttore.
	 */
	public UndoHistory(Main app)
	{
		this.app = app;
	}

	/**
	 * prova precedente risorsa valida.
	 */
	public Scene takeValidUndo()
	{
		// Lists are circular with a sentinel: m_pNextUndo runs from the newest scene toward older
		// ones, and m_pAltUndo runs back. This discards every scene up to and including the
		// nearest start page.
		Scene w = m_undo.m_pNextUndo;
		while (w != m_undo)
		{
			Scene prev = w.m_pNextUndo;
			remove(w);
			if (w.context.isStartPage(w.index))
			{
				m_redo = new Scene();
				return w;
			}
			// prev is read before remove, because remove self-links w.
			w = prev; // ha rimosso w
		}
		return null;
	}

	public void popUndo()
	{
		Scene s = m_undo.m_pNextUndo;
		if (s != m_undo) remove(s);
	}

	public void purgeInbox(BookBase in)
	{
		Scene w = m_undo.m_pNextUndo;
		while (w != m_undo)
		{
			Scene prev = w.m_pNextUndo;
			// Drops every scene whose context has a non-zero id.
			if (w.context.m_iId != 0) remove(w);
			w = prev;
		}
	}

	public void purgeBook(int id)
	{
		if (id == 0) return;
		Scene w = m_undo.m_pNextUndo;
		while (w != m_undo)
		{
			Scene prev = w.m_pNextUndo;
			if (w.context.getVersion() == id) remove(w);
			w = prev;
		}
	}

	public void forgetFormat(boolean invalid)
	{
		Scene s = app.canvas.page;
		Scene w = m_undo.m_pNextUndo;
		while (w != m_undo)
		{
			if (w != s)
			{
				w.lines = null;
				if (invalid) w.m_iScrollY = 0;
			}
			w = w.m_pNextUndo;
		}
		w = m_redo.m_pNextUndo;
		while (w != m_redo)
		{
			if (w != s)
			{
				w.lines = null;
				if (invalid) w.m_iScrollY = 0;
			}
			w = w.m_pNextUndo;
		}
	}

	public void forgetStyle()
	{
		Scene w = m_undo.m_pNextUndo;
		while (w != m_undo)
		{
			w.context.clearStyle();
			w = w.m_pNextUndo;
		}
		w = m_redo.m_pNextUndo;
		while (w != m_redo)
		{
			w.context.clearStyle();
			w = w.m_pNextUndo;
		}
	}

	/**
	 * Inserisce nella history del undo una nuova versione del stato.
	 *
	 * @param s nuovo stato da inserire.
	 */
	public void setUndo(Scene s)
	{
		insert(s, m_undo.m_pNextUndo);
		// Resetta lista redo
		m_redo = new Scene();
		// Gestisce dimensioni
		int i = 0;
		Scene r = m_undo.m_pNextUndo;
		while (r != m_undo)
		{
			i++;
			r = r.m_pNextUndo;
		}
		// The list is capped at 13; e.g. 15 scenes purges 2, starting from the oldest. Start pages
		// are never purged, so the list can stay longer.
		purgeUndo(i - I_MAX_UNDO);
		purgeFormat();
		// libera temporanei
		Main.gc();
	}

	/**
	 * Cancella gli elementi oltre le dimensioni della history.
	 *
	 * @param k Numero di elementi da eliminare.
	 */
	private void purgeUndo(int k)
	{
		if (k > 0)
		{
			Scene w = m_undo.m_pAltUndo;
			while (w != m_undo)
			{
				Scene prev = w.m_pAltUndo;
				if (!w.context.isStartPage(w.index))
				{
					remove(w);
					if (--k == 0) break;
				}
				w = prev; // ha rimosso w
			}
		}
	}

	private void purgeFormat()
	{
		Scene s = m_undo.m_pNextUndo;
		int i = 0;
		while (s != m_undo)
		{
			// Only the three nearest scenes in each list keep their formatted lines.
			if (++i > I_COUNT_FF) s.lines = null;
			s = s.m_pNextUndo;
		}
		s = m_redo.m_pNextUndo;
		i = 0;
		while (s != m_redo)
		{
			if (++i > I_COUNT_FF) s.lines = null;
			s = s.m_pNextUndo;
		}
	}
	
	/**
	 * Restituisce lo stato precedente nella history del undo.
	 * Trasferisce lo stato corrente all'inizio del redo.
	 *
	 * @param s Stato corrente in esecuzione.
	 *
	 * @return Stato restituito.
	 */
	public Scene getUndo(Scene s)
	{
		Scene w = m_undo.m_pNextUndo;
		if (w == m_undo) return null;
		w = remove(w);
		// Trasferisce alla lista redo lo stato corrente
		if (s != null) insert(s, m_redo.m_pNextUndo);
		purgeFormat();
		return w;
	}

	public boolean hasRedo()
	{
		return (m_redo != m_redo.m_pNextUndo);
	}

	/**
	 * Restituisce lo stato successivo nella history del undo.
	 * Trasferisce lo stato corrente all'inizio del undo.
	 *
	 * @param s Stato corrente in esecuzione.
	 *
	 * @return Stato ricevuto (da usare come corrente).
	 */
	public Scene getRedo(Scene s)
	{
		Scene w = m_redo.m_pNextUndo;
		if (w == m_redo) return null;
		if (s != null)
			insert(s, m_undo.m_pNextUndo);
		purgeFormat();
		return remove(w);
	}

	/**
	 * Inserisce uno stato prima dell'elemento indicato.
	 *
	 * @param n nuovo stato da inserire.
	 * @param first elemento davanti a cui inserire.
	 */
	private void insert(Scene n, Scene first)
	{
		// solo se non gia' in una lista
		if (n.m_pNextUndo != n.m_pAltUndo || n.equals(first)) return;

		// Only a detached, self-linked scene is linked in; a scene already in a list, or the
		// target itself, is ignored.
		n.m_pNextUndo = first;
		n.m_pAltUndo = first.m_pAltUndo;
		first.m_pAltUndo.m_pNextUndo = n;
		first.m_pAltUndo = n;
	}

	/**
	 * Rimuove uno stato dalla relativa sequenza.
	 *
	 * @param n Stato da rimuovere.
	 *
	 * @return Stato rimosso.
	 */
	private Scene remove(Scene n)
	{
		n.m_pAltUndo.m_pNextUndo = n.m_pNextUndo;
		n.m_pNextUndo.m_pAltUndo = n.m_pAltUndo;
		// Self-linking marks the scene as detached so insert will accept it again.
		n.m_pAltUndo = n;
		n.m_pNextUndo = n;
		return n;
	}

}
