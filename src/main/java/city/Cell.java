package city;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cell
{
	public Element style = null;
	public int top = 0, bottom = 0;
	public int m_iKey = 0;
	public int left = 0, right = 0;

	public Cell(Element s, int t, int b, int key)
	{
		style = s;
		top = t;
		bottom = b;
		m_iKey = key;
		left = style.leftPadding;
		right = style.columnWidth;
		if (style.m_iBorderColor != -1)
		{
			int sp = style.getBorderSpace();
			int m = style.m_iBorderMask;
			// 1 = bordo sinistro, 2 = bordo destro
			if ((m & 1) != 0) left -= sp;
			if ((m & 2) != 0) right -= sp;
		}
	}

	public boolean setY(Element s, int y)
	{
		if (style == s
			&& !Codec.isTransparent(s.m_iBorderColor)
			&& (s.m_iBorderMask & 0xc) == 0)
		{
			bottom = y;
			return true;
		}
		return false;
	}

	public void erase(Graphics g, int scrollY, int align, BookBase context, int areaWidth, int areaHeight, int cursorKey)
	{
		int xc = g.getClipX(), yc = g.getClipY();
		int wc = g.getClipWidth(), hc = g.getClipHeight();

		if (cursorKey != 0 && cursorKey == m_iKey && !Codec.isTransparent(style.m_iCursorBackground))
		{
			g.setColor(style.m_iCursorBackground);
			g.fillRect(xc, yc, wc, hc);
		}
		else
		{
			if (style.backgroundColor != -1)
			{
				g.setColor(style.backgroundColor);
				g.fillRect(xc, yc, wc, hc);
			}
			boolean repeat = ((align & 0x40) == 0);
			if (repeat)
			{
				Image img = style.normalImage;
				if (img == null && style.normalImageIndex != -1 && context != null)
					img = context.getImage(style.normalImageIndex);
				if (img != null)
				{
					int wSym = img.getWidth(), hSym = img.getHeight();
					int yw = 0;
					if (wSym > 0 && hSym > 0)
					{
						int y = ((align & 0x80) != 0) ? 0 : (scrollY / hSym * hSym - scrollY);
						int max = yc + hc;
						int maxx = xc + wc;
						while (y < max)
						{
							yw = y + hSym;
							int x = 0;
							while (x < maxx)
							{
								g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
								x += wSym;
							}
							y += hSym;
						}
					}
				}
				// Disegna centrato immagine addizionale
				img = style.pressedImage;
				if (img == null && style.pressedImageIndex != -1 && context != null)
					img = context.getImage(style.pressedImageIndex);
				if (img != null)
				{
					int wSym = img.getWidth();
					int hSym = img.getHeight();
					g.drawImage(img, (areaWidth - wSym) / 2, (areaHeight - hSym) / 2, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
				if (style.backgroundColor == -1)
				{
					// sfondo bianco
					g.setColor(0xffffff);
					g.fillRect(xc, yc, wc, hc);
				}
		}
		int bc = style.m_iBorderColor;
		if (!Codec.isTransparent(bc))
		{
			int b = style.m_iBorderSp1;
			int bw = style.m_iBorderWidth;
			int m = style.m_iBorderMask;
			int b2 = 2 * b;
			int wd = areaWidth - left - right - b2;
			int ht = bottom - top - b2;
			int x = left + b;
			int y = top + b - scrollY;
			g.setColor(bc);
			// 1 = sinistro, 2 = destro, 4 = alto, 8 = basso
			if ((m & 1) != 0) g.fillRect(x, y, bw, ht);
			if ((m & 2) != 0) g.fillRect(x + wd - bw, y, bw, ht);
			if ((m & 4) != 0) g.fillRect(x, y, wd, bw);
			if ((m & 8) != 0) g.fillRect(x, y + ht - bw, wd, bw);
		}
	}

	public void paint(Graphics g, int scrollY, int align, int cellWidth, BookBase context, int areaWidth, int areaHeight, int cursorKey)
	{
		int xc = g.getClipX(), yc = g.getClipY();
		int wc = g.getClipWidth(), hc = g.getClipHeight();

		g.clipRect(left, top - scrollY, cellWidth - left - right, bottom - top);

		erase(g, scrollY, align, context, areaWidth, areaHeight, cursorKey);

		// ripristina clip
		g.setClip(xc, yc, wc, hc);
	}

}
