package city;

/**
 * Calcolo condizionale.
 */

public final class Condition
{
	// Condizione.
	private boolean m_bTrue = false;
	// Condizione inversa.
	private boolean m_bElse = false;

	/**
	 * Costruttore.
	 * @param b Se vera.
	 */
	public Condition(boolean b)
	{
		m_bTrue = b;
		m_bElse = !b;
	}

	/**
	 * Elseif.
	 * @param b Se vera.
	 */
	public void setElseIf(boolean b)
	{
		if (m_bElse)
		{
			m_bTrue = b;
			m_bElse &= !b;
		}
		else
			m_bTrue = false;
	}

	/**
	 * Else.
	 */
	public void setElse()
	{
		m_bTrue = m_bElse;
	}

	/**
	 * Restituisce il valore del test.
	 * @return Vero o falso.
	 */
	public boolean isTrue()
	{
		return m_bTrue;
	}

}
