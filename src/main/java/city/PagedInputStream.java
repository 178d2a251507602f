/*
 * Reads a list of byte arrays as one continuous stream. m_iPage and offset mark the position and
 * move on to the next array once the current one is used up, passing over empty arrays. The
 * constructor skips a given number of leading bytes.
 */
package city;

import java.io.InputStream;

public class PagedInputStream extends InputStream {

  private byte[][] pages = null;
  private int m_iPage = 0;
  private int offset = 0;

  public PagedInputStream(byte[][] aInput, int skip) {
    pages = aInput;
    skip(skip);
  }

  public int read() {
    if (m_iPage < pages.length) {
      byte[] page = pages[m_iPage];
      if (offset < page.length) {
        // Masked so the byte comes back as 0 to 255 and never collides with -1.
        return (page[offset++] & 0xFF);
      }
      m_iPage++;
      offset = 0;
      return read();
    }
    return -1;
  }

  /**
   * Returns -1 only when the stream is already at its end. For example, with pages of 3 and 5
   * bytes, offset 1 and len 4, it copies 2 bytes from the first page and 2 from the second.
   */
  public int read(byte[] buf, int ofs, int len) {
    if (m_iPage >= pages.length) {
      return -1;
    }
    if (len == 0) {
      return 0;
    }
    byte[] page = pages[m_iPage];
    int avail = page.length - offset;
    if (avail > 0) {
      int done = Math.min(avail, len);
      System.arraycopy(page, offset, buf, ofs, done);
      if (done == len) {
        offset += done;
        return done;
      }
      m_iPage++;
      offset = 0;
      return done + Math.max(0, read(buf, ofs + done, len - done));
    }
    m_iPage++;
    offset = 0;
    return read(buf, ofs, len);
  }

  public long skip(long len) {
    if (m_iPage >= pages.length) {
      return 0;
    }
    if (len == 0) {
      return 0;
    }
    byte[] page = pages[m_iPage];
    int avail = page.length - offset;
    if (avail >= len) {
      int dolen = (int) len;
      offset += dolen;
      return dolen;
    }
    m_iPage++;
    offset = 0;
    // Returns the count actually skipped, which is short when the pages run out; for example,
    // skipping 4 over pages of 3 and 5 leaves offset 1 in the second page.
    return avail + skip(len - avail);
  }

}
