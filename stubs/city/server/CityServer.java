/*
 * Stand-in for the City server, which is not here: answers POST /city<url> in the
 * format that ExchangeThread.readResponce and readMessage read. The answer is
 * built from the request: its page shows the command line's verb, its variables
 * and the x-city headers; a QUEUE variable asks for a queued message holding its
 * text; UID, EMAIL, SUBJECT, CHAT, FORUM and SITE come back as the client's lists.
 * Start: java -cp "target/classes:target/lib/*" city.server.CityServer [port]
 */
package city.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import city.Codec;

public class CityServer
{
	// list variables and the records of the lists that StoredQuest.init stores
	private static final String[] LISTS = { "UID", "EMAIL", "SUBJECT", "CHAT", "FORUM", "SITE" };
	private static final int[] LIST_IDS = { 137, 138, 143, 139, 140, 148 };

	private final HttpServer server;
	private int nextId = 1;

	public CityServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/city", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		if (!"POST".equals(ex.getRequestMethod()))
		{
			ex.sendResponseHeaders(405, -1);
			ex.close();
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		String line = Codec.toString(body, 2, 2 + Codec.readShort(in));
		String[] words = line.split(" ");
		Map<String, String> vars = new TreeMap<String, String>();
		for (int i = 1; i < words.length; i++)
		{
			int eq = words[i].indexOf('=');
			if (eq > 0)
				vars.put(words[i].substring(0, eq), Codec.unescapeString(words[i].substring(eq + 1)));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame(out, 1, answer(ex, words[0], vars).toMessage(nextId++));
		if (vars.containsKey("QUEUE"))
		{
			BookWriter queued = new BookWriter();
			queued.page().text("Входящее: " + vars.get("QUEUE"));
			frame(out, 0, queued.pageValue(0, 0).toMessage(nextId++));
		}
		byte[] answer = out.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, answer.length);
		OutputStream os = ex.getResponseBody();
		os.write(answer);
		os.close();
	}

	private static BookWriter answer(HttpExchange ex, String verb, Map<String, String> vars)
	{
		BookWriter w = new BookWriter();
		BookWriter.Page p = w.page().text("Ответ на " + verb);
		for (Map.Entry<String, String> v : vars.entrySet())
			p.para().text(v.getKey() + ": " + v.getValue());
		for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet())
			if (h.getKey().toLowerCase().startsWith("x-city-"))
				p.para().text(h.getKey().toLowerCase() + ": " + h.getValue().get(0));
		w.pageValue(0, 0);
		for (int i = 0; i < LISTS.length; i++)
			if (vars.containsKey(LISTS[i]))
				w.list(LIST_IDS[i], vars.get(LISTS[i]));
		return w;
	}

	private static void frame(ByteArrayOutputStream out, int type, byte[] message)
	{
		out.write(type);
		BookWriter.int4(out, message.length);
		out.write(message, 0, message.length);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		CityServer s = new CityServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("City stand-in server on 127.0.0.1:" + s.getPort());
	}
}
