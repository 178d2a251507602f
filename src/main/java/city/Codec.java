package city;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Static helpers: little-endian readers and writers, the one-byte text code,
 * flags, the page state and command line parameters.
 */
public final class Codec
{
	// Latin for а..я (Cyrillic is coded 0x80-0x9F А-Я, 0xA0-0xBF а-я)
	private static final String[] AS_LATIN = {
		"a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "'", "y", "'", "e", "yu", "ya" };

	// ---- readers

	public static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public static int readShort(InputStream in) throws IOException
	{
		return readByte(in) | (readByte(in) << 8);
	}

	public static int readInt24(InputStream in) throws IOException
	{
		return readShort(in) | (readByte(in) << 16);
	}

	public static int readInt32(InputStream in) throws IOException
	{
		return readInt24(in) | (readByte(in) << 24);
	}

	// Длина - short, 0 значит, что следует int32
	private static int readLength(InputStream in) throws IOException
	{
		int n = readShort(in);
		return n == 0 ? readInt32(in) : n;
	}

	public static byte[] readBytes(InputStream in) throws IOException
	{
		byte[] ab = new byte[readLength(in)];
		int pos = 0;
		while (pos < ab.length)
		{
			int n = in.read(ab, pos, ab.length - pos);
			if (n <= 0)
				throw new EOFException();
			pos += n;
		}
		return ab;
	}

	public static void skipBytes(InputStream in) throws IOException
	{
		long n = readLength(in);
		while (n > 0)
		{
			long k = in.skip(n);
			if (k <= 0)
				throw new EOFException();
			n -= k;
		}
	}

	// ---- writers

	public static void writeShortBytes(int n, ByteArrayOutputStream out)
	{
		out.write(n & 0xFF);
		out.write((n >> 8) & 0xFF);
	}

	public static void writeString(String s, ByteArrayOutputStream out)
	{
		byte[] ab = encodeString(s);
		out.write(ab, 0, ab.length);
	}

	public static void writeIntText(int n, ByteArrayOutputStream out)
	{
		writeString(String.valueOf(n), out);
	}

	// ---- text: one byte a char

	private static char decodeChar(int b)
	{
		b &= 0xFF;
		if (b >= 0xC0)
			b -= 0x40; // точка переноса внутри слова
		return b < 0x80 ? (char)b : (char)(0x410 + b - 0x80);
	}

	public static char[] decodeChars(byte[] ab, int start, int end)
	{
		char[] ac = new char[end - start];
		for (int i = start; i < end; i++)
			ac[i - start] = decodeChar(ab[i]);
		return ac;
	}

	public static String toString(byte[] ab, int start, int end)
	{
		return new String(decodeChars(ab, start, end));
	}

	public static String toKey(byte[] ab, int start, int end)
	{
		return toString(ab, start, end).toUpperCase();
	}

	private static byte encodeChar(char c)
	{
		if (c < 0x80)
			return (byte)c;
		if (c == 'Ё')
			c = 'Е';
		else if (c == 'ё')
			c = 'е';
		return (c >= 0x410 && c <= 0x44F) ? (byte)(0x80 + c - 0x410) : (byte)'?';
	}

	public static byte[] encodeString(String s)
	{
		if (s == null)
			return null;
		byte[] ab = new byte[s.length()];
		encodeInto(s, ab, 0);
		return ab;
	}

	public static void encodeInto(String s, byte[] ab, int offset)
	{
		for (int i = 0; i < s.length(); i++)
			ab[offset + i] = encodeChar(s.charAt(i));
	}

	public static boolean isNumeric(String s)
	{
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return true;
	}

	public static boolean hasNonAscii(String s)
	{
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= 0x80)
				return true;
		return false;
	}

	public static String transliterate(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int b = encodeChar(c) & 0xFF;
			if (c < 0x80 || b < 0x80)
				sb.append(c);
			else if (b < 0xA0)
			{
				String l = AS_LATIN[b - 0x80];
				sb.append(Character.toUpperCase(l.charAt(0))).append(l.substring(1));
			}
			else
				sb.append(AS_LATIN[b - 0xA0]);
		}
		return sb.toString();
	}

	public static boolean isEq(byte[] a1, byte[] a2)
	{
		if (a1.length != a2.length)
			return false;
		for (int i = 0; i < a1.length; i++)
			if (a1[i] != a2[i])
				return false;
		return true;
	}

	public static byte[] substr(byte[] ab, int n)
	{
		return substr(ab, n, ab.length);
	}

	public static byte[] substr(byte[] ab, int n1, int n2)
	{
		n2 = Math.min(n2, ab.length);
		n1 = Math.max(0, Math.min(n1, n2));
		byte[] r = new byte[n2 - n1];
		System.arraycopy(ab, n1, r, 0, r.length);
		return r;
	}

	// ---- control codes and colors

	public static boolean isTransparent(int color)
	{
		return color == -1;
	}

	public static boolean isBelow32(int b)
	{
		return b < 32;
	}

	public static boolean isRange1To10(int c)
	{
		return c >= 1 && c <= 10;
	}

	public static boolean isRange4To10(int c)
	{
		return c >= 4 && c <= 10;
	}

	// ---- numbers and parameters

	public static int parseInt(String s)
	{
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int dflt)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return dflt;
		}
	}

	// Пустые части отбрасываются
	public static Vector split(String s, char sep)
	{
		Vector v = new Vector();
		int start = 0;
		while (start <= s.length())
		{
			int end = s.indexOf(sep, start);
			if (end == -1)
				end = s.length();
			if (end > start)
				v.addElement(s.substring(start, end));
			start = end + 1;
		}
		return v;
	}

	// Параметр командной строки: пробел, '%' и управляющие символы как %XX
	public static String escapeString(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c <= ' ' || c == '%')
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String unescapeString(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int code = (c == '%' && i + 2 < s.length()) ? parseHex(s.substring(i + 1, i + 3)) : -1;
			if (code != -1)
			{
				sb.append((char)code);
				i += 2;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static int parseHex(String s)
	{
		try
		{
			return Integer.parseInt(s, 16);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	// ---- flags: F:n / O:n, numbered from 1, 24 to an int

	public static boolean testFlag(String s, int[] flags)
	{
		int n = parseInt(s.substring(2), 0) - 1;
		return n >= 0 && n / 24 < flags.length && (flags[n / 24] & (1 << (n % 24))) != 0;
	}

	public static void toggleFlag(String s, int[] flags)
	{
		int n = parseInt(s.substring(2), 0) - 1;
		if (n >= 0 && n / 24 < flags.length)
			flags[n / 24] ^= 1 << (n % 24);
	}

	// ---- page state: MASK in the high 16 bits, COUNTER in the low 16

	// 1: MASK |= v, 2: MASK &= ~v, 3: MASK ^= v, 4: COUNTER += v, 5: COUNTER -= v, 6: COUNTER = v
	public static int applyOperation(int stateBits, int op, int value)
	{
		int mask = (stateBits >> 16) & 0xFFFF;
		int counter = stateBits & 0xFFFF;
		if (op >= 1 && op <= 3)
			mask = Variant.intOp(op - 1, mask, value, true) & 0xFFFF;
		else if (op == 4 || op == 5)
			counter = Math.max(0, Variant.intOp(op - 4, counter, value, false)) & 0xFFFF;
		else if (op == 6)
			counter = value & 0xFFFF;
		return (mask << 16) | counter;
	}

	public static void restoreCounter(Scene scene)
	{
		BookBase book = scene.context;
		int mask = parseInt(book.getString("MASK"), 0);
		int counter = parseInt(book.getString("COUNTER"), 0);
		scene.stateBits = ((mask & 0xFFFF) << 16) | (counter & 0xFFFF);
	}
}
