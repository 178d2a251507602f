package city;

import static city.Emulator.pageText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import city.server.BookWriter;
import city.server.CityServer;

/** Requests to the City server (the stand-in on 127.0.0.1) and the inbox. */
public class ExchangeTest
{
	/**
	 * Starts Main with a JAD whose City-Host points at the given loopback port. Keys 1 to 3 send
	 * FUID 12345678, S:MAIL and UID 1. Template 0 shows EE when condition 0 holds.
	 */
	private static Main start(int port) throws Exception
	{
		File jad = File.createTempFile("city", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		// The trailing newline ends the property line, so the JAD parser sees a complete entry.
		w.write("City-Host: 127.0.0.1:" + port + "\n");
		w.close();
		BookWriter book = new BookWriter();
		book.page().text("Запрос").raw(16, 0).text(" EE=").raw(15, 0).raw(19)
			.para().command(0).text("Номер").para().command(1).text("Почта").para().command(2).text("Не запрос");
		book.pageValue(0, 0).list(130, "*EE").list(129, "*EE").list(128, "FUID 12345678", "S:MAIL", "UID 1")
			.list(133, "QUEUE=Привет");
		return Emulator.start(book, false, "--propertiesjad", jad.getPath());
	}

	/**
	 * Presses digit key and waits until the exchange is over. If it never ends, waitFor gives
	 * false and the test fails here instead of hanging.
	 */
	private static void ask(final Main main, int key) throws Exception
	{
		main.canvas.keyPressed(Canvas.KEY_NUM0 + key);
		assertTrue(Emulator.waitFor(() -> main.exchange == null));
	}

	@Test
	public void aRequestShowsTheAnswerAndItsQueuedMessage() throws Exception
	{
		CityServer server = new CityServer(0);
		try
		{
			Main main = start(server.getPort());
			main.canvas.keyPressed(Canvas.KEY_NUM3); // UID, the end of FUID: no request
			assertEquals(null, main.exchange);
			assertTrue(pageText(main).startsWith("Запрос"));
			ask(main, 1);
			String text = pageText(main);
			assertTrue(text, text.startsWith("Ответ на FUID\n"));
			assertTrue(text.contains("UID: 12345678\n"));
			assertTrue(text.contains("x-city-application-info: City/"));
			// The UID from the answer is kept in list 1 of the settings.
			assertArrayEquals(new String[] { "12345678" }, main.settings.m_list[1]);
			assertEquals(1, main.queue.getLength());

			main.canvas.keyPressed(Canvas.KEY_STAR);
			assertEquals("Входящее: Привет\n", pageText(main));
			main.canvas.keyPressed(Canvas.KEY_STAR); // looked at: gone, the start page
			assertTrue(pageText(main).startsWith("Запрос"));
			assertEquals(0, main.queue.getLength());
			assertEquals("1:2", main.settings.getDeliver());
		}
		finally
		{
			server.stop();
		}
	}

	/** A server on 127.0.0.1 that answers every request with the same bytes. */
	private static ServerSocket answering(final byte[] answer) throws Exception
	{
		final ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Only one connection is accepted. A second request would never be answered.
			try (Socket s = socket.accept())
			{
				java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
				String head = "";
				// Reads byte by byte up to the blank line that ends the head, or to end of stream
				// if the client closes early.
				for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; )
					head += (char)c;
				java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
				in.readFully(new byte[length.find() ? Integer.parseInt(length.group(1)) : 0]); // the whole request, then the answer
				OutputStream out = s.getOutputStream();
				out.write(answer);
				out.flush();
			}
			catch (Exception e)
			{
			}
		}).start();
		return socket;
	}

	/**
	 * The declared length is independent of the body, so a test can announce more bytes than it
	 * sends. Each value is one char, and ISO-8859-1 turns chars 0 to 255 back into the same bytes.
	 */
	private static String http(int length, int... body)
	{
		StringBuffer sb = new StringBuffer("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\n");
		for (int b : body)
			sb.append((char)b);
		return sb.toString();
	}

	@Test
	public void noServerACutAnswerAndAWrongLengthEndWithEE() throws Exception
	{
		// The port is bound and then freed, so nothing listens on it and the connect is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Main main = start(closed.getLocalPort());
		ask(main, 1);
		assertTrue(pageText(main), pageText(main).contains("EE=java.net.ConnectException"));

		// a server that never answers: key 1 aborts
		try (ServerSocket s = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")))
		{
			main = start(s.getLocalPort());
			// S:MAIL to a socket that is never accepted leaves the exchange open.
			main.canvas.keyPressed(Canvas.KEY_NUM2);
			assertTrue(main.exchange != null);
			main.canvas.keyPressed(Canvas.KEY_NUM1);
			assertEquals(null, main.exchange);
			assertTrue(pageText(main).startsWith("Запрос"));
		}
		// a response frame of 100 bytes, cut after its id
		try (ServerSocket s = answering(http(105, 1, 100, 0, 0, 0, 7, 0, 0, 0).getBytes("ISO-8859-1")))
		{
			main = start(s.getLocalPort());
			ask(main, 2);
			assertEquals("java.io.EOFException (15)", main.book.getString("EE"));
		}
		// a record of an unknown type, cut: the stream skips fewer bytes than its size
		try (ServerSocket s = answering(http(105, 2, 100, 0, 0, 0, 1, 2, 3).getBytes("ISO-8859-1")))
		{
			main = start(s.getLocalPort());
			ask(main, 2);
			assertEquals("java.lang.Exception: RBEOF (15)", main.book.getString("EE"));
		}
		// a message whose body is longer than its frame
		try (ServerSocket s = answering(http(13, 1, 8, 0, 0, 0, 7, 0, 0, 0, 50, 0, 1, 2).getBytes("ISO-8859-1")))
		{
			main = start(s.getLocalPort());
			ask(main, 2);
			assertTrue(pageText(main), pageText(main).contains("EE=java.lang.Exception:\nLHEADER"));
		}
	}
}
