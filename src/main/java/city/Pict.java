/*
 * Represents one drawable element of a scene at (m_iX, posY) on layer m_iZ: an image, a rectangle,
 * a rounded rectangle, an arc, text or a polyline. An image, when set, is drawn before any m_iKind
 * is checked; otherwise kinds 1 to 5 choose the shape. paint draws the element only when it is
 * called for the element's own layer. setClip alternates between two states. For layers below 2,
 * each change widens the scene's dirty rectangle by the element's current bounds, so calling it
 * before and after an edit marks both the old and the new area for repainting.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pict
{
  private Scene scene = null;
  private Image m_img = null;
  public int m_iKind = 0;
  /**
   * A value of -1 skips the fill pass or the outline pass. Any other value is passed to setColor
   * as a packed RGB int.
   */
  public int lineColor = -1, fillColor = -1;
  /**
   * Extra shape parameters: arc width and height for rounded rectangles (kind 2), and start angle
   * and arc angle for arcs (kind 3).
   */
  public int m_iDx = 0, m_iDy = 0;
  public Font m_font = null;
  public char[] m_acText = null;
  private int[] m_aiX = null, m_aiY = null;
  /**
   * Bounding box of the polyline points. It starts at zero, so the box always includes the origin.
   */
  private int minX = 0, maxX = 0, minY = 0, maxY = 0;
  public int m_iX = 0, posY = 0, m_iZ = 0;
  public int m_iW = 0, m_iH = 0;
  private boolean m_bValid = false;
  
  public Pict(Scene scene, int x, int y, int z)
  {
    this.scene = scene;
    m_iX = x;
    posY = y;
    m_iZ = z;
  }
  
  public void paint(Graphics g, int curZ)
  {
    if (curZ == m_iZ)
    {
      if (m_img != null)
      { // Выводим изображение
        g.drawImage(m_img, m_iX, posY, Graphics.LEFT | Graphics.TOP);
      }
      else if (m_iKind == 1)
      { // Выводим прямоугольник
        if (fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillRect(m_iX, posY, m_iW, m_iH);
        }
        if (lineColor != -1)
        {
          g.setColor(lineColor);
          // The outline uses width and height minus one because drawRect covers w+1 by h+1 pixels,
          // which makes the outline match the filled area.
          g.drawRect(m_iX, posY, m_iW - 1, m_iH - 1);
        }
      }
      else if (m_iKind == 2)
      { // Выводим прямоугольник с округлыми углами
        if (fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillRoundRect(m_iX, posY, m_iW, m_iH, m_iDx, m_iDy);
        }
        if (lineColor != -1)
        {
          g.setColor(lineColor);
          g.drawRoundRect(m_iX, posY, m_iW - 1, m_iH - 1, m_iDx, m_iDy);
        }
      }
      else if (m_iKind == 3)
      { // Выводим дугу
        if (fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillArc(m_iX, posY, m_iW, m_iH, m_iDx, m_iDy);
        }
        if (lineColor != -1)
        {
          g.setColor(lineColor);
          g.drawArc(m_iX, posY, m_iW - 1, m_iH - 1, m_iDx, m_iDy);
        }
      }
      else if (m_iKind == 4)
      { // Выводим текст
        // For text, the fill colour paints a background box of m_iW by m_iH, and the text itself
        // is drawn only when lineColor is set.
        if (fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillRect(m_iX, posY, m_iW, m_iH);
        }
        if (lineColor != -1)
        {
          g.setColor(lineColor);
          if (m_font != null)
            g.setFont(m_font);
          if (m_acText != null)
            g.drawChars(m_acText, 0, m_acText.length, m_iX, posY, Graphics.TOP | Graphics.LEFT);
        }
      }
      else if (m_iKind == 5)
      { // Выводим ломаную линию
        if (fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillRect(m_iX, posY, m_iW, m_iH);
        }
        if (lineColor != -1)
        {
          g.setColor(lineColor);
          // Points are shifted so that the minimum corner of the box lands on (m_iX, posY). For
          // points (-5,0) and (10,4) with m_iX 20, minX is -5 and dx is 25, so the first point is
          // drawn at x 20.
          int dx = m_iX - minX;
          int dy = posY - minY;
          for (int i = 1; i < m_aiX.length; i++)
          {
            g.drawLine(m_aiX[i - 1] + dx, m_aiY[i - 1] + dy, m_aiX[i] + dx, m_aiY[i] + dy);
          }
        }
      }
    }
  }
  
  /**
   * Only text elements recompute their size here, and only once both text and font are set. Other
   * kinds keep the size set by shape, setImage or setPoint.
   */
  public void setwh()
  {
    if (m_iKind == 4)
    {
      if (m_acText != null)
      {
        if (m_font != null)
        {
          m_iW = m_font.charsWidth(m_acText, 0, m_acText.length);
          m_iH = m_font.getHeight();
        }
      }
    }
  }
  
  public void setImage(Image img)
  {
    m_img = img;
    m_iW = m_img.getWidth();
    m_iH = m_img.getHeight();
  }
  
  public void setLine(int count)
  {
    m_iKind = 5;
    m_aiX = new int[count];
    m_aiY = new int[count];
    // Resets the bounds to zero for the new point set. Each point must then be filled in by
    // setPoint before paint, because paint reads every array entry.
    maxY = 0;
    minY = 0;
    maxX = 0;
    minX = 0;
  }
  
  public void setPoint(int n, int x, int y)
  {
    m_aiX[n] = x;
    m_aiY[n] = y;
    // The bounds only ever grow and always contain 0. Points (3,2) and (8,6) therefore give m_iW
    // 8, not 5.
    minX = Math.min(minX, x);
    maxX = Math.max(maxX, x);
    minY = Math.min(minY, y);
    maxY = Math.max(maxY, y);
    m_iW = maxX - minX;
    m_iH = maxY - minY;
  }
  
  /**
   * Acts only when m_bValid equals on, then flips it. Scene.pict calls it with true before a
   * change, marking the old bounds, and Scene.repaint calls it with false, marking the new bounds.
   * A repeated call with the same flag does nothing. The scroll offset is added to the top and
   * bottom, and Scene.repaint subtracts it again.
   */
  public void setClip(boolean on)
  {
    if (m_bValid == on)
    {
      if (m_iZ < 2)
      {
        int lineOffset = scene.context.main.canvas.scrollY;
        scene.dirtyLeft = Math.min(scene.dirtyLeft, m_iX);
        scene.dirtyRight = Math.max(scene.dirtyRight, m_iX + m_iW);
        scene.dirtyTop = Math.min(scene.dirtyTop, posY + lineOffset);
        scene.dirtyBottom = Math.max(scene.dirtyBottom, posY + lineOffset + m_iH);
      }
      m_bValid = !m_bValid;
    }
  }
}
