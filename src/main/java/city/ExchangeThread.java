/*
 * Runs one HTTP exchange with the server on its own thread: it opens the connection, sets
 * identifying request headers, posts the command as a length-prefixed string, and parses the
 * response into queued messages, one response and one header. exitExchange then hands these
 * results to the app: messages go into the queue, and a response that initializes is displayed;
 * otherwise the header is applied and the app leaves the exchange. abort, called from another
 * thread, and the end of run both take the object's lock and call exitExchange only while m_bStop
 * is false. The loops that read data poll m_bStop and stop early once it is set. Progress text
 * comes from m_iLength and m_iReceive.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ExchangeThread extends Thread
{
	private	static final int I_READ_QUANT = 1000;	// bytes between progress updates
	/**
	 * This is static and stays true until the first exchange that ends with a successful read, and
	 * while it is true the extra info0 header is sent.
	 */
	protected	static boolean m_b1st			= true;

	protected	Main		app					= null;
	public		String		m_sCommand			= null;
	public		Scene		m_fcFrom			= null;
	public		boolean		m_bUndo				= false;
	public		boolean		m_bCapture			= false;
	public		String		m_sRs				= null;
	/**
	 * Holds the last type-1 record; each earlier one is moved into the message list.
	 */
	protected	StoredQuest	m_cmResponce		= null;
	protected	StoredQuest	m_cmHeader			= null;
	public		int			m_iLength			= 0;
	public		int			m_iReceive			= 0;
	public		int			m_iRest				= 0;
	public		int			m_iMessageCount		= 0;
	public		boolean		m_bStop				= false;
	public		boolean		m_bSend				= false;
	public		boolean		m_bFmt				= false;
	public		String		m_sErr				= null;
	/**
	 * Holds the number of the step reached. It is appended to the error text stored in EE, which
	 * shows where a failure happened.
	 */
	public		int			m_iOp				= 0;
	public		Vector		m_vMessages		= new Vector();
	private		HttpConnection	m_con			= null;
	private		long startTime					= 0;
	
	public ExchangeThread(Main app, String sCommand, Scene fcFrom, boolean bUndo, boolean bCapture)
	{
		this.app = app;
		m_sCommand = sCommand;
		m_fcFrom = fcFrom;
		m_bUndo = bUndo;
		m_bCapture = bCapture;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * exitExchange runs before m_bStop is set, so its status call still shows the normal
	 * processing message. Calls made after that show the interrupted error, and the worker's loops
	 * return early.
	 */
	public synchronized void abort()
	{
		if (!m_bStop)
		{
			exitExchange();
			m_bStop = true;
		}
	}

	/**
	 * Messages whose init fails are dropped, not queued.
	 */
	private void exitExchange()
	{
		reformat("Обработка...");
		for (int i = 0; i < m_vMessages.size(); i++)
		{
			StoredQuest cm = (StoredQuest)m_vMessages.elementAt(i);
			if (cm.init(null))
				app.queue.put(cm);
		}
		app.undoStack.forgetFormat(false);
		
		Main.gc();

		if (m_cmResponce != null)
		{
			BookBase book = m_fcFrom == null ? null : m_fcFrom.context;
			// A response that initializes is displayed, and stored under m_sRs if set, and the
			// method ends here.
			if (m_cmResponce.init(book))		// normaly initialized
			{
				if (m_sRs != null)
					app.settings.writeQuest(m_cmResponce, m_sRs);
				app.setResponceDisplay(m_cmResponce, m_bUndo);
				return;
			}
		}

		// else abnormally or no responce

		if (m_cmHeader != null)
		{
			if (m_cmHeader.init(null))
				m_cmHeader.setProperty(m_fcFrom);
		}

		if (m_fcFrom.context.get("MIDLETSTAR") != null)
			m_fcFrom = app.queue.takeNext(false);

		app.exitExchange(m_fcFrom, m_bUndo, false);
	}
	
	public void run()
	{
		// EE is cleared first so that an error from an earlier exchange is not shown.
		m_fcFrom.context.put("EE", null);

		boolean b = exchange();

		synchronized(this)
		{
			if (!m_bStop)
				exitExchange();
		}
			
		reformat(null);

		if (b)
		{
			m_b1st = false;
			// vibrate after a long exchange if the option is set
			if (startTime != 0)
			{
				// The time is in milliseconds, so 15000 is 15 seconds; the vibration also needs
				// bit 0x400000 of the first option.
				int dt = (int)(System.currentTimeMillis() - startTime);
				if ((dt > 15000) && ((app.settings.m_aiOption[0] & 0x400000) != 0))
					app.display.vibrate(800);
			}
		}
	}

	protected boolean exchange()
	{
		HttpConnection conn = null;
		InputStream ins = null;
		OutputStream outs = null;
		
		boolean ok = false;
		
		try
		{
			if (m_bStop)
				return false;

			reformat("Обмен(1-прервать)");
			m_iOp = 1;
			conn = (HttpConnection)Connector.open("http://" + app.book.getHost() + "/city" + app.book.getUrl());
			
			m_iOp = 2;
			byte[] pData = buildRequestBody();
			// POST is set only for a non-empty body; otherwise the connection keeps its default
			// method.
			boolean b = pData != null && pData.length > 0;
			if (b)
			{
				m_iOp = 3;
				conn.setRequestMethod(HttpConnection.POST);
			}
			
			m_iOp = 4;
			m_con = conn;
			writeProperties();
						
			if (b)
			{
				m_iOp = 11;
				outs = conn.openOutputStream();
				// Bodies under 2000 bytes go out in one write. Larger ones go byte by byte with
				// progress, and m_iReceive counts the sent bytes until it is reset to 0 before
				// reading.
				if (pData.length < 2000)
					outs.write(pData);
				else
				{
					m_bSend = true;
					m_iLength = pData.length;
					app.canvas.notifyMessage("...передача");
					app.canvas.repaint();
					writeBytes(outs, pData);
				}
			}
			
			m_iOp = 12;
			ins = conn.openInputStream();
			
			m_iOp = 13;
			m_iLength = (int)conn.getLength();
			m_iReceive = 0;
			m_bSend = false;
			// A missing or zero length (for example getLength returning -1) skips parsing, so ok
			// stays false.
			if (m_iLength > 0)
			{
				m_iOp = 14;
				reformat("...прием");
				m_iOp = 15;
				ok = readResponce(ins);
			}

			m_iOp = 16;
			closeAll(conn, ins, outs);
			
		}
		catch (Exception e)
		{
			// On any failure the streams are closed and the error text, with the step number, is
			// stored in EE.
			closeAll(conn, ins, outs);
			m_fcFrom.context.putStringVar("EE", e.toString() + " (" + m_iOp + ")");
		}
		m_con = null;
		
		return ok;
	}

	protected void writeProperties() throws Exception
	{
		String sAppInfo = app.getInfo();
		if (sAppInfo != null)
		{
			m_iOp = 5;
			writeProperty("x-city-application-info", sAppInfo);
		}
		
		m_iOp = 6;
		String sReg = app.settings.getRegisterInfo();
		// A null register info is replaced by a fixed placeholder, so this header is always sent.
		if (sReg == null)
			sReg = "00000000000000";
		if (sReg != null)
		{
			m_iOp = 7;
			writeProperty("x-city-register-info", sReg);
		}
		
		// send 'deliver'
		
		m_iOp = 8;
		String sDeliver = app.settings.getDeliver();
		if (sDeliver != null)
		{
			m_iOp = 9;
			writeProperty("x-city-deliver", sDeliver);
		}
		
		m_iOp = 10;
		if (m_b1st)
		{
			String sInfo0 = app.getInfo0();
			if (sInfo0 != null)
				writeProperty("x-city-application-info0", sInfo0);
		}
		
	}
	
	protected void writeProperty(String sName, String sValue) throws Exception
	{
		m_con.setRequestProperty(sName, sValue);
	}

	protected byte[] buildRequestBody()
	{
		if (m_sCommand == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is a short length followed by the command string.
		Codec.writeShortBytes(m_sCommand.length(), out);
		Codec.writeString(m_sCommand, out);
		return out.toByteArray();
	}
	
	/**
	 * Each record is a type byte, a 32-bit size and that many payload bytes; m_iRest counts down
	 * from the content length. For example, with length 105, the 5-byte record header leaves 100,
	 * so a size of 100 is accepted and a size of 101 makes the method return false.
	 */
	protected boolean readResponce(InputStream ins) throws Exception
	{
		m_iRest = m_iLength;
		while (m_iRest > 0)
		{
			if (m_bStop)
				return false;
			
			int iType = Codec.readByte(ins);
			int iSize = Codec.readInt32(ins);
			m_iRest -= 5;
			m_iReceive += 5;

			if (iSize < 0 || iSize > m_iRest)
				return false;
			
			// 0: queued message, 1: responce, 3: header; others are skipped
			if (iType == 0)
			{
				StoredQuest cm = readMessage(ins, iSize, false);
				if (cm == null)
					return false;
				addMessage(cm);
			}
			else if (iType == 1)
			{
				StoredQuest cm = readMessage(ins, iSize, false);
				if (cm == null)
					return false;
				
				if (m_cmResponce != null)
					addMessage(m_cmResponce);
				
				m_cmResponce = cm;
			}
			else if (iType == 3)
			{
				StoredQuest cm = readMessage(ins, iSize, true);
				if (cm == null)
					return false;
				
				m_cmHeader = cm;
			}
			else
				readFully(ins, new byte[iSize]); // counts what it reads
			
			m_iRest -= iSize;
			
			reformat();
		}
		
		return true;
	}
	
	/**
	 * A message is laid out as a 32-bit id, a body with a short size (0 means a 32-bit size
	 * follows), a 32-bit message size and its data, a short object count, and one 32-bit size plus
	 * data per object. A header may stop after the body.
	 */
	private StoredQuest readMessage(InputStream ins, int iSize, boolean bBodyOnly) throws Exception
	{
		int id = Codec.readInt32(ins);
		int size = Codec.readShort(ins);
		iSize -= 6;
		m_iReceive += 6;
		if (size == 0)
		{
			size = Codec.readInt32(ins);
			iSize -= 4;
			m_iReceive += 4;
		}
		if (size < 0 || size > iSize)
			throw new Exception("LHEADER");
		
		byte[] bodyData = new byte[size];
		readFully(ins, bodyData);
		iSize -= size;
		if (bBodyOnly && iSize == 0)
			return new StoredQuest(app, id, bodyData, null, null);
		if (iSize <= 0)
			throw new Exception("NOBODY");
		
		size = Codec.readInt32(ins);
		iSize -= 4;
		m_iReceive += 4;
		// The size must be strictly less than what is left, because the 2-byte object count still
		// follows.
		if (size < 0 || size >= iSize)
			throw new Exception("LMES");
		
		// The message data is read in chunks of up to 8192 bytes. For example, 20000 bytes give
		// (20000 + 8191) >> 13 = 3 chunks of 8192, 8192 and 3616.
		byte[][] mesData = new byte[(size + 8191) >> 13][];
		int jMes = 0;
		while (size > 0)
		{
			if (m_bStop)
				return null;
			
			int quant = Math.min(8192, size);
			byte[] mesBuf = new byte[quant];
			readFully(ins, mesBuf);
			mesData[jMes++] = mesBuf;
			size -= quant;
			iSize -= quant;
		}
		
		size = Codec.readShort(ins);
		iSize -= 2;
		m_iReceive += 2;
		// Each object needs at least its 4-byte size, so the count cannot exceed a quarter of the
		// bytes left.
		if (size < 0 || size > iSize / 4)
			throw new Exception("LCONTENT");
		byte[][] objectData = new byte[size][];
		for (int i = 0; i < size; i++)
		{
			int objectSize = Codec.readInt32(ins);
			iSize -= 4;
			m_iReceive += 4;
			if (objectSize < 0 || objectSize > iSize)
				throw new Exception("LCONTENT");
			
			byte[] objectBuffer = new byte[objectSize];
			readFully(ins, objectBuffer);
			objectData[i] = objectBuffer;
			iSize -= objectSize;

			reformat();
		}
		
		return new StoredQuest(app, id, bodyData, mesData, objectData);
	}

	protected void writeBytes(OutputStream outs, byte[] buf) throws Exception
	{
		int	k = 0;
		int i = I_READ_QUANT;
		while (k < buf.length)
		{
			outs.write(buf[k++]);
			m_iReceive++;
			if (--i <= 0)
			{
				i = I_READ_QUANT;
				reformat();
			}
		}
		reformat();
	}
	
	/**
	 * Reads one byte at a time, updating progress every 1000 bytes and once at the end; the stream
	 * ending early throws.
	 */
	private void readFully(InputStream ins, byte[] buf) throws Exception
	{
		int	k = 0;
		int i = I_READ_QUANT;
		while (k < buf.length)
		{
			int r = ins.read();
			if (r < 0)
				throw new Exception("RBEOF");
			buf[k++] = (byte)r;
			m_iReceive++;
			if (--i <= 0)
			{
				i = I_READ_QUANT;
				reformat();
			}
		}
		reformat();
	}
	
	protected synchronized boolean setDisplay(Scene fc)
	{
		if (!m_bStop)
		{
			app.setDisplay(fc);
			return true;
		}
		return false;
	}

	protected synchronized void addMessage(StoredQuest cm)
	{
		if (!m_bStop)
		{
			m_vMessages.addElement(cm);
			m_iMessageCount++;
		}
	}
	
	protected synchronized void reformat(String s)
	{
		if (m_bStop)
		{
			app.canvas.notifyError("Прервано");
		}
		else
			app.canvas.notifyMessage(s, 100000);
	}
	
	/**
	 * Shows the size in kilobytes and the share received. For example, 2500 bytes give 2500/1000 +
	 * 1 = 3K, and 1250 received gives 50%.
	 */
	protected synchronized void reformat()
	{
		if (m_iLength > 0)
		{
			int k = m_iLength / 1000 + 1;
			int p = (m_iReceive * 100) / m_iLength; 
			reformat(String.valueOf(k) + "K (" + String.valueOf(p) + "%)");
		}
	}
	
	/**
	 * The streams are closed only when the connection is non-null, and any exception while closing
	 * is ignored.
	 */
	protected void closeAll(Connection con, InputStream ins, OutputStream outs)
	{
		try
		{
			if (con != null)
			{
				if (outs != null)
					outs.close();
				if (ins != null)
					ins.close();
				con.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
