/*
 * Part of the stand-in City server (not the real one, which is not here): writes
 * book data in the format that CityBook.loadBook and ExchangeThread.readMessage
 * read. Also writes the shipped src/main/resources/data/book.dat (see main).
 */
package city.server;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import city.Codec;

public class BookWriter
{
	/** A page's text: characters, control codes and links to pages by number. */
	public static class Page
	{
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		final List<int[]> links = new ArrayList<int[]>(); // position, page, operation

		public Page text(String s)
		{
			Codec.writeString(s, text);
			return this;
		}

		public Page raw(int... bytes)
		{
			for (int b : bytes)
				text.write(b);
			return this;
		}

		/** A new paragraph. */
		public Page para()
		{
			return raw(10);
		}

		/** A numbered link to page number n, with operation op (0-6) and its value. */
		public Page link(int n, int op, int value)
		{
			raw(9);
			links.add(new int[] { text.size(), n, op });
			return raw(0, 0, 0, value & 0xFF, (value >> 8) & 0xFF);
		}

		public Page link(int n)
		{
			return link(n, 0, 0);
		}

		/** A numbered link that runs command number i. */
		public Page command(int i)
		{
			return raw(8, i & 0xFF, (i >> 8) & 0xFF, 0xE0 | ((i >> 16) & 0x0F));
		}
	}

	private final ByteArrayOutputStream table = new ByteArrayOutputStream();
	private final List<Page> pages = new ArrayList<Page>();
	private final List<byte[]> objects = new ArrayList<byte[]>();

	public Page page()
	{
		Page p = new Page();
		pages.add(p);
		return p;
	}

	/** Record id (below 0x80) with a 3-byte value; page numbers become offsets. */
	public BookWriter value(int id, int v)
	{
		table.write(id);
		int3(table, v);
		return this;
	}

	public BookWriter pageValue(int id, int n)
	{
		return value(id, offsets()[n]);
	}

	/** Record id (0x80 and above) holding a list, as BookBase.getByteLists reads it. */
	public BookWriter list(int id, byte[]... items)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(items.length);
		for (byte[] item : items)
			bytes(b, item);
		return block(id, b.toByteArray());
	}

	public BookWriter list(int id, String... items)
	{
		byte[][] ab = new byte[items.length][];
		for (int i = 0; i < items.length; i++)
			ab[i] = Codec.encodeString(items[i]);
		return list(id, ab);
	}

	/** Record id (0x80 and above) holding text, as BookBase.getBytes reads it. */
	public BookWriter text(int id, String s)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		bytes(b, Codec.encodeString(s));
		return block(id, b.toByteArray());
	}

	public int object(byte[] data)
	{
		objects.add(data);
		return objects.size() - 1;
	}

	private BookWriter block(int id, byte[] content)
	{
		table.write(id);
		length(table, content.length);
		table.write(content, 0, content.length);
		return this;
	}

	private int[] offsets()
	{
		int[] off = new int[pages.size()];
		int pos = 0;
		for (int i = 0; i < off.length; i++)
		{
			off[i] = pos;
			int n = pages.get(i).text.size();
			pos += 1 + (n > 0 && n < 0x10000 ? 2 : 6) + n;
		}
		return off;
	}

	private byte[] pageData()
	{
		int[] off = offsets();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Page p : pages)
		{
			byte[] t = p.text.toByteArray();
			for (int[] l : p.links)
			{
				int target = off[l[1]] | (l[2] << 21);
				t[l[0]] = (byte)target;
				t[l[0] + 1] = (byte)(target >> 8);
				t[l[0] + 2] = (byte)(target >> 16);
			}
			out.write(1); // one alternative
			bytes(out, t);
		}
		return out.toByteArray();
	}

	/** The book file that CityBook.loadBook reads. */
	public byte[] toBook()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bytes(out, table.toByteArray());
		byte[] pd = pageData();
		int4(out, pd.length);
		out.write(pd, 0, pd.length);
		short2(out, objects.size());
		for (byte[] o : objects)
		{
			int4(out, o.length);
			out.write(o, 0, o.length);
		}
		return out.toByteArray();
	}

	/** A message as ExchangeThread.readMessage reads it, after its type and size. */
	public byte[] toMessage(int id)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int4(out, id);
		byte[] book = toBook();
		out.write(book, 0, book.length);
		return out.toByteArray();
	}

	static void bytes(ByteArrayOutputStream out, byte[] ab)
	{
		length(out, ab.length);
		out.write(ab, 0, ab.length);
	}

	static void length(ByteArrayOutputStream out, int n)
	{
		if (n > 0 && n < 0x10000)
			short2(out, n);
		else
		{
			short2(out, 0);
			int4(out, n);
		}
	}

	static void short2(ByteArrayOutputStream out, int v)
	{
		out.write(v);
		out.write(v >> 8);
	}

	static void int3(ByteArrayOutputStream out, int v)
	{
		short2(out, v);
		out.write(v >> 16);
	}

	static void int4(ByteArrayOutputStream out, int v)
	{
		int3(out, v);
		out.write(v >> 24);
	}

	/** The shipped book: a start page with two links, a second page, a help page. */
	public static BookWriter shipped()
	{
		BookWriter w = new BookWriter();
		w.page().text("Добро пожаловать в Город!").para()
			.link(1).text("Дальше").para()
			.link(2).text("Помощь");
		w.page().text("Вторая страница.").para()
			.link(0).text("Назад, в начало");
		w.page().text("Цифры открывают ссылки, # - начало, * - входящие.").para()
			.link(0).text("В начало");
		return w.pageValue(0, 0).pageValue(1, 2);
	}

	public static void main(String[] args) throws IOException
	{
		FileOutputStream out = new FileOutputStream(args[0]);
		out.write(shipped().toBook());
		out.close();
	}
}
