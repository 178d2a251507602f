/*
 * Stand-in for MicroEmulator's sms:// connection (microemu-jsr-120), which makes
 * no messages. This one, found first on the class path at the name MicroEmulator
 * looks up for the sms scheme, makes text messages and sends each to a place a run
 * can read: one line "address<TAB>text" appended to the file that the system
 * property city.sms names, or printed on the console without it.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	private String address = null;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (!name.matches("sms://(\\+?[0-9]+(:[0-9]+)?|:[0-9]+)")) // WMA: a number and a port, or a port
			throw new IllegalArgumentException(name);
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type)
	{
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		Text m = new Text();
		m.address = to;
		return m;
	}

	public int numberOfSegments(Message msg)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException("receive");
	}

	public void send(Message msg) throws IOException
	{
		String line = msg.getAddress() + "\t" + ((TextMessage)msg).getPayloadText() + "\n";
		String file = System.getProperty("city.sms");
		if (file == null)
		{
			System.out.print("SMS " + line);
			return;
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		out.write(line);
		out.close();
	}

	public void setMessageListener(MessageListener l)
	{
	}

	public void close()
	{
	}

	private static class Text implements TextMessage
	{
		String address = null;
		String text = null;
		final Date timestamp = new Date();

		public String getAddress() { return address; }
		public void setAddress(String a) { address = a; }
		public Date getTimestamp() { return timestamp; }
		public String getPayloadText() { return text; }
		public void setPayloadText(String t) { text = t; }
	}
}
