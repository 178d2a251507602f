package city;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import city.server.BookWriter;

/** Test data: script code, pictures, painting the canvas as the screen would. */
public final class Books
{
	/** A script: its code, then no names; one local, eight stack places. */
	public static byte[] script(int... code)
	{
		// The first two bytes hold the whole length, low byte first: 3 code bytes give 7, 0.
		// Scripts longer than 65535 bytes do not fit.
		byte[] ab = new byte[4 + code.length];
		ab[0] = (byte)ab.length;
		ab[1] = (byte)(ab.length >> 8);
		ab[2] = 8;
		ab[3] = 1;
		for (int i = 0; i < code.length; i++)
			ab[4 + i] = (byte)code[i];
		return ab;
	}

	/** PushInt v */
	public static int[] pushInt(int v)
	{
		// Low byte first: 42 gives 0x84, 42, 0, 0, 0.
		return new int[] { 0x84, v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, v >>> 24 };
	}

	/** PushString s */
	public static int[] pushString(String s)
	{
		byte[] ab = Codec.encodeString(s);
		int[] code = new int[3 + ab.length];
		code[0] = 0x82;
		// Length in one byte and a zero byte after it, so strings must encode to fewer than 256
		// bytes.
		code[1] = ab.length;
		for (int i = 0; i < ab.length; i++)
			code[3 + i] = ab[i] & 0xFF;
		return code;
	}

	public static int[] join(int[]... parts)
	{
		int n = 0;
		for (int[] p : parts)
			n += p.length;
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts)
		{
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	public static byte[] png(int w, int h, int rgb) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A received book, made from book data as ExchangeThread.readMessage makes it. */
	public static StoredQuest quest(Main main, int id, BookWriter w) throws Exception
	{
		ByteArrayInputStream in = new ByteArrayInputStream(w.toBook());
		// Book data is length-prefixed; the pages follow as one int32-prefixed block.
		byte[] data = Codec.readBytes(in);
		byte[] pages = new byte[Codec.readInt32(in)];
		in.read(pages);
		StoredQuest quest = new StoredQuest(main, id, data, new byte[][] { pages }, new byte[0][]);
		quest.init(null);
		return quest;
	}

	/** Paints the canvas as the screen would: it also starts the canvas's timer. */
	public static Image paint(Main main)
	{
		Image img = Image.createImage(main.canvas.getWidth(), main.canvas.getHeight());
		main.canvas.paint(img.getGraphics());
		return img;
	}
}
