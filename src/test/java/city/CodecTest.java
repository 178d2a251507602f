package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

/** Codec's rules that reading books rests on. */
public class CodecTest
{
	@Test
	public void readersAreLittleEndianAndLengthZeroMeansInt32() throws Exception
	{
		// Bytes as read: 1,2 is the short; 1,2,3 the int24; 1,2,3,0x80 the int32; length byte 0
		// means an int32 length of 2 follows, then 7,8; last the single byte 1.
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {
			1, 2, 1, 2, 3, 1, 2, 3, (byte)0x80, 0, 0, 2, 0, 0, 0, 7, 8, 1 });
		assertEquals(0x0201, Codec.readShort(in));
		assertEquals(0x030201, Codec.readInt24(in));
		assertEquals(0x80030201, Codec.readInt32(in));
		assertArrayEquals(new byte[] { 7, 8 }, Codec.readBytes(in));
		assertEquals(1, Codec.readByte(in));
		try
		{
			Codec.readByte(in);
			fail();
		}
		catch (EOFException e)
		{
		}

		// a book's pages come in blocks: a read goes on across them and ends with -1
		PagedInputStream pages = new PagedInputStream(new byte[][] { { 1, 2 }, { 3 } }, 1);
		byte[] buf = new byte[4];
		assertEquals(2, pages.read(buf, 0, 4));
		assertEquals(3, buf[1]);
		assertEquals(-1, pages.read(buf, 0, 4));
	}

	@Test
	public void cyrillicIsOneByteAndHyphenBytesReadAsLetters()
	{
		byte[] ab = Codec.encodeString("Город ёж");
		// Eight characters give eight bytes, one per letter.
		assertEquals(8, ab.length);
		assertEquals((byte)0x83, ab[0]);
		assertEquals((byte)0xAE, ab[1]);
		// ё comes back as е.
		assertEquals("Город еж", Codec.toString(ab, 0, ab.length));
		// 0xC0-0xFF: a hyphenation point before the letter of b-0x40
		assertEquals("ко", Codec.toString(new byte[] { (byte)0xAA, (byte)0xEE }, 0, 2));
		assertEquals("Gorod", Codec.transliterate("Город"));
	}

	@Test
	public void flagsCountFromOneWith24ToAnInt()
	{
		int[] flags = new int[2];
		// Flag 25 is the first bit of the second int, since each int holds 24 flags.
		Codec.toggleFlag("F:25", flags);
		assertEquals(1, flags[1]);
		assertTrue(Codec.testFlag("F:25", flags));
		assertFalse(Codec.testFlag("F:1", flags));
		Codec.toggleFlag("F:25", flags);
		assertFalse(Codec.testFlag("F:25", flags));
		// Flag 49 would be in a third int that is not there, and it tests false.
		assertFalse(Codec.testFlag("F:49", flags));
	}

	@Test
	public void commandParametersSplitAndEscape()
	{
		assertEquals(2, Codec.split(" a  b", ' ').size());
		String s = Codec.escapeString("a b%\n");
		// The escaped form has no spaces, so it can stand as one word in a space-split command.
		assertEquals(-1, s.indexOf(' '));
		assertEquals("a b%\n", Codec.unescapeString(s));
	}
}
