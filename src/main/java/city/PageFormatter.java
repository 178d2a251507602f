package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageFormatter {
  private Main app = null;
  public BookBase book = null; 
  public Scene page = null; // destination
  //
  private int width = 0;
  private int m_iHeight = 0;
  private int maxIndent = 0;
  private InputStream input = null;
  private Vector lines = new Vector();
  private Vector rows = new Vector();
  private int keyCount = 0;
  private int[] keyIds = new int[100];
  private int[] keyValues = new int[100];
  //
  private byte[] data = null;
  private char[] chars = null; // as data, with enhancements
  private int pos = 0;
  private int totalHeight = 0;
  private Font font = null;
  private int fontIndex = 0;
  private int spaceWidth = 0; // average width of '0' and '-'
  private int defaultSpace = 0;
  private int colorIndex = 1;
  private int indentWidth = 0;
  private boolean alignRight = false;
  private boolean center = false;
  private boolean hanging = false;
  private boolean m_bFirstPara = true;
  private boolean firstLine = true;
  private boolean keyLine = false;
  private int lineAscent = 0;
  private int lineDescent = 0;
  private byte[] lineBuf = new byte[1024];
  private int bufLen = 0;
  private int lineWidth = 0;
  private Element baseStyle = null;
  private Element curStyle = null;
  private int topSpacing = 0;
  private boolean skipLine = false;
  private boolean m_bCursor = false;

  // ===========================================================================
  public PageFormatter (Main main, Scene s, int width, int height) {
    this.app = main;
    this.page = s;
    this.width = width;
    this.m_iHeight = height;
    this.maxIndent = width/3;

    this.book = s.context;
    this.input = book.openStream (s.index);
    s.m_iNum = -1;

    format();
  }

  // ===========================================================================
  private void format() {
    try {
      // read para data from stream

      readData();
      setFontInfo ();
      baseStyle = book.style;
      if (!isEof() && chars[pos] == '\u0007') {
        pos++;
        int iStyle = data[pos++] & 0xFF;
        iStyle |= (data[pos++] & 0x0F) << 8;
        baseStyle = book.getStyle (book.style, false, iStyle);
        page.music = baseStyle.getMedia();
      }

      page.cursorNode = new Cell (baseStyle, 0, 0, 0);
      page.effect = baseStyle;
      page.linkTargets = new int [100];
      page.linkValues = new int [100];
      writeEmptyLine (baseStyle.m_iTop1);

      if ((app.settings.m_aiOption[1] & 1) == 0)
        m_bCursor = (baseStyle.m_iCursorBackground != -1);

      // format a paragraph at a time

      while (!isEof()) {
        curStyle = baseStyle;
        topSpacing = curStyle.m_iTop1;
        skipLine = false;
        int iBefore = totalHeight;
        formatPara();
        writeEmptyLine (curStyle.m_iBottom);

        if (totalHeight != iBefore) {
          int size = lines.size();
          if (size > 0) {
            Cell cell = (Cell)lines.elementAt (size - 1);
            if (iBefore == cell.bottom && !m_bCursor &&
                !keyLine && cell.setY (curStyle, totalHeight))
              continue;
          }

          lines.addElement (new Cell (curStyle,
            iBefore, totalHeight, m_bCursor && keyLine ? keyCount : 0));
        }
      }
    }
    catch (Exception e) {
      // the page keeps what was laid out before the fault, which is shown on it
      app.canvas.notifyError ("Ошибка страницы: " + e);
    }

    // finish up

    page.nodes = new Cell [lines.size()];
    lines.copyInto (page.nodes);

    // white out the remaining space

    int spaceHeight = Math.min (255, Math.max (
      (m_iHeight - totalHeight), baseStyle.m_iBottom));
    writeEmptyLine (spaceHeight);
    page.cursorNode.bottom = totalHeight;

    page.lines = new byte [rows.size()] [];
    rows.copyInto (page.lines);

    page.linkTargets = new int [keyCount];
    page.linkValues = new int [keyCount];
    System.arraycopy (keyIds, 0, page.linkTargets, 0, keyCount);
    System.arraycopy (keyValues, 0, page.linkValues, 0, keyCount);
    page.m_bCursor = m_bCursor;
  }

  // ===========================================================================
  private void readData () throws Exception {
    int count = Codec.readByte (input);
    if (page.itemId < 0 || page.itemId >= count) {
      page.itemId = 0;
      if (count > 1)
        page.itemId = app.getRandom (count);
    }

    skipAlt();
    data = elabIfAndSubst (Codec.readBytes (input));

    if ((app.settings.m_aiOption[0] & 0x8000) == 0)
      data = book.translateBytes (data);

    chars = Codec.decodeChars (data, 0, data.length);
  }

  // ===========================================================================
  /**
   * Substitutes variable data for local references in book, evaluates if/then/else
   */
  private byte[] elabIfAndSubst (byte[] data) throws Exception {
    ByteArrayOutputStream bo =
      new ByteArrayOutputStream (data.length + 1000);
    Stack ifstack = new Stack();
    int i = 0;
    int iSkipCount = 0;

    while (i < data.length) {
      boolean copy = ifstack.empty();
      if (!copy) {
        Condition cond = (Condition)ifstack.peek();
        copy = (cond != null && cond.isTrue());
      }

      byte b = data[i++];
      if (b >= 23 && b <= 30) {
        int len = data[i++] & 0xFF;
        i += len;
      }
      else if (b == 16) {
        int n = data[i++] & 0xFF;
        if (copy)
          ifstack.push (new Condition (book.evalCondition (n, this.page)));
        else
          iSkipCount++; // Condition element would be filtered out anyway
      }
      else if (b == 20) {
        int key = data[i++] & 0xFF;
        key |= (data[i++] & 0xFF) << 8;
        if (copy)
          ifstack.push (new Condition (book.evalCondition (key, this.page)));
        else
          iSkipCount++; // Condition element would be filtered out anyway
      }
      else if (b == 17) {
        int n = data[i++] & 0xFF;
        if (iSkipCount == 0 && !ifstack.isEmpty())
          ((Condition)ifstack.peek()).setElseIf (book.evalCondition (n, this.page));
      }
      else if (b == 21) {
        int key = data[i++] & 0xFF;
        key |= (data[i++] & 0xFF) << 8;
        if (iSkipCount == 0 && !ifstack.isEmpty())
          ((Condition)ifstack.peek()).setElseIf (book.evalCondition (key, this.page));
      }
      else if (b == 18) {
        if (iSkipCount == 0 && !ifstack.isEmpty()) {
          Condition cond = (Condition)ifstack.peek();
          if (cond != null)
            cond.setElse();
        }
      }
      else if (b == 19) {
        if (iSkipCount > 0)
          iSkipCount--;
        else if (!ifstack.isEmpty())
          ifstack.pop();
      }
      else {
        if (copy) {
          if (b == 15) {
            int n = data[i++] & 0xFF;
            book.writeTemplate (n, this.page, bo);
          }
          else if (b == 22) {
            int key = data[i++] & 0xFF;
            key |= (data[i++] & 0xFF) << 8;
            book.writeTemplate (key, this.page, bo);
          }
          else {
            bo.write (b);
            // write operands
            i = writeParam (b, data, i, bo);
          }
        }
        else {
          // write nothing, skip operands
          if (b == 15 || b == 13 || b == 2 || b == 11 || b == 12)
            i++;
          else if (b == 7 || b == 22)
            i += 2;
          else if (b == 8 || b == 14)
            i += 3;
          else if (b == 9)
            i += 5;
        }
      }
    }

    return bo.toByteArray();
  }

  // ===========================================================================
  /**
   * least common denominator for write operations
   */
  public static int writeParam
  (byte b, byte[] data, int i, ByteArrayOutputStream bo) {
    if (b == 13 || b == 2 || b == 11 || b == 12)
      bo.write (data[i++]);
    else if (b == 7 || b == 22)
       { bo.write (data[i++]);
         bo.write (data[i++]); }
    else if (b == 8 || b == 14)
       { bo.write (data[i++]);
         bo.write (data[i++]);
         bo.write (data[i++]); }
    else if (b == 9) {
       bo.write (data[i++]);
       bo.write (data[i++]);
       bo.write (data[i++]);
       bo.write (data[i++]);
       bo.write (data[i++]); }

    return i;
  }

  // ===========================================================================
  private void skipAlt() throws Exception {
    for (int n=0; n < page.itemId; n++) {
      Codec.skipBytes (input);
    }
  }

  // ===========================================================================
  private void setFontInfo() {
    this.font = app.settings.getDefaultFont();
    this.fontIndex = 0;
    this.spaceWidth = (font.charWidth ('0') + font.charWidth ('-')) / 2;
    defaultSpace = spaceWidth;
  }

  private void setFontInfo (int iStyle) {
    this.font = app.settings.getFont (iStyle);
    this.fontIndex = iStyle;
    this.spaceWidth = (font.charWidth ('0') + font.charWidth ('-')) / 2;
  }

  private void applyFont() {
    int n1 = font.getBaselinePosition();
    int n2 = font.getHeight() - n1;

    n1 -= lineAscent;
    if (n1 > 0) lineAscent += n1;
    n2 -= lineDescent;
    if (n2 > 0) lineDescent += n2;
  }

  private boolean isEof() {
    return pos >= data.length;
  }

  private boolean isEop() {
    if (pos >= data.length)
      return true;
    return Codec.isRange4To10 (chars[pos]);
  }

  private boolean isEol() {
    if (pos >= data.length)
      return true;
    return Codec.isRange1To10 (chars[pos]);
  }

  // ===========================================================================
  private void writeEmptyLine (int height) {
    if (height > 0) {
      totalHeight += height;
      byte[] buf = new byte [2];
      buf[0] = (byte)height;
      rows.addElement (buf);
    }
  }

  // ===========================================================================
  private void initLine() {
    lineAscent = 0;
    lineDescent = 0;
    bufLen = 0;
    lineWidth = 0;
    if (indentWidth > 0)
      writeFiller (indentWidth);
  }

  private void writeLine (int offsetX) {
    m_bFirstPara = false;
    if (skipLine) {
      initLine();
      return;
    }

    if (firstLine) {
      firstLine = false;
      lineAscent += topSpacing;
    }

    int height = lineAscent + lineDescent;
    totalHeight += height;

    if (offsetX <= 0) {
      byte[] buf = new byte [bufLen + 2];
      buf[0] = (byte)height;
      buf[1] = (byte)lineAscent;
      System.arraycopy (lineBuf, 0, buf, 2, bufLen);
      rows.addElement (buf);
    }
    else {
      byte[] buf = new byte [bufLen + 4];
      buf[0] = (byte)height;
      buf[1] = (byte)lineAscent;
      buf[2] = (byte)offsetX;
      buf[3] = (byte)0;
      System.arraycopy (lineBuf, 0, buf, 4, bufLen);
      rows.addElement (buf);
    }
    initLine();
  }

  // ===========================================================================
  private void formatPara () {
    boolean keyLine0 = keyLine;
    indentWidth = 0;
    alignRight = false;
    center = false;
    hanging = false;
    keyLine = false;
    firstLine = true;
    initLine();
    // start frontmatter block

    int ch;
    boolean bSpaceCount = false;
    for (;;) {
      if (isEof())
        break;
      ch = chars[pos];

      if (ch == '\n') {
        pos++;
        applyStyleAt (false);
        bSpaceCount = true;
        break;
      }
      else if (ch == '\004') {
        // align right, ignored on Key line
        alignRight = true;
        pos++;
        applyStyleAt (false);
        break;
      }
      else if (ch == '\005') {
        // align center, ignored on Key line
        center = true;
        pos++;
        applyStyleAt (false);
        break;
      }
      else if (ch == '\006') {
        // hanging indent, ignored on Key line
        hanging = true;
        pos++;
        applyStyleAt (false);
        break;
      }
      else if (ch == '\b') {
        // key line
        pos++;
        int key = data[pos++] & 0xFF;
        key |= (data[pos++] & 0xFF) << 8;
        key |= (data[pos++] & 0xFF) << 16;

        applyStyleAt (keyLine0);
        skipLine = (curStyle.flags == 1);
        if (curStyle.leftPadding > 0)
          writeFiller (curStyle.leftPadding);

        writeKey (key, 0);
        indentWidth = lineWidth;
        keyLine = true;
        break;
      }
      else if (ch == '\t') {
        // cursor line
        pos++;
        int key = data[pos++] & 0xFF;
        key |= (data[pos++] & 0xFF) << 8;
        key |= (data[pos++] & 0xFF) << 16;
        int value = data[pos++] & 0xFF;
        value |= (data[pos++] & 0xFF) << 8;

        applyStyleAt (keyLine0);
        skipLine = (curStyle.flags == 1);
        if (curStyle.leftPadding > 0)
          writeFiller (curStyle.leftPadding);

        writeKey (key, value);
        indentWidth = lineWidth;
        keyLine = true;
        break;
      }
      else if (ch == ' ') { // ignore
        pos++;
        bSpaceCount = false;
      }
      else
        break;
    } // terminate frontmatter block
    if (!keyLine && curStyle.leftPadding > 0) {
      int n = curStyle.leftPadding;
      writeFiller (n);
      indentWidth = n;
    }
    if (bSpaceCount) {
      int iSpace = curStyle.itemCount;
      if (iSpace > 0)
        writeFiller (iSpace*defaultSpace);
    }

    formatLine();
    while (!isEop()) {
      formatLine();
    }
  }

  // ===========================================================================
  private void applyStyleAt (boolean useEffect) {
    // style change?
    if (isEof())
      return;

    if (chars[pos] == '\u0007') {
      pos++;
      int i = data[pos++] & 0xFF;
      i |= (data[pos++] & 0x0F) << 8;
      this.curStyle = book.getStyle (this.baseStyle, true, i);
    }
    else
      this.curStyle = book.getStyle (this.baseStyle, true, 0);

    this.topSpacing =
      (useEffect || m_bFirstPara) ? curStyle.m_iTop1 : curStyle.top;
  }

  // ===========================================================================
  private void formatLine() {
    boolean atSpace = false;
    int breakPos = 0;
    int lineStart = 0;
    int len = 0;
    int maxLen = 0;
    int hyphenWidth = 0;

    if (bufLen < 3)
      skipBlank();

    // uses WORD boundaries, with true-type fonts, can't use letter boundaries,
    // wouldn't know how wide 2 letters may be in combination
    // (hyphenation scheme just skipped)

    for (;;) {
      if (isEol())
        break;
      int n = data[pos] & 0xFF;

      if (n == 0) {
        pos++;
        continue;
      }
      if (n == 13) {
        pos++;
        setFontInfo (chars[pos++]);
        continue;
      }
      if (n == 14) {
        colorIndex = (data[pos+1] & 0xFF);
        colorIndex |= (data[pos+2] & 0xFF) << 8;
        colorIndex |= (data[pos+3] & 0xFF) << 16;
        pos += 4;
        continue;
      }
      if (n == 11) {
        if (writeImage (data[pos+1] & 0xFF, false)) {
          pos += 2;
          continue;
        }
        break;
      }
      else if (n == 12) {
        if (writeImage (data[pos+1] & 0xFF, true)) {
          pos += 2;
          continue;
        }
        break;
      }

      atSpace = false;
      breakPos = 0;
      lineStart = pos;
      n = this.width - lineWidth - curStyle.columnWidth;

      // try for last space, hyphen, control code or EOL
      maxLen = n / spaceWidth;
      int len2 = lineStart + maxLen; // start from lineStart
      breakPos = skipText (pos, len2);
      while (breakPos > lineStart) {
        len = getWidth (lineStart, breakPos);
        if (len > n) {
          // doesn't fit
          breakPos = findBreak (lineStart, breakPos);
        }
        else if (breakPos < data.length) {
          len2 = (data[breakPos] & 0xFF);
          if ((len2 & 0xC0) == 0xC0) {
            // hyphen: write word followed by a hyphen
            hyphenWidth = len + spaceWidth;
            if (hyphenWidth > n) {
              // hyphen crossed boundary
              breakPos = findBreak (lineStart, breakPos);
            }
            else {
              // word ends with hyphen, line is done
              writeText (hyphenWidth, lineStart, breakPos, true);
              pos = breakPos;
              atSpace = true;
              break;
            }
          }
          else {
            // break at blank or character boundary
            writeText (len, lineStart, breakPos, false);
            pos = breakPos;
            atSpace = (len2 == ' ');
            break;
          }
        }
        else {
          // break at end-of-array
          writeText (len, lineStart, breakPos, false);
          pos = breakPos;
          atSpace = true;
          break;
        }
      }

      if (lineStart == pos) {
        // word didn't fit, write at least one character
        if (lineWidth > indentWidth)
          break;

        len2 = Math.min (data.length, lineStart + maxLen);
        while (len2 > lineStart) {
          len = getWidth (lineStart, len2);
          if (len <= n) {
            writeText (len, lineStart, len2, false);
            pos = len2;
            break;
          }
          len2--;
        }
        if (pos == lineStart)
          throw new RuntimeException ("formatLine");
        break;
      }

      if (atSpace)
        break;
    } // repeat until full or EOL

    boolean overflow = false;
    boolean bar = false;
    boolean line = false;

    if (!isEof()) {
      int ch = chars[pos];
      if (ch == '\u0001')
        { overflow = true; pos++; }
      else if (ch == '\u0002')
        line = true;
      else if (ch == '\u0003')
        bar = true;
    }

    if (hanging) {
      if (overflow)
        // reset to the style's left padding
        this.indentWidth = curStyle.leftPadding;
      else
        // indent further, up to a third of the page
        this.indentWidth = Math.min (maxIndent, this.indentWidth + 10);
    }
    if (lineAscent + lineDescent > 0) {
      if (alignRight)
        writeLine (this.width - lineWidth - curStyle.columnWidth);
      else if (center)
        writeLine ((this.width - lineWidth - curStyle.columnWidth)/2);
      else
        writeLine (0);
    }
    else
      initLine();

    if (line) {
      pos++;
      int n = data[pos++] & 0xFF;
      writeHR (n);
      writeLine (0);
    }
    else if (bar) {
      pos++;
      int n = data[pos++] & 0xFF;
      writeBar (n);
      writeLine (0);
    }
  }

  // ===========================================================================
  private void skipBlank() {
    while (!isEol()) {
      int b = chars[pos];
      if (b != ' ')
        break;
      pos++;
    }
  }

  private int skipText (int lineStart, int maxPos) {
    int n0 = lineStart;
    int b;

    if (maxPos > data.length)
      maxPos = data.length;

    while (lineStart < maxPos) {
      b = data[lineStart] & 0xFF;

      if (Codec.isBelow32 (b)) {
        n0 = lineStart;
        break;
      }
      if (b == ' ')
        n0 = lineStart;
      else if ((b & 0xC0) == 0xC0)
        n0 = lineStart;
      lineStart++;
    }
    if (lineStart >= data.length)
      n0 = data.length;

    return n0;
  }

  private int findBreak (int lineStart, int breakPos) {
    int b;

    for (;;) {
      if (breakPos <= lineStart)
        return breakPos;

      b = data[--breakPos] & 0xFF;
      if (b == ' ' || (b & 0xC0) == 0xC0)
        return breakPos;
    }
  }

  private int getWidth (int start, int end) {
    return font.charsWidth (chars, start, end - start);
  }

  // ===========================================================================
  private void writeFiller (int w) {
    lineBuf[bufLen++] = (byte)w;
    lineBuf[bufLen++] = (byte)0;
    lineWidth += w;
  }

  private void writeHR (int d) {
    d &= 0x1F;
    lineBuf[bufLen++] = (byte)(width - lineWidth - curStyle.columnWidth);
    lineBuf[bufLen++] = (byte)1;
    lineBuf[bufLen++] = (byte)(0x40 | d);
    lineAscent = 2;
    lineDescent = 0;
    lineWidth = width;
  }

  private void writeBar (int d) {
  }

  private boolean writeKey (int key, int initvalue) {
    int keyCount0 = this.keyCount + 1;
    int i0 = curStyle.getKeyImageNum (keyCount0);
    int i1 = curStyle.getKeyPressedImageNum (keyCount0);
    DigitCell cell = app.digitCell;
    int width = cell.getWidth();
    int descent = cell.getBottom();
    int height = cell.getHeight() - descent;
    Image img = ((i0 != 0) ? book.getImage (i0 - 1) : app.getKeyImage (keyCount0));
    if (img != null) {
      width = img.getWidth() + 5;
      height = img.getHeight() - descent;
    }

    if (width + this.lineWidth > this.width)
      return false;

    lineBuf[bufLen++] = (byte)width;
    lineBuf[bufLen++] = (byte)4;
    keyIds[keyCount] = key;
    keyValues[keyCount++] = initvalue;
    lineBuf[bufLen++] = 96;
    lineBuf[bufLen++] = (byte)keyCount;
    lineBuf[bufLen++] = (byte)i0;
    lineBuf[bufLen++] = (byte)i1;
    int n;
    n = (height - lineAscent);
    if (n > 0)
      lineAscent += n;
    n = (descent - lineDescent);
    if (n > 0)
      lineDescent += n;
    lineWidth += width;
    return true;
  }

  private boolean writeImage (int i, boolean bSmiley) {
    Image img = (bSmiley ? book.getSmileImage (i) : book.getImage (i));
    if (img == null)
      return true; // ignore

    int width = img.getWidth();
    if (lineAscent + lineDescent > 0 && width + lineWidth > this.width)
      return false;

    int n = (img.getHeight() - lineAscent);
    if (n > 0)
      lineAscent += n;
    lineWidth += width;

    lineBuf[bufLen++] = (byte)width;
    if (bSmiley) {
      lineBuf[bufLen++] = (byte)2;
      lineBuf[bufLen++] = 122;
      lineBuf[bufLen++] = (byte)(i & 0xff);
    }
    else {
      lineBuf[bufLen++] = (byte)1;
      lineBuf[bufLen++] = (byte)(i | 0x80);
    }

    return true;
  }

  private void writeText
  (int width, int lineStart, int breakPos, boolean hyphen) {
    writeColor();
    applyFont();

    int len = breakPos - lineStart;

    lineBuf[bufLen++] = (byte)width;
    lineBuf[bufLen++] = (hyphen ? (byte)(len+2) : (byte)(len+1));
    lineBuf[bufLen++] = (byte)fontIndex;
    System.arraycopy (data, lineStart, lineBuf, bufLen, len);
    bufLen += len;
    if (hyphen)
      lineBuf[bufLen++] = (byte)'-';
    lineWidth += width;
  }

  private void writeColor() {
    int color = curStyle.getColor (colorIndex);
    if (m_bCursor || color != 0) {
      lineBuf[bufLen++] = 0;
      lineBuf[bufLen++] = 4;
      lineBuf[bufLen++] = 121;
      lineBuf[bufLen++] = (byte)(color & 0xFF);
      lineBuf[bufLen++] = (byte)((color >>> 8) & 0xFF);
      lineBuf[bufLen++] = (byte)((color >>> 16) & 0xFF);
    }
  }
};
