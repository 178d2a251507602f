/*
 * Loads the root book from the bundled resource /data/book.dat and sets its variables and start,
 * help and logo page ids in the constructor. initLayout then builds the root style from
 * /data/style.dat and the global smile set from /data/M_.dat. It also gives the host and path used
 * for requests, chosen by a settings option, and a fatal error screen shown when loading failed.
 * erase resets the variables and flags when a different context takes over.
 */
package city;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class CityBook extends BookBase {
   private boolean loaded = false;
   /**
    * Defaults that the JAD attribute in the constructor can replace; when one is null, the
    * matching book text record is read instead.
    */
   private String hostIp = "203.0.113.10";
   private String hostName = "books.example";
   private String urlPath = "/book-1-10";
   /**
    * The context that last caused a reset; erase does nothing again while the same source stays in
    * use.
    */
   private BookBase lastContext = this;
   public Element m_styleKp = null;

   public CityBook(Main m) {
      super(m);
      // the City-Host setting (a JAD attribute) points the requests elsewhere
      String host = m.getAppProperty("City-Host");
      if (host != null) {
         this.hostIp = host;
      }

      this.loaded = this.loadBook();
      if (this.loaded) {
         this.variables = this.loadVariables(133);
         this.startPage = this.getIntValue(0);
         this.helpPage = this.getIntValue(1);
         this.m_iLogoOffset = this.getIntValue(39);
      }
   }

   public void initLayout() {
      // The root style is built first, since it is the parent for this book's style and for other
      // books' styles through clearStyle.
      this.m_styleKp = this.rootStyle();
      int styleId = this.getIntValue(35, 0);
      this.style = this.getStyle(this.m_styleKp, false, styleId);
      this.setBackgroundStyle(styleId);
      // The global smile set is set before loadSmiles, so this book's own set, when valid,
      // replaces it only for this book.
      this.main.settings.smiles = this.rootSmile();
      this.loadSmiles(null);
   }

   public void erase(BookBase src) {
      // Resets only when the source differs from both this book and the last source; MESSAGE is
      // kept over the reset, while the other variables and the flags are cleared.
      if (src != this && src != this.lastContext) {
         Object msg = this.get("MESSAGE");
         this.variables = new Hashtable();
         this.put("MESSAGE", msg);
         this.flags = new int[4];
         this.lastContext = src;
      }

   }

   public Scene getStartPage() {
      return this.createPage(this.startPage);
   }

   /**
    * Starts a fresh undo history that holds only the start page and replaces Main's history with
    * it.
    */
   public Scene getRootContext() {
      Scene ctx = this.createPage(this.startPage);
      UndoHistory undo = new UndoHistory(this.main);
      undo.setUndo(ctx);
      this.main.undoStack = undo;
      Main.gc();
      return ctx;
   }

   public boolean isStartPage(int pageId) {
      return pageId == this.startPage;
   }

   public boolean isProtected(int pageId) {
      return false;
   }

   public boolean isAvailable(int pageId) {
      return pageId != this.helpPage;
   }

   public String getUrl() {
      if (this.urlPath == null) {
         this.urlPath = this.getTextById(153);
      }

      return this.urlPath;
   }

   public String getHost() {
      // Option bit 8 selects the host name; otherwise the host address is used, and records 152
      // and 151 are their fallbacks.
      if ((this.main.settings.m_aiOption[0] & 8) != 0) {
         if (this.hostName == null) {
            this.hostName = this.getTextById(152);
         }

         return this.hostName;
      } else {
         if (this.hostIp == null) {
            this.hostIp = this.getTextById(151);
         }

         return this.hostIp;
      }
   }

   public Displayable getFatal() {
      System.gc();
      Form f = new Form("Ошибка");
      f.append("Ошибка в приложении. Выберите пункт ПОВТОР или запустите (загрузите) приложение заново.");
      // Error details are shown once and then cleared.
      if (Main.errorInfo != null) {
         f.append(new StringItem("!!!", null));
         f.append(Main.errorInfo);
         Main.errorInfo = null;
      }

      f.setCommandListener(this.main);
      f.addCommand(Main.retryCommand);
      f.addCommand(Main.exitCommand);
      return f;
   }

   public Displayable getError() {
      return this.loaded ? null : this.getFatal();
   }

   protected boolean loadBook() {
      InputStream in = null;
      try {
         in = this.getClass().getResourceAsStream("/data/book.dat");
         // Layout: record data with a 16-bit length (0 means a 32-bit one follows), the page data
         // total as a 32-bit length, then a 16-bit image count with each image preceded by a
         // 32-bit length.
         int n = Codec.readShort(in);
         if (n == 0) {
            n = Codec.readInt32(in);
         }

         byte[] d = new byte[n];
         this.readFully(in, d);
         n = Codec.readInt32(in);
         // page data is split into blocks of 8 KB
         byte[][] dc = new byte[n + 8191 >> 13][];
         int page = 0;

         for(int rb = n; rb > 0; rb -= n) {
            int blockSize = 8192;
            n = Math.min(blockSize, rb);
            byte[] block = new byte[n];
            this.readFully(in, block);
            dc[page++] = block;
         }

         n = Codec.readShort(in);
         byte[][] im = new byte[n][];

         for(int i = 0; i < n; ++i) {
            byte[] img = new byte[Codec.readInt32(in)];
            this.readFully(in, img);
            im[i] = img;
         }

         // Fields are set only after every read succeeds, so a failure returns false and leaves
         // the book empty.
         this.data = d;
         this.dataChunks = dc;
         if (im != null) {
            this.imageLoader = new ImageCache(this.main);
            this.images = im;
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         this.close(in);
      }
   }

   private Element rootStyle() {
      byte[][] lists = this.loadList("/data/style.dat");
      byte[] btStyle = lists != null && lists.length > 0 ? lists[0] : null;
      return new Element(this.main, null, false, btStyle);
   }

   private SmileSet rootSmile() {
      byte[][] smiles = this.loadList("/data/M_.dat");
      if (smiles != null) {
         SmileSet set = new SmileSet(smiles);
         if (set.valid) {
            return set;
         }
      }

      return null;
   }

   /**
    * Reads a 16-bit count followed by that many entries; a missing resource or a read error gives
    * null.
    */
   private byte[][] loadList(String fileName) {
      InputStream in = null;
      try {
         in = this.getClass().getResourceAsStream(fileName);
         if (in == null) {
            return null;
         } else {
            int n = Codec.readShort(in);
            byte[][] l = new byte[n][];

            for(int j = 0; j < n; ++j) {
               l[j] = Codec.readBytes(in);
            }

            return l;
         }
      } catch (Exception e) {
         return null;
      } finally {
         this.close(in);
      }
   }

   private void close(InputStream in) {
      try {
         if (in != null) {
            in.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Repeats reads until the buffer is full, since a single read may return fewer bytes.
    */
   private void readFully(InputStream in, byte[] buf) throws Exception {
      int pos = 0;
      int rb = buf.length;

      int n;
      for(n = 0; rb > 0; rb -= n) {
         n = in.read(buf, pos, rb);
         pos += n;
      }

   }
}
