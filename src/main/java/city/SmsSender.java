package city;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Invia SMS.
 */
public class SmsSender extends Thread
{
	// messaggi
	private static final String S_PREFIX = "JAVA-";
	private static final String S_SMSOK = "SMS отправлено";
	private static final String S_SMSERR = "SMS ошибка";
	
	private Main app = null;
	private String m_sMessage = null;		// sms
	private String m_sAddress = null;		// destination
	private String m_sCode = null;			// codice

	/**
	 * Costruttore.
	 *
	 * @param m gestore
	 * @param s messaggio
	 * @param a destinatario
	 * @param code codice
	 */
	public SmsSender(Main m, String s, String a, String code)
	{
		app = m;
		m_sMessage = s;
		m_sAddress = a;
		m_sCode = code;
	}

	/**
	 * Operazioni di thread.
	 */
	public void run()
	{
		sendSms();
	}

	/**
	 * Invio messaggio.
	 */
	private void sendSms()
	{
		String a = new StringBuffer()
					.append("sms://")
					.append(m_sAddress)
					.toString();

		// Opens the connection
		MessageConnection c = null;
		try
		{
			c = (MessageConnection)Connector.open(a);

			// Invia testo
			sendTextSms(c, a);
			c.close();
			c = null;
		}
		catch (Throwable tt)
		{
			// Any failure, including opening the connection, is reported as a single error notice.
			app.canvas.notifyError(S_SMSERR);
			app.canvas.repaint();
		}
		// Cleans up
		try
		{
			// Reached with c still set only when the send failed, since the success path already
			// closed and nulled it.
			if (c != null) c.close();
		}
		catch (Exception cc) {}
	}

	/**
	 * Invia il messaggio di testo.
	 */
	private void sendTextSms(MessageConnection c, String a)
		throws Exception
	{
		TextMessage m = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE, a);
		if (m_sCode != null)
		{
			// A code starting with "0" has that zero replaced by the prefix; e.g. "012" sends
			// "JAVA-12" followed by the message.
			if (m_sCode.startsWith("0"))
				m.setPayloadText(S_PREFIX + m_sCode.substring(1) + m_sMessage);
			else
				m.setPayloadText(m_sCode + m_sMessage);
		}
		else
			m.setPayloadText(m_sMessage);
		c.send(m);

		// informa
		app.canvas.notifyOK(S_SMSOK);
		app.canvas.repaint();
	}

}
