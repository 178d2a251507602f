package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Рисует номер ссылки, если в стиле нет картинки клавиши.
 */
public class DigitCell
{
	private Font font = null;
	private int  boxWidth = 0;

	public DigitCell(Font f)
	{
		font = f;
		boxWidth = font.stringWidth("00") + 2;
	}

	// 2 точки слева, рамка, 3 точки справа
	public int getWidth()
	{
		return boxWidth + 5;
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	// ниже базовой линии
	public int getBottom()
	{
		return font.getHeight() - font.getBaselinePosition();
	}

	// картинка ниже рамки ставится по ее середине
	public int getDy(Image img)
	{
		return Math.min(0, (img.getHeight() - getHeight()) / 2);
	}

	// y - нижний край рамки
	public void paint(Graphics g, int index, int x, int y, boolean pressed)
	{
		int h = getHeight();
		int top = y - h;
		int key = index < 10 ? index : (index == 10 ? 0 : index + 10);
		String s = String.valueOf(key);
		g.setColor(pressed ? 0x404040 : 0xE0E0E0);
		g.fillRoundRect(x, top, boxWidth, h, 4, 4);
		g.setColor(0x404040);
		g.drawRoundRect(x, top, boxWidth - 1, h - 1, 4, 4);
		g.setColor(pressed ? 0xFFFFFF : 0);
		g.setFont(font);
		g.drawString(s, x + (boxWidth - font.stringWidth(s)) / 2, top, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
	}
}
