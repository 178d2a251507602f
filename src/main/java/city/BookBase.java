/*
 * Holds a loaded book: a flat record table in data, page data split into chunks, image bytes, and
 * lists decoded lazily on first use (commands, conditions, templates, styles, scripts). Records
 * are looked up by id through findOffset, and getIntValue, getBytes and getByteLists read from the
 * offset it returns. Runtime state lives in the variables table and the flags array; conditions,
 * templates and dumpVar read that state together with a Scene's stateBits. followLink turns a link
 * target into a new Scene or a command, and may record undo first.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BookBase {
   protected Main main = null;
   protected byte[] data = null;
   /**
    * Page data as fixed-size blocks; openStream reads across them and getVersion takes the first
    * byte of block 0.
    */
   protected byte[][] dataChunks = null;
   public byte[][] images = null;
   protected byte[][] commands = null;
   protected byte[][] extraCommands = null;
   protected byte[][] templates = null;
   protected byte[][] conditions = null;
   protected byte[][] styles = null;
   protected byte[][] m_aScript = null;
   protected Hashtable variables = null;
   protected ImageCache imageLoader = null;
   public boolean ready = false;
   /**
    * Each entry holds up to 24 flag bits, as filled from 3-byte records by loadFlags and read by
    * getFlagValue.
    */
   public int[] flags = new int[6];
   public Element style = null;
   public SmileSet smiles = null;
   public int m_iId = 0;
   /**
    * Page ids read from records 0, 1 and 39; -1 means not yet read or absent, so the lookup is
    * repeated on each call while it stays -1.
    */
   public int startPage = -1;
   public int helpPage = -1;
   public int m_iLogoOffset = -1;

   public BookBase() {
   }

   public BookBase(Main m) {
      this.main = m;
   }

   public int getVersion() {
      // Zero when no page data is loaded; otherwise the unsigned first byte of the first block.
      return this.dataChunks != null ? this.dataChunks[0][0] & 255 : 0;
   }

   public void resetState() {
      // Variables are rebuilt from record 133 before flags are reloaded, so earlier runtime values
      // are dropped.
      this.variables = this.loadVariables(133);
      this.loadFlags();
   }

   public void loadFlags() {
      // Flags come from records 13 to 18 in order; reading stops at the first missing record and
      // leaves later entries unchanged. A stored value has only 24 bits, so -1 can only mean the
      // record is absent.
      int i = 0;

      while(i < this.flags.length) {
         int v = this.getIntValue(13 + i);
         if (v != -1) {
            this.flags[i++] = v;
         } else {
            return;
         }
      }

   }

   /**
    * Null values are ignored rather than stored, since Hashtable rejects null.
    */
   public static void put(Hashtable ht, String k, Object v) {
      if (v != null) {
         ht.put(k, v);
      }

   }

   /**
    * A null value removes the key, and the table is created on the first non-null put.
    */
   public void put(String k, Object v) {
      if (v == null) {
         if (this.variables != null) {
            this.variables.remove(k);
         }
      } else {
         if (this.variables == null) {
            this.variables = new Hashtable();
         }

         this.variables.put(k, v);
      }

   }

   public void clear() {
      this.variables = new Hashtable();
   }

   public void putStringVar(String name, String s) {
      this.put(name, Codec.encodeString(s));
   }

   public Object get(String name) {
      return this.variables == null ? null : this.variables.get(name);
   }

   /**
    * FLAG is computed from the flags array; any other name is decoded from the stored bytes, and a
    * missing name gives null.
    */
   public String getString(String name) {
      if ("FLAG".equals(name)) {
         return this.getFlag();
      } else {
         byte[] bt = (byte[])this.get(name);
         if (bt != null) {
            char[] chars = Codec.decodeChars(bt, 0, bt.length);
            return new String(chars);
         } else {
            return null;
         }
      }
   }

   /**
    * Joins every flag int with dashes, e.g. flags {1,0,0,0,0,0} give "1-0-0-0-0-0".
    */
   public String getFlag() {
      StringBuffer sb = new StringBuffer();
      int[] iff = this.flags;
      sb.append(String.valueOf(iff[0]));

      for(int i = 1; i < iff.length; ++i) {
         sb.append('-').append(String.valueOf(iff[i]));
      }

      return sb.toString();
   }

   public byte[] getScript(int scriptId) {
      if (this.m_aScript == null) {
         // Record 173 is optional, so a book without scripts leaves m_aScript null and every
         // lookup returns null.
         this.m_aScript = this.getByteLists(173, true);
      }

      if (this.m_aScript != null && scriptId < this.m_aScript.length) {
         byte[] btResult = this.m_aScript[scriptId];
         // a two-byte entry refers to another script by index
         if (btResult.length == 2) {
            // Little-endian index, e.g. bytes 0x05 0x01 give 261; only one level of redirection is
            // followed.
            int newId = (btResult[0] & 255) + ((btResult[1] & 255) << 8);
            if (newId >= this.m_aScript.length) {
               return null;
            }

            btResult = this.m_aScript[newId];
         }

         return btResult;
      } else {
         return null;
      }
   }

   /**
    * Appends " KEY=value" for each variable whose text decodes, with the value escaped; order
    * follows Hashtable enumeration. The variables table must exist here.
    */
   public void appendVariables(StringBuffer out) {
      for(Enumeration ek = this.variables.keys(); ek.hasMoreElements(); ) {
         String key = (String)ek.nextElement();
         String value = this.getString(key);
         if (value != null) {
            out.append(' ').append(key);
            out.append('=');
            out.append(Codec.escapeString(value));
         }
      }

   }

   /**
    * Each entry starts with byte 1 and has the form KEY=value. MASK is the upper 16 bits of
    * stateBits and COUNTER the lower 16; e.g. stateBits 0x00030005 write MASK=3 and COUNTER=5.
    */
   public byte[] dumpVar(Scene scn) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      Codec.writeString("MASK=", out);
      int mask = scn.stateBits >> 16 & 0xFFFF;
      Codec.writeIntText(mask, out);
      out.write(1);
      Codec.writeString("COUNTER=", out);
      int c = scn.stateBits & 0xFFFF;
      Codec.writeIntText(c, out);
      out.write(1);
      Codec.writeString("FLAG=", out);
      Codec.writeString(this.getFlagValue(), out);

      for(Enumeration ek = this.variables.keys(); ek.hasMoreElements(); ) {
         String key = (String)ek.nextElement();
         byte[] value = (byte[])this.get(key);
         // Variable values are already encoded bytes and are copied raw; empty values are skipped.
         if (value != null && value.length != 0) {
            out.write(1);
            Codec.writeString(key, out);
            out.write('=');
            out.write(value, 0, value.length);
         }
      }

      return out.toByteArray();
   }

   public byte[] translateBytes(byte[] bt) {
      SmileSet sm = this.getSmileSet();
      return sm == null ? bt : sm.encodeSmiles(bt);
   }

   /**
    * The book's own smile set takes precedence; otherwise the one held in the global settings is
    * used.
    */
   private SmileSet getSmileSet() {
      if (this.smiles != null) {
         return this.smiles;
      } else {
         return this.main.settings.smiles;
      }
   }

   public Image getSmileImage(int index) {
      SmileSet sm = this.getSmileSet();
      return sm == null ? null : sm.getImage(index);
   }

   /**
    * Uses the book's record 171 when it forms a valid set; otherwise it inherits the parent's set,
    * and with no parent the current set is kept.
    */
   public void loadSmiles(BookBase parent) {
      byte[][] bMS = this.getByteLists(171, true);
      if (bMS != null) {
         SmileSet smSet = new SmileSet(bMS);
         if (smSet.valid) {
            this.smiles = smSet;
            return;
         }
      }

      if (parent != null) {
         this.smiles = parent.smiles;
      }

   }

   public Element getStyle(Element parent, boolean flag, int styleId) {
      byte[] btStyle = null;
      // Style ids are 1-based: id 3 selects styles[2], and 0 or less builds an Element with no
      // style bytes.
      if (styleId > 0) {
         --styleId;
         if (this.styles == null) {
            // Record 163 is read non-optionally, so styles is at least an empty array and the
            // length check below is enough.
            this.styles = this.getByteLists(163);
         }

         if (styleId < this.styles.length) {
            btStyle = this.styles[styleId];
         }
      }

      return new Element(this.main, parent, flag, btStyle);
   }

   public void initLayout() {
      this.clearStyle();
   }

   // the style is built again from the root book's style
   public void clearStyle() {
      // The style id comes from record 35, with 0 when absent; the parent style is the root book's
      // m_styleKp.
      int st = this.getIntValue(35, 0);
      this.style = this.getStyle(this.main.book.m_styleKp, false, st);
      this.setBackgroundStyle(st);
   }

   public void setBackgroundStyle(int st) {
      // Only when no style id is set and record 32 exists: the style becomes a plain background
      // colour, with images and the colour range fields cleared so they do not draw over it.
      if (st == 0) {
         int i = this.getIntValue(32, -1);
         if (i != -1) {
            this.style.defaultColor = 0;
            this.style.backgroundColor = i;
            this.style.normalImageIndex = -1;
            this.style.normalImage = null;
            this.style.pressedImageIndex = -1;
            this.style.pressedImage = null;
            this.style.colorFrom = null;
            this.style.colorTo = null;
         }
      }

   }

   public boolean isTextOnly() {
      // Text-only mode is on when option bit 0x4000 is set in the settings or bit 0 of the first
      // flag word is set in the book.
      return (this.main.settings.m_aiOption[0] & 0x4000) != 0 || (this.flags[0] & 1) != 0;
   }

   public String getMessage() {
      String text = this.getString("MESSAGE");
      if (text == null) {
         return "";
      } else {
         return this.isTextOnly() ? Codec.transliterate(text) : text;
      }
   }

   public boolean isLongMessage() {
      String text = this.getMessage();
      int len = text.length();
      // The length limit is 80 characters when the text has any non-ASCII character and 160
      // otherwise.
      return Codec.hasNonAscii(text) ? len > 80 : len > 160;
   }

   public void loadFromStore(Main m, RecordStore rs) throws Exception {
   }

   public void saveToStore(RecordStore rs) throws Exception {
   }

   /**
    * Gives an estimate of memory use: raw lengths plus 10 bytes of overhead for each block, each
    * image and the object itself.
    */
   public int getSize() {
      int nSize = this.data.length;
      if (this.dataChunks != null) {
         for(int i = 0; i < this.dataChunks.length; ++i) {
            nSize += this.dataChunks[i].length;
            nSize += 10;
         }
      }

      if (this.images != null) {
         for(int i = 0; i < this.images.length; ++i) {
            nSize += this.images[i].length;
            nSize += 10;
         }
      }

      nSize += 10;
      return nSize;
   }

   public Scene getStartPage() {
      int nPageId = this.getIntValue(0);
      return this.createPage(nPageId);
   }

   public Scene getLogo() {
      if (this.m_iLogoOffset == -1) {
         this.m_iLogoOffset = this.getIntValue(39);
      }

      // Falls back to the start page when record 39 is absent.
      return this.m_iLogoOffset == -1 ? this.getStartPage() : this.createPage(this.m_iLogoOffset);
   }

   public boolean isStartPage(int pageId) {
      return false;
   }

   public boolean isProtected(int pageId) {
      return false;
   }

   public boolean isAvailable(int pageId) {
      // Help is hidden while the _HELP_ variable is set, and never offered on the help page
      // itself.
      return this.get("_HELP_") == null && pageId != this.helpPage;
   }

   public boolean hasHelp() {
      if (this.helpPage == -1) {
         this.helpPage = this.getIntValue(1);
      }

      return this.helpPage != -1;
   }

   public boolean hasHelp(int pageId) {
      return this.hasHelp() && this.isAvailable(pageId);
   }

   public Scene getHelp() {
      return this.createPage(this.helpPage);
   }

   public boolean isEnabled(int m) {
      return true;
   }

   public InputStream openStream(int id) {
      return new PagedInputStream(this.dataChunks, id);
   }

   /**
    * The condition text picks how it is tested: "#n" runs script n and is true for a non-empty
    * result; "*NAME" checks that MASK or COUNTER is non-zero, that any flag is set, or that a
    * variable exists; "F:" and "O:" test book flags or settings options; anything else goes to
    * Main. An id outside the list gives false.
    */
   public boolean evalCondition(int id, Scene scn) {
      if (this.conditions == null) {
         this.conditions = this.getByteLists(130);
      }

      String value = this.getStringAt(id, this.conditions);
      if (value != null) {
         char type = value.charAt(0);
         if (type != '#') {
            if (type != '*') {
               if (value.startsWith("F:")) {
                  return Codec.testFlag(value, this.flags);
               } else if (value.startsWith("O:")) {
                  return Codec.testFlag(value, this.main.settings.m_aiOption);
               } else {
                  return this.main.evalCondition(value, scn);
               }
            } else {
               String var = value.substring(1);
               if ("MASK".equals(var)) {
                  int mask = scn.stateBits >> 16 & 0xFFFF;
                  return mask != 0;
               } else if ("COUNTER".equals(var)) {
                  int c = scn.stateBits & 0xFFFF;
                  return c != 0;
               } else if ("FLAG".equals(var)) {
                  return this.getFlagValue().length() > 0;
               } else {
                  Object oVar = this.get(var);
                  return oVar != null;
               }
            }
         } else {
            int scriptId = Codec.parseInt(value.substring(1), -1);
            if (scriptId != -1) {
               byte[] script = this.getScript(scriptId);
               Variant scriptResult = ScriptRunner.evalScript(this.main, scn, script);
               boolean result = !scriptResult.isEmpty();
               // Any error raised by the script is reported after its result has been taken.
               this.main.notifyScriptError();
               return result;
            }
         }
      }

      return false;
   }

   /**
    * Lists the 1-based numbers of set flags, 24 per int; e.g. flags[0]=5 and flags[1]=1 give
    * "1,3,25".
    */
   public String getFlagValue() {
      int[] flags = this.flags;
      StringBuffer out = new StringBuffer();
      boolean first = true;
      int flagNumber = 0;

      // each int holds 24 flags, numbered from 1
      for(int i = 0; i < flags.length; ++i) {
         int bit = flags[i];

         for(int j = 0; j < 24; ++j) {
            ++flagNumber;
            if ((bit & 1) != 0) {
               if (!first) {
                  out.append(',');
               }

               first = false;
               out.append(flagNumber);
            }

            bit >>= 1;
         }
      }

      return out.toString();
   }

   /**
    * Uses the same prefixes as evalCondition, but writes text: script result bytes, variable bytes
    * or text, a fixed pair of answers for F: and O: tests, or Main's own template output. Unknown
    * variables and ids outside the list write nothing.
    */
   public void writeTemplate(int id, Scene scn, ByteArrayOutputStream out) {
      if (this.templates == null) {
         this.templates = this.getByteLists(129);
      }

      String value = this.getStringAt(id, this.templates);
      if (value != null) {
         char type = value.charAt(0);
         if (type == '#') {
            int scriptId = Codec.parseInt(value.substring(1), -1);
            if (scriptId != -1) {
               byte[] script = this.getScript(scriptId);
               Variant scriptResult = ScriptRunner.evalScript(this.main, scn, script);
               byte[] bt = scriptResult.getBytes();
               out.write(bt, 0, bt.length);
               this.main.notifyScriptError();
            }
         } else if (type == '*') {
            String var = value.substring(1);
            Object oVar;
            if ("MASK".equals(var)) {
               int mask = scn.stateBits >> 16 & 0xFFFF;
               oVar = String.valueOf(mask);
            } else if ("COUNTER".equals(var)) {
               int c = scn.stateBits & 0xFFFF;
               oVar = String.valueOf(c);
            } else if ("FLAG".equals(var)) {
               oVar = this.getFlagValue();
            } else {
               // Read directly from the table, so variables must be non-null at this point.
               oVar = this.variables.get(var);
            }

            if (oVar instanceof byte[]) {
               byte[] btV = (byte[])oVar;
               out.write(btV, 0, btV.length);
            } else if (oVar instanceof String) {
               Codec.writeString((String)oVar, out);
            }
         } else if (value.startsWith("F:")) {
            if (Codec.testFlag(value, this.flags)) {
               Codec.writeString("Да", out);
            } else {
               Codec.writeString("Нет", out);
            }
         } else if (value.startsWith("O:")) {
            if (Codec.testFlag(value, this.main.settings.m_aiOption)) {
               Codec.writeString("Да", out);
            } else {
               Codec.writeString("Нет", out);
            }
         } else {
            this.main.writeTemplate(value, scn, out);
         }
      }

   }

   public byte[] getImageBytes(int index) {
      return this.images != null && index < this.images.length ? this.images[index] : null;
   }

   /**
    * Decoded images are cached by index in ImageCache; without a loader no image is built.
    */
   public Image getImage(int index) {
      if (this.imageLoader != null) {
         byte[] b = this.images[index];
         if (b != null) {
            return this.imageLoader.getCachedImage(index, b);
         }
      }

      return null;
   }

   public void followLink(Scene scn, int target, int flags, boolean isSimulation) {
      // Undo is never recorded in simulation or on protected pages.
      boolean recordUndo = !isSimulation && !this.isProtected(scn.index);
      // bits 21-23 hold the operation; all three set marks a command index
      int cmd = target & 0xE00000;
      boolean logic;
      Scene np;
      if (cmd != 0xE00000) {
         // Operation 0 is a plain jump, and only then is a command script run from flags; its
         // result can turn off undo recording.
         logic = (target >> 21 & 7) == 0;
         int id = target & 0x1FFFFF;
         if (logic && flags != 0) {
            recordUndo &= this.runCommandScript(flags, scn);
         }

         if (recordUndo && logic) {
            this.main.undoStack.setUndo(scn);
         }

         // The low 21 bits are the page id and the operation changes the new scene's state; e.g.
         // target 0x200005 opens page 5 with operation 1 applied to stateBits using flags.
         np = this.createPage(scn, id, target >> 21 & 7, flags);
         this.main.setDisplay(np);
      } else {
         // Only the low 20 bits index the command list, and missing or disallowed commands do
         // nothing.
         int id = target & 0xFFFFF;
         String command = this.getCommandString(id);
         if (command == null) {
            return;
         }

         if (!this.isAllowedCommand(isSimulation, command)) {
            return;
         }

         if (recordUndo) {
            this.main.undoStack.setUndo(scn);
         }

         if (command.startsWith("F:")) {
            // F: commands flip a book flag and redisplay the same scene; O: commands flip a
            // settings option and store the options at once.
            Codec.toggleFlag(command, this.flags);
            this.main.setDisplay(scn, 0, true, recordUndo, false);
         } else if (command.startsWith("O:")) {
            Codec.toggleFlag(command, this.main.settings.m_aiOption);
            this.main.settings.storeOption();
            this.main.updateCommand(scn, recordUndo, false);
         } else {
            this.main.elabCommand(command, scn, recordUndo);
         }
      }

   }

   /**
    * Bit 15 of flags marks a script whose index is in the low 14 bits, taken from the scene's
    * context; bit 14 then decides whether undo is recorded. Without bit 15 a script error message
    * is raised, and any exception gives false.
    */
   private boolean runCommandScript(int flags, Scene scn) {
      try {
         if ((flags & 0x8000) != 0) {
            byte[] script = scn.context.getScript(flags & 0x3FFF);
            ScriptRunner.evalScript(this.main, scn, script);
            this.main.notifyScriptError();
            return (flags & 0x4000) != 0;
         }

         String msg = "Необходима смена версии КП";
         ScriptRunner.scriptError(msg, null);
      } catch (Exception e) {
      }

      return false;
   }

   private boolean isAllowedCommand(boolean isSimulation, String value) {
      if (!isSimulation) {
         return true;
      } else {
         // In simulation only these four navigation commands are allowed.
         return "ROOT".equals(value) || "CITY".equals(value) || "TOP".equals(value) || "LEFT".equals(value);
      }
   }

   /**
    * Reads a length-prefixed record (16-bit length, or 32-bit when the 16-bit one is 0) and
    * decodes its contents; a missing record or a read failure gives an empty array.
    */
   public byte[] getBytes(int id) {
      int pos = this.findOffset(id);
      if (pos != -1) {
         int size = this.data[pos++] & 255;
         size |= (this.data[pos++] & 255) << 8;
         if (size == 0) {
            size = this.data[pos++] & 255;
            size |= (this.data[pos++] & 255) << 8;
            size |= (this.data[pos++] & 255) << 16;
            size |= (this.data[pos++] & 255) << 24;
         }

         ByteArrayInputStream in = new ByteArrayInputStream(this.data, pos, size);

         try {
            return Codec.readBytes(in);
         } catch (Exception e) {
         }
      }

      return new byte[0];
   }

   public Scene getPageAt(int id) {
      int nPageId = this.getIntValue(id);
      return nPageId == -1 ? null : this.createPage(nPageId);
   }

   protected Scene createPage(Scene scn, int pageId, int otype, int value) {
      Scene np = new Scene(this, pageId);
      if (scn != null) {
         // The new state is derived from the source scene; with no source scene it keeps Scene's
         // default.
         np.stateBits = Codec.applyOperation(scn.stateBits, otype, value);
      }

      return np;
   }

   protected Scene createPage(int pageId) {
      return this.createPage(null, pageId, 0, 0);
   }

   // Records start with an id byte. Ids without the high bit carry a 3-byte value,
   // the others a block with a 16-bit length (0 means a 32-bit length follows).
   protected int findOffset(int id) {
      // Returns the position just after the matching id byte. E.g. in 00 10 27 00 81 03 00 ..., id
      // 0 gives 1 and id 0x81 gives 5, after skipping the 3-byte value of record 0.
      if (this.data == null) {
         return -1;
      } else {
         int pos = 0;

         while(pos < this.data.length) {
            int cid = this.data[pos++] & 255;
            if (cid == id) {
               return pos;
            }

            if ((cid & 0x80) == 0) {
               pos += 3;
            } else {
               int size = this.data[pos++] & 255;
               size |= (this.data[pos++] & 255) << 8;
               if (size == 0) {
                  size = this.data[pos++] & 255;
                  size |= (this.data[pos++] & 255) << 8;
                  size |= (this.data[pos++] & 255) << 16;
                  size |= (this.data[pos++] & 255) << 24;
               }

               pos += size;
            }
         }

         return -1;
      }
   }

   public int getIntValue(int id) {
      return this.getIntValue(id, -1);
   }

   public int getIntValue(int id, int ifDefault) {
      int pos = this.findOffset(id);
      if (pos == -1) {
         return ifDefault;
      } else {
         // Three bytes little-endian, so values run 0 to 0xFFFFFF; e.g. 10 27 00 gives 10000.
         int mask = this.data[pos++] & 255;
         mask |= (this.data[pos++] & 255) << 8;
         return (this.data[pos] & 255) << 16 | mask;
      }
   }

   protected byte[][] getByteLists(int id) {
      return this.getByteLists(id, false);
   }

   /**
    * The entry count is one byte for blocks with a 16-bit length and two bytes for 32-bit ones,
    * and each entry is then read with Codec.readBytes. A missing or unreadable record gives null
    * when optional, otherwise an empty list.
    */
   protected byte[][] getByteLists(int id, boolean isOptional) {
      int bigOffs = 0;
      int pos = this.findOffset(id);
      if (pos != -1) {
         int size = this.data[pos++] & 255;
         size |= (this.data[pos++] & 255) << 8;
         if (size == 0) {
            size = this.data[pos++] & 255;
            size |= (this.data[pos++] & 255) << 8;
            size |= (this.data[pos++] & 255) << 16;
            size |= (this.data[pos++] & 255) << 24;
            bigOffs = 1;
         }

         ByteArrayInputStream in = new ByteArrayInputStream(this.data, pos, size);

         try {
            int n = bigOffs != 0 ? Codec.readShort(in) : Codec.readByte(in);
            byte[][] l = new byte[n][];

            for(int j = 0; j < n; ++j) {
               l[j] = Codec.readBytes(in);
            }

            return l;
         } catch (Exception e) {
         }
      }

      return isOptional ? null : new byte[0][];
   }

   protected String getCommandString(int index) {
      if (index >= 0) {
         if (this.commands == null) {
            // Both lists are loaded together, since indexes past the main list continue into
            // record 160.
            this.commands = this.getByteLists(128);
            this.extraCommands = this.getByteLists(160);
         }

         byte[][] l = this.commands;
         if (index >= this.commands.length) {
            // E.g. with 10 main commands, index 12 selects extraCommands[2].
            l = this.extraCommands;
            index -= this.commands.length;
         }

         byte[] bt = l[index];
         char[] chars = Codec.decodeChars(bt, 0, bt.length);
         return new String(chars);
      } else {
         return null;
      }
   }

   protected String getStringAt(int id, byte[][] list) {
      if (id >= 0 && id < list.length) {
         byte[] bt = list[id];
         char[] chars = Codec.decodeChars(bt, 0, bt.length);
         return new String(chars);
      } else {
         return null;
      }
   }

   public String getTextById(int id) {
      byte[] bt = this.getBytes(id);
      char[] chars = Codec.decodeChars(bt, 0, bt.length);
      return new String(chars);
   }

   /**
    * Names are upper-cased and values kept as raw bytes, e.g. "hp=10" stores HP with the bytes of
    * "10".
    */
   protected Hashtable loadVariables(int typeId) {
      Hashtable vars = new Hashtable();
      byte[][] l = this.getByteLists(typeId);

      // entries are stored as NAME=value
      if (l.length > 0) {
         for(int i = 0; i < l.length; ++i) {
            byte[] b = l[i];
            int pos = this.indexOfEquals(b);
            int size = b.length - pos - 1;
            // Entries with no '=', an empty name or an empty value are skipped.
            if (pos > 0 && size > 0) {
               char[] nameChars = Codec.decodeChars(b, 0, pos);
               String name = (new String(nameChars)).toUpperCase();
               byte[] value = new byte[size];
               System.arraycopy(b, pos + 1, value, 0, value.length);
               vars.put(name, value);
            }
         }
      }

      return vars;
   }

   private int indexOfEquals(byte[] b) {
      for(int i = 0; i < b.length; ++i) {
         if (b[i] == '=') {
            return i;
         }
      }

      return -1;
   }
}
