/*
 * Holds one page of a book: its text lines as byte rows with inline smiles, and a list of Pict
 * elements that scripts create and edit by index. Every element accessor goes through pict(n),
 * which marks the element's old area dirty. repaint then marks the new areas and asks the canvas
 * to redraw only their union. initOn must reset the dirty bounds before a round of changes.
 * findItem scans the line bytes for smiles and caches the last hit in m_iNum and the item fields,
 * which setItemValue and getSmileInfo then read.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene
{
  /**
   * Both undo links start out pointing at this scene itself.
   */
  public Scene    m_pNextUndo = this, m_pAltUndo = this;
  public BookBase context = null;
  public int      index = 0, itemId = -1;
  public int      m_iScrollY = 0;
  public int      stateBits = 0;
  public Cell     cursorNode = null;
  public Cell[]   nodes = null;
  public Sample   music = null;
  public byte[][] lines = null;
  public int[]    linkTargets = new int[13];
  public int[]    linkValues = new int[13];
  public Element  effect = null;
  public boolean  m_bCursor = false;
  public int      m_iCursor = 0;
  public Vector   m_vPict = null;
  public int      m_iNum = -1;
  /**
   * Cache filled by findItem: line and byte position of the smile's value, its current value and
   * its box and baseline in page coordinates.
   */
  private int     m_iLine, m_iItem, curValue, itemLeft, itemRight, itemTop, itemBottom, itemBase;
  public boolean  m_bRepaint = false;
  public int      dirtyLeft = 0, dirtyRight = 0, dirtyTop = 0, dirtyBottom = 0;
  
  public Scene()
  {
  }

  public Scene(BookBase book, int idx)
  {
    context = book;
    index = idx;
  }

  /**
   * This is an overload, not an override of Object.equals, so collections that call equals(Object)
   * still compare by identity. It compares the context by reference, plus the index and itemId.
   */
  public boolean equals(Scene scene)
  {
    if (scene == null)
      return false;
    if (scene.context != context)
      return false;
    if (scene.index != index)
      return false;
    if (scene.itemId != itemId)
      return false;
    return true;
  }
  
  public int getHeight()
  {
    int h = 0;
    for (int i = 0; i < lines.length; i++)
    {
      // The first byte of each line row is its height, read as unsigned.
      h += lines[i][0] & 0xff;
    }
    return h;
  }
  
  // ---- Смайлы
  public void setItemValue(int id, int value)
  {
    // When the number is already cached this returns early and leaves the cached fields in place.
    // An unknown number throws.
    findItem(id, 0, 0);
    if (value != curValue)
    {
      // Marks the smile's box dirty before the byte is overwritten. The image may change, but the
      // box stays the same.
      setClip();
      // Only the low 8 bits are stored, and the byte is read back as unsigned, so values from 0 to
      // 255 round-trip.
      lines[m_iLine][m_iItem] = (byte)value;
      curValue = value;
    }
  }

  // Возвращает положение и размер смайла
  public int getSmileInfo(int id, int code)
  {
    findItem(id, 0, 0);
    Image img = context.getImage(curValue);
    switch (code)
    {
      case 0: // X - координата левого верхнего угла
        return itemLeft;
      case 1: // Y - координата левого верхнего угла
        // The smile sits on the line's baseline, so its top is the baseline minus the image
        // height. A baseline of 40 and an image height of 12 give 28.
        return itemBase - img.getHeight();
      case 2: // Ширина
        return img.getWidth();
      default: // Высота
        return img.getHeight();
    }
  }

  // ---- Элементы
  public int getPictInfo(int n, int code)
  {
    Pict pict = pict(n);
    switch (code)
    {
      case 0:
        return pict.m_iX;
      case 1:
        return pict.posY;
      case 2:
        return pict.m_iZ;
      case 3:
        return pict.m_iW;
      default:
        return pict.m_iH;
    }
  }
  
  /**
   * The returned value is the new element's index, which all the other element methods take as n.
   * A no of -1 adds an element with no image, to be shaped later.
   */
  public int addPict(int no, int x, int y, int z)
  {
    if (m_vPict == null)
      m_vPict = new Vector();
    Pict pict = new Pict(this, x, y, z);
    if (no != -1)
    {
      Image img = context.getSmileImage(no);
      pict.setImage(img);
    }
    m_vPict.addElement(pict);
    return m_vPict.size() - 1;
  }

  public void shape(int kind, int n, int w, int h, int dx, int dy)
  {
    Pict pict = pict(n);
    pict.m_iKind = kind;
    pict.m_iW = w;
    pict.m_iH = h;
    pict.m_iDx = dx;
    pict.m_iDy = dy;
  }

  public void text(int n, byte[] aoText)
  {
    Pict pict = pict(n);
    pict.m_iKind = 4;
    // A font is assigned only when the element has none, so a font set earlier survives changes to
    // the text.
    pict.m_acText = Codec.decodeChars(aoText, 0, aoText.length);
    if (pict.m_font == null)
      font(n, -1);
    pict.setwh();
  }
  
  public void font(int n, int obj)
  {
    Pict pict = pict(n);
    AppStorage storage = context.main.settings;
    pict.m_font = (obj != -1) ? storage.getFont(obj) : storage.getDefaultFont();
    pict.setwh();
  }

  public void line(int n, int count)
  {
    Pict pict = pict(n);
    pict.setLine(count);
  }

  public void xy(int n, int idx, int x, int y)
  {
    Pict pict = pict(n);
    pict.setPoint(idx, x, y);
  }

  public void color(int n, int lineColor)
  {
    Pict pict = pict(n);
    pict.lineColor = lineColor;
  }

  public void background(int n, int fillColor)
  {
    Pict pict = pict(n);
    pict.fillColor = fillColor;
  }

  public void setPictX(int n, int x)
  {
    Pict pict = pict(n);
    pict.m_iX = x;
  }

  public void setPictY(int n, int y)
  {
    Pict pict = pict(n);
    pict.posY = y;
  }

  public void setPictXY(int n, int x, int y)
  {
    Pict pict = pict(n);
    pict.m_iX = x;
    pict.posY = y;
  }

  public void setPictZ(int n, int z)
  {
    Pict pict = pict(n);
    pict.m_iZ = z;
  }
  
  public void setPictS(int n, int no)
  {
    Pict pict = pict(n); 
    Image img = context.getSmileImage(no);
    pict.setImage(img);
  }
  
  public void paint(Graphics g, int z)
  {
    if (m_vPict != null)
    {
      for (int i = 0; i < m_vPict.size(); i++)
      {
        Pict pict = (Pict)m_vPict.elementAt(i);
        pict.paint(g, z);
      }
    }
  }
  
  public void initOn()
  {
    // Sentinel bounds: dirtyLeft still equal to 1000000 means nothing has been marked since
    // initOn.
    dirtyLeft = dirtyTop = 1000000;
    dirtyRight = dirtyBottom = -1000000;
    m_bRepaint = false;
  }
  
  public void repaint(ScriptCanvas canvas)
  {
    if (m_vPict != null)
    {
      for (int i = 0; i < m_vPict.size(); i++)
      {
        Pict pict = (Pict)m_vPict.elementAt(i);
        pict.setClip(false);
      }
    }
    if (m_bRepaint)
      canvas.repaint();
    else if (dirtyLeft != 1000000)
      canvas.repaint(dirtyLeft - 1, dirtyTop - canvas.scrollY - 1, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
    else
    {
      // Even with nothing dirty, a 1x1 repaint is still requested.
      canvas.repaint(0, 0, 1, 1);
      return;
    }
  }
  
  // Ищет смайл по номеру (no != -1) или по координатам (x, y)
  public int findItem(int no, int x, int y)
  {
    boolean bNo = no != -1;
    if (bNo && m_iNum == no)
      return -1;
    int itemNo = 0;
    int top = 0;
    for (int line = 0; line < lines.length; line++)
    { // Идем по всем строкам
      byte[] ao = lines[line];
      int i = 0;
      int bottom = top + (ao[i++] & 0xff);
      int base = top + (ao[i++] & 0xff);
      int left = 0;
      while (i < ao.length)
      {
        int right = left + (ao[i++] & 0xff);
        int itemCount = ao[i++] & 0xff;
        // A run with a count of 0 has no data bytes and only advances the left edge.
        if (itemCount != 0)
        {
          int code = ao[i] & 0xff;
          if (code == 'z')
          {
            if (bNo)
            {
              if (itemNo == no)
              {
                m_iNum = no;
                m_iLine = line;
                // m_iItem points at the value byte after 'z', which is the byte setItemValue
                // overwrites.
                m_iItem = i + 1;
                curValue = ao[i + 1] & 0xff;
                itemLeft = left;
                itemRight = right;
                itemTop = top;
                itemBottom = bottom;
                itemBase = base;
                return no;
              }
            }
            else if (y >= top && y < bottom && x >= left && x < right)
            {
              m_iNum = itemNo;
              m_iLine = line;
              m_iItem = i + 1;
              curValue = ao[i + 1] & 0xff;
              itemLeft = left;
              itemRight = right;
              itemTop = top;
              itemBottom = bottom;
              itemBase = base;
              return itemNo;
            }
            itemNo++;
          }
          i += itemCount;
        }
        left = right;
      }
      top = bottom;
    }
    // A miss by coordinates returns -1, but a miss by number throws.
    if (!bNo)
      return -1;
    throw new RuntimeException("Смайл с номером " + no + " не найден");
  }

  private Pict pict(int n)
  {
    if (m_vPict == null || n >= m_vPict.size())
      throw new RuntimeException("Элемент с номером " + n + " не найден");
    Pict pict = (Pict) m_vPict.elementAt(n);
    // Because every element accessor passes through here, read-only calls such as getPictInfo also
    // mark the element's area dirty.
    pict.setClip(true);
    return pict;
  }
  
  private void setClip()
  {
    // Uses the smile box cached by the last findItem, so findItem must run first.
    dirtyLeft = Math.min(dirtyLeft, itemLeft);
    dirtyRight = Math.max(dirtyRight, itemRight);
    dirtyTop = Math.min(dirtyTop, itemTop);
    dirtyBottom = Math.max(dirtyBottom, itemBottom);
  }
}
