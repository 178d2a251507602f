/*
 * Builds a display style from an optional byte stream of tagged records, starting from the
 * settings of an owner Element and overriding them tag by tag. The constructor first copies the
 * inheritable fields from the owner (or sets root defaults), then parses records until the stream
 * ends or an unknown tag appears, then fills in background settings from the owner if no record
 * set them. Finally it turns the raw margins into effective ones by adding border spacing and
 * clamps them to the screen width. The getters later resolve colors through a remap table, key
 * images through per-key slots with a fallback slot, and media as a new Sample.
 */
package city;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class Element
{
	public		Main		app				= null;
	public		Element		parent			= null;
	public		int			backgroundColor	= -1;
	public		int			normalImageIndex= -1;
	public		Image		normalImage		= null;
	public		int			pressedImageIndex= -1;
	public		Image		pressedImage	= null;
	/**
	 * Returned by getColor for color number 1; set by tag 0.
	 */
	public		int			defaultColor	= 0;			
	public		int			itemCount		= 0;
	public		byte		flags			= 0;
	/**
	 * Holds 22 slots: 0 to 9 for keys, 10 to 19 for pressed keys, 20 and 21 as the fallbacks for
	 * each group. The array is shared with the owner until tag 34 copies it.
	 */
	public		byte[]		keyImageNums	= null;
	/**
	 * Uses the same 22-slot layout as keyImageNums and is shared with the owner until readkeydata
	 * copies it.
	 */
	public		Image[]		keyImages		= null;
	public		byte[]		m_abKeyDef		= null;
	public		Image[]		m_aimgKeyDef	= null;
	public		byte		wipeType		= 0;
	public		byte		marginY			= 0;
	public		byte		wipeStep		= 16;
	public		int			mediaId			= -1;
	public		String		mediaName		= null;
	public		byte		mediaRepeat		= 0;
	public		byte		mediaFlags		= 0;
	public		byte		scrollMode		= 0;
	public		int			interval			= 0;
	public		byte		autoItem			= 0;
	public		int[]		colorFrom		= null;
	public		int[]		colorTo			= null;
	public		byte		layout			= 0;
	public		int			vibrate			= -1;
	public		int			lowerId			= -1;
	/**
	 * The underscored margins keep the values as read or inherited; top, m_iTop1 and m_iBottom get
	 * those values plus border spacing at the end of the constructor. A child therefore inherits
	 * the raw values, and the owner's border spacing is not counted twice.
	 */
	public		int			m_iTop_			= 5;
	public		int			m_iTop1_		= 0;
	public		int			m_iBottom_		= 0;
	public		int			top				= 5;
	public		int			m_iTop1			= 0;
	public		int			m_iBottom		= 0;
	public		int			leftPadding		= 0;
	public		int			columnWidth		= 0;
	public		int			m_iOnAuto		= -1;
	public		int			m_iOnKey		= -1;
	public		int			m_iOnStilus		= -1;
	public		int			m_iOnRelease	= -1;
	public		int			m_iBorderColor	= -1;
	public		int			m_iBorderSp1	= 0;
	public		int			m_iBorderWidth	= 0;
	public		int			m_iBorderSp2	= 0;
	public		int			m_iBorderMask	= 0;
	public		int			m_iCursorBackground	= -1;
	public		int			m_iCursorColor	= -1;

	/**
	 * bWrite_iTop chooses what else is inherited: true copies the margins and column layout, false
	 * copies the border settings instead.
	 */
	public Element(Main app, Element owner, boolean bWrite_iTop,  byte[] buf)
	{
		this.app = app;
		parent = owner;
		// Set by every tag that touches the background (0, 1, 2, 4, 5, 7, 8, 15). If none appears,
		// the background is taken from the owner as a whole.
		boolean bBackground = false;
		if (owner != null)
		{
			itemCount = owner.itemCount;
			flags = owner.flags;
			keyImageNums = owner.keyImageNums;
			keyImages = owner.keyImages;
			wipeType = owner.wipeType;
			marginY = owner.marginY;
			wipeStep = owner.wipeStep;
			scrollMode = owner.scrollMode;
			layout = owner.layout;
			vibrate = owner.vibrate;
			lowerId = owner.lowerId;
			if (bWrite_iTop)
			{
				this.m_iTop_ = owner.m_iTop_;
				this.m_iTop1_ = owner.m_iTop1_;
				this.m_iBottom_ = owner.m_iBottom_;
				leftPadding = owner.leftPadding;
				columnWidth = owner.columnWidth;
			}
			else
			{
				m_iBorderColor = owner.m_iBorderColor;
				m_iBorderSp1 = owner.m_iBorderSp1;
				m_iBorderWidth = owner.m_iBorderWidth;
				m_iBorderSp2 = owner.m_iBorderSp2;
				m_iBorderMask = owner.m_iBorderMask;
			}
			m_iCursorBackground = owner.m_iCursorBackground;
			m_iCursorColor = owner.m_iCursorColor;
		}
		else
		{
			// Root elements start with this cursor background and cursor color; a root with no
			// background tag also gets backgroundColor 0xFFFFFF further down.
			m_iCursorBackground = 0xC0C0C0;
			m_iCursorColor = 0;
		}
		
		if (buf != null)
		{
			// Any exception during parsing ends it silently, and fields set before the failure are
			// kept.
			try
			{
				ByteArrayInputStream is = new ByteArrayInputStream(buf);
				// Each record is one tag byte followed by that tag's payload. A read of -1 ends
				// the stream, and an unknown tag stops parsing.
				while (true)
				{
					int k = is.read();
					if (k == -1)
						break;
					
					k &= 0xFF;
					if (k == 0)
					{
						defaultColor = Codec.readInt24(is);
						bBackground = true;
					}
					else if (k == 3)
						itemCount = Math.min(10, Codec.readByte(is));
					else if (k == 1)
					{
						backgroundColor = Codec.readInt24(is);
						bBackground = true;
					}
					else if (k == 2)
					{
						normalImageIndex = Codec.readByte(is) & 0xFF;
						bBackground = true;
					}
					else if (k == 4)
					{
						// A short length of 0 means a 32-bit length follows. The length is checked
						// against the bytes left before the buffer is allocated.
						int iLength = Codec.readShort(is);
						if (iLength == 0)
							iLength = Codec.readInt32(is);
						if (iLength < 0 || iLength > is.available())
							throw new Exception("LIMAGE");
						byte[] imageBuf = new byte[iLength];
						is.read(imageBuf, 0, imageBuf.length);
						normalImage = Image.createImage(imageBuf, 0, imageBuf.length);
						bBackground = true;
					}
					else if (k == 5)
					{
						// A value of 1 moves the normal image into the pressed slot, so the
						// element then has no normal image.
						if (Codec.readByte(is) == 1)
						{
							pressedImageIndex = normalImageIndex;
							pressedImage = normalImage;
							normalImageIndex = -1;
							normalImage = null;
						}
						bBackground = true;
					}
					else if (k == 7)
					{
						pressedImageIndex = Codec.readByte(is) & 0xFF;
						bBackground = true;
					}
					else if (k == 8)
					{
						int iLength = Codec.readShort(is);
						if (iLength == 0)
							iLength = Codec.readInt32(is);
						if (iLength < 0 || iLength > is.available())
							throw new Exception("LIMAGE");
						byte[] imageBuf = new byte[iLength];
						is.read(imageBuf, 0, imageBuf.length);
						pressedImage = Image.createImage(imageBuf, 0, imageBuf.length);
						bBackground = true;
					}
					else if (k == 6)
						flags = (byte)Codec.readByte(is);
					else if (k == 9)
					{
						// Only the 20 per-key slots are read here; the fallback slots 20 and 21
						// stay 0, which the lookups treat as "no image".
						keyImageNums = new byte[22];
						is.read(keyImageNums, 0, 20);
					}
					else if (k == 10)
						readkeydata(is, 0, 20);
					else if (k == 11)
					{
						wipeType = (byte)Codec.readByte(is);
						marginY = (byte)Codec.readByte(is);
						wipeStep = (byte)Codec.readByte(is);
					}
					else if (k == 12)
					{
						// A value of -1 means no media, and getMedia returns null in that case.
						mediaId = Codec.readByte(is);
						mediaRepeat = (byte)Codec.readByte(is);
						mediaFlags = (byte)Codec.readByte(is);
						int len = Codec.readByte(is);
						byte[] bs = new byte[len];
						is.read(bs, 0, len);
						mediaName = Codec.toString(bs, 0, len);
					}
					else if (k == 13)
						scrollMode = (byte)Codec.readByte(is);
					else if (k == 14)
					{
						autoItem = (byte)Codec.readByte(is);
						interval = Codec.readInt32(is);
					}
					else if (k == 15)
					{
						int len = Codec.readByte(is);
						colorFrom = new int[len];
						colorTo = new int[len];
						for (int i = 0; i < len; i++)
						{
							colorFrom[i] = Codec.readInt24(is);
							colorTo[i] = Codec.readInt24(is);
						}
						bBackground = true;
					}
					else if (k == 16)
						layout = (byte)Codec.readByte(is);
					else if (k == 17)
						vibrate = Codec.readInt32(is);
					else if (k == 18)
						lowerId = Codec.readInt32(is);
					else if (k == 19)
						m_iTop_ = Codec.readByte(is);
					else if (k == 20)
						leftPadding = Codec.readByte(is) * app.getCharWidth();
					else if (k == 21)
						columnWidth = Codec.readByte(is) * app.getCharWidth();
					else if (k == 22)
						m_iOnAuto = Codec.readShort(is);
					else if (k == 23)
						m_iOnKey = Codec.readShort(is);
					else if (k == 24)
						m_iOnStilus = Codec.readShort(is);
					else if (k == 25)
						m_iOnRelease = Codec.readShort(is);
					else if (k == 26)
						m_iBottom_ = Codec.readByte(is);
					else if (k == 27)
					{
						m_iBorderColor = Codec.readInt24(is);
						m_iBorderSp1 = Codec.readByte(is);
						m_iBorderWidth = Codec.readByte(is);
						m_iBorderSp2 = Codec.readByte(is);
						m_iBorderMask = Codec.readByte(is);
					}
					else if (k == 28)
					{
						m_iCursorBackground = Codec.readInt24(is);
						m_iCursorColor = Codec.readInt24(is);
					}
					else if (k == 29)
						m_iBorderColor = -1;
					else if (k == 30)
						m_iCursorBackground = -1;
					else if (k == 31)
						leftPadding = Codec.readShort(is);
					else if (k == 32)
						columnWidth = Codec.readShort(is);
					else if (k == 33)
						m_iTop1_ = Codec.readShort(is);
					else if (k == 34)
					{
						// a copy: the owner's numbers stay its own
						byte[] nums = new byte[22];
						if (keyImageNums != null)
							System.arraycopy(keyImageNums, 0, nums, 0, 22);
						keyImageNums = nums;
						is.read(keyImageNums, 20, 2);
					}
					else if (k == 35)
						readkeydata(is, 20, 22);
					else
						break;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// The background is inherited as a unit so that a child never mixes its own color with its
		// owner's image.
		if (!bBackground)
		{
			if (owner != null)
			{
				defaultColor = owner.defaultColor;
				backgroundColor = owner.backgroundColor;
				normalImageIndex = owner.normalImageIndex;
				normalImage = owner.normalImage;
				pressedImageIndex = owner.pressedImageIndex;
				pressedImage = owner.pressedImage;
				colorFrom = owner.colorFrom;
				colorTo = owner.colorTo;
			}
			else
				backgroundColor = 0xFFFFFF;
		}

		top = m_iTop_;
		m_iTop1 = m_iTop1_;
		m_iBottom= m_iBottom_;
		
		// Border spacing is added on the sides chosen by mask bits: 1 for left padding, 2 for
		// column width, 4 for both top values, 8 for bottom. For example, spacings 2, 1 and 2 add
		// 5.
		if (m_iBorderColor != -1)
		{
			int sp = getBorderSpace();
			if ((m_iBorderMask & 1) != 0)
				leftPadding += sp;
			if ((m_iBorderMask & 2) != 0)
				columnWidth += sp;
			if ((m_iBorderMask & 4) != 0)
				top += sp;
			if ((m_iBorderMask & 4) != 0)
				m_iTop1 += sp;
			if ((m_iBorderMask & 8) != 0)
				m_iBottom += sp;
		}

		// Clamps left padding to the screen width and the column width to what remains. For
		// example, width 240 with padding 250 gives padding 240 and a column width of at most 0.
		int width = app.getMaxWidth();
		leftPadding = Math.min(width, leftPadding);
		columnWidth = Math.min(width - leftPadding, columnWidth);
	}
	
	public int getBorderSpace()
	{
		return m_iBorderSp1 + m_iBorderWidth + m_iBorderSp2;
	}
	
	/**
	 * Number 1 always maps to defaultColor. Otherwise the first colorFrom entry equal to n gives
	 * the matching colorTo value. For example, with colorFrom {0xFF0000} and colorTo {0x00FF00},
	 * 0xFF0000 becomes 0x00FF00. Unmatched numbers are returned unchanged.
	 */
	public int getColor(int n)
	{
		if (n == 1)
			return defaultColor;
		
		if (colorFrom != null)
		{
			for (int i = 0; i < colorFrom.length; i++)
			{
				if (colorFrom[i] == n)
					return colorTo[i];
			}
			
			return n;
		}
		
		return n;
	}

	/**
	 * Returns a new Sample on each call with volume fixed at 100.
	 */
	public Sample getMedia()
	{
		if (mediaId == -1)
			return null;
		
		Sample s = new Sample();
		s.bank = mediaId;
		s.name = mediaName;
		s.m_iRepeat = mediaRepeat;
		s.m_iVolume = 100;
		return s;
	}

	/**
	 * When this element has no table of its own, the lookup walks up the parent chain; at the root
	 * it returns 0.
	 */
	public int getKeyImageNum(int k)
	{
		if (keyImageNums != null)
			return keyimagenum(k, 0, 20);
		else if (parent != null)
			return parent.getKeyImageNum(k);
		else
			return 0;
	}
	
	/**
	 * Key 10 is looked up as key 0. Keys 0 to 9 read slot n1 + k, and any other key, or a slot
	 * holding 0, falls back to slot n2. For example, key 3 in the pressed group reads slot 13,
	 * then slot 21 if that is 0.
	 */
	private int keyimagenum(int k, int n1, int n2)
	{
		int num = 0;
		if (k == 10)
			k = 0;
		if (k < 10)
			num = keyImageNums[n1 + k] & 0xFF;
		if (num == 0)
			num = keyImageNums[n2] & 0xFF;
		return num;
	}
	
	public int getKeyPressedImageNum(int k)
	{
		if (keyImageNums != null)
			return keyimagenum(k, 10, 21);
		else if (parent != null)
			return parent.getKeyPressedImageNum(k);
		else
			return 0;
	}
	
	/**
	 * Unlike the number lookup, this does not walk parents; an inherited array arrives only as the
	 * reference copied in the constructor.
	 */
	public Image getKeyImage(int k)
	{
		if (keyImages != null)
			return keyimage(k, 0, 20);
		else
			return null;
	}
	
	private Image keyimage(int k, int n1, int n2)
	{
		Image img = null;
		if (k == 10)
			k = 0;
		if (k < 10)
			img = keyImages[n1 + k];
		if (img == null)
			img = keyImages[n2];
		return img;
	}
	
	public Image getKeyPressedImage(int k)
	{
		if (keyImages != null)
			return keyimage(k, 10, 21);
		else
			return null;
	}
	
	/**
	 * This overloads equals rather than overriding Object.equals. It compares only the normal
	 * image index, the normal image by reference and the background color.
	 */
	public boolean equals(Element e)
	{
		if (e == null)
			return false;
		else
		{
			if (normalImageIndex != e.normalImageIndex)
				return false;
			if (normalImage != e.normalImage)
				return false;
			if (backgroundColor != e.backgroundColor)
				return false;

			return true;
		}
	}
	
	/**
	 * Each slot from n1 to n2 - 1 starts with a short size. A size of 1 means a 32-bit size
	 * follows, 2 means a short slot index to reuse, 0 leaves the slot as it was, and any other
	 * size is image data of that length.
	 */
	public void readkeydata(ByteArrayInputStream is, int n1, int n2) throws Exception
	{
		// a copy: the owner's images stay its own
		Image[] images = new Image[22];
		if (keyImages != null)
			System.arraycopy(keyImages, 0, images, 0, 22);
		keyImages = images;
		for (int i = n1; i < n2; i++)
		{
			int size = Codec.readShort(is);
			if (size == 1)
				size = Codec.readInt32(is);
			if (size == 2)
			{
				int n = Codec.readShort(is);
				// Only an earlier slot may be reused, since later slots in this pass are not read
				// yet.
				if (n < i)
					keyImages[i] = keyImages[n];
			}
			else if (size != 0)
			{
				if (size < 0 || size > is.available())
					throw new Exception("LIMAGE");
				byte[] data = new byte[size];
				is.read(data, 0, data.length);
				keyImages[i] = Image.createImage(data, 0, data.length);
			}
		}
	}
}
