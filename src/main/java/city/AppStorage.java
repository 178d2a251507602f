/*
 * Keeps the application's settings, lists and saved books in MIDP record stores and mirrors them
 * in fields. The constructor loads the read counter, options, font flags, audio byte, the INFO
 * list and the string lists, and ignores any failure. Single values go through store and
 * readRecord, which keep one record per store. Lists go through storeList and loadList, with one
 * record per entry. Books are saved under "F_" plus an id taken from m_sdir, through writeQuest
 * and readQuest, and font and audio changes are written back as soon as they are made.
 */
package city;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class AppStorage {

  /**
   * Output value for each audio level index 0 to 10; getAudioLevel clamps the index to 10, so the
   * 11 entries are never overrun.
   */
  static public int[] m_aiAudioLevel = new int [] { 0, 15, 20, 30, 40, 50, 60, 70, 80, 90, 100};

  private Main app = null;
  public  StoredItemList m_sdir = null;
  /**
   * Tag bits as read by getFont: 0x08 small and 0x10 large are the only ones the setters touch.
   * Persisted as a single byte in the FONT store.
   */
  private int fontFlags  = 0x0;
  private Font m_font    = null;
  /**
   * Raw INFO entries; entries 0 and 1 are read by getRegisterInfo, and writeInfo falls back to
   * fixed text when entry 2 is missing.
   */
  public  byte[][] m_info = null;
  private int  m_iDeliver = 0;
  private int  m_iRead  = 0;
  /**
   * String lists by slot; the constructor fills slots 1 to 5, 7, 8, 9 and 12, and a null slot
   * means the list is absent or empty.
   */
  public  String m_list[][] = new String [16][];
  /**
   * Each option is persisted as 3 bytes, so only its low 24 bits survive a store and load.
   */
  public  int m_aiOption[] = new int[2];
  /**
   * Low 4 bits hold the level index and bit 0x10 holds the repeat flag; the default 10 means top
   * level with repeat off.
   */
  private int m_iAudio  = 10;
  public SmileSet smiles = null;

  public AppStorage(Main appin) {
    try {
      app = appin;

      loadRead();
      loadOption();
      loadFont();
      loadAudio();

      m_info = loadList("INFO");
      m_list = new String[16][];

      m_sdir = new StoredItemList(app, this, "DIR");
      // A null name converts the loaded list without writing it back.
      m_list[ 1] = cvtAs( loadList("UIDLIST"),    null);
      m_list[ 2] = cvtAs( loadList("EMAILLIST"),  null);
      m_list[ 3] = cvtAs( loadList("SUBJECTLIST"),null);
      m_list[ 4] = cvtAs( loadList("MESSAGELIST"),null);
      m_list[ 5] = cvtAs( loadList("ATTACHLIST"), null);
      m_list[ 7] = cvtAs( loadList("CHATLIST"),   null);
      m_list[ 8] = cvtAs( loadList("FORUMLIST"),  null);
      m_list[ 9] = cvtAs( loadList("SSLIST"),     null);
      m_list[12] = cvtAs( loadList("SITELIST"),   null);
    } catch (Throwable t) {
    }
  }

  /**
   * Deletes every store except INFO and then resets the fields. resetFont writes the FONT store
   * again, so after this call FONT exists with flags 0. The first option becomes 0x10000 here,
   * while loadOption's default is 0x90000.
   */
  public void erase() {
    String[] sAll = RecordStore.listRecordStores();
    if (sAll != null) {
      for (int i = 0; i < sAll.length; i++) {
        String sFile = sAll[i];
        if (!"INFO".equals(sFile)) {
          delete(sFile);
        }
      }
    }
    m_aiOption    = new int[2];
    m_aiOption[0] = 0x10000;
    m_iAudio      = 10;
    m_list        = new String[16][];
    fontFlags     = 0x0;
    resetFont();
    m_sdir.erase();
  }

  public void erasecache() {
    String[] sAll = RecordStore.listRecordStores();
    if (sAll != null) {
      for (int i = 0; i < sAll.length; i++) {
        String sFile = sAll[i];
        // Only stores whose names start with "Q_" are removed.
        if (sFile.startsWith("Q_")) {
          delete(sFile);
        }
      }
    }
  }

  public void eraselist() {
    // Deletes the nine list stores the constructor reads; the in-memory slots are all cleared
    // below.
    delete("CHATLIST");
    delete("FORUMLIST");
    delete("MESSAGELIST");
    delete("UIDLIST");
    delete("EMAILLIST");
    delete("SUBJECTLIST");
    delete("ATTACHLIST");
    delete("SSLIST");
    delete("SITELIST");
    m_list        = new String[16][];
  }

  public void setInfo(byte[][] aaInfo) {
    // An empty array is ignored, so the previous info stays in memory and on disk.
    if (aaInfo.length > 0) {
      m_info = aaInfo;
      storeList(aaInfo, "INFO");
    }
  }

  public void storeMessage(String sLastMessage) {
    byte[] aData = Codec.encodeString(sLastMessage);
    if (aData != null) {
      store("MESSAGE", aData);
    }
  }

  public byte[] loadMessage() {
    return readRecord("MESSAGE");
  }

  public void delete(String sRsName) {
    try {
      RecordStore.deleteRecordStore(sRsName);
    }
    catch (Exception ex) {
      // no such store
    }
  }

  /**
   * When sText is given, the raw list is persisted under that name before conversion. Null or
   * empty input returns null, so the slot is cleared rather than holding an empty array.
   */
  public String[] cvtAs(byte[][] aaInfo, String sText) {
    if (aaInfo == null) {
      return null;
    }
    if (sText != null) {
      storeList(aaInfo, sText);
    }
    if (aaInfo.length > 0) {
      String[] aList = new String[aaInfo.length];
      for (int i = 0; i != aList.length; ++i) {
        byte[] aInfo = aaInfo[i];
        aList[i] = Codec.toString(aInfo, 0, aInfo.length);
      }
      return aList;
    }
    return null;
  }

  public String writeQuest(BookBase book, String rsName) {
    // Deleting first makes saveToStore add its records to an empty store.
    delete(rsName);
    Main.gc();
    String sMessage = null;
    // Records the last step reached for the error text: 0 open, 1 size check, 2 save, 3 close.
    int iErrorPart = 0;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(rsName, true);
      iErrorPart = 1;
      int iAvail = store.getSizeAvailable() - 1000;
      int iLength = book.getSize();
      // Keeps 1000 bytes in reserve; for example 51000 available and a 20000-byte book gives
      // (50000-20000)/1024 = 29 K left.
      int iLeftKB = (iAvail - iLength) / 1024;
      if (iAvail > iLength) {
        iErrorPart = 2;
        book.saveToStore(store);
        // makeStore checks for the "OK" prefix to tell success from failure.
        sMessage = "OK, свободно: " + iLeftKB + "K";
      }
      else {
        sMessage = "Нет места(" + iLeftKB + "K)";
      }
      iErrorPart = 3;
      store.closeRecordStore();
    }
    catch (Exception ex) {
      sMessage = "Ошибка-" + iErrorPart;
      closeQuietly(store);
    }
    return sMessage;
  }

  public BookBase readQuest(String rsName) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(rsName, false);
      StoredQuest book = new StoredQuest();
      book.loadFromStore(app, store);
      store.closeRecordStore();
      // A loaded book that has offset 40 shares the current main book's variables instead of
      // keeping its own.
      if (book.findOffset(40) > 0) {
        book.variables = app.book.variables;
      }
      return book;
    }
    catch (Exception ex) {
      closeQuietly(store);
      return null;
    }
  }

  // a store left open by a failed step; closing one already closed fails harmlessly
  static void closeQuietly(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ex) {
    }
  }

  public String getOption() {
    StringBuffer buf = new StringBuffer();
    // Joins the options with '-', so {0x90000, 5} gives "589824-5".
    buf.append(String.valueOf(m_aiOption[0]));
    for (int i = 1; i < m_aiOption.length; i++) {
      buf.append('-').append(String.valueOf(m_aiOption[i]));
    }
    return buf.toString();
  }

  public int storeOption() {
    byte[] aList = new byte[m_aiOption.length * 3];
    int idx = 0;
    for (int i = 0; i < m_aiOption.length; i++) {
      int data = m_aiOption[i];
      // Little-endian, three bytes per option; the result is the free space that store reports.
      aList[idx++] = (byte) (data & 0xFF);
      aList[idx++] = (byte) ((data >>> 8) & 0xFF);
      aList[idx++] = (byte) ((data >>> 16) & 0xFF);
    }
    return store("OPTION", aList);
  }

  public void loadOption() {
    byte[] aList = readRecord("OPTION");

    // This default for the first option is kept only when the record is missing or is not exactly
    // 6 bytes long.
    m_aiOption[0]  = 0x90000;

    if ((aList != null) && (aList.length == m_aiOption.length * 3)) {
      int idx = 0;
      for (int i = 0; i < m_aiOption.length; i++) {
        int by0 = aList[idx++] & 0xFF;
        int by1 = aList[idx++] & 0xFF;
        int by2 = aList[idx++] & 0xFF;
        m_aiOption[i] = (by2 << 16) | (by1 << 8) | by0;
      }
    }
  }

  public void writeStoreNum(ByteArrayOutputStream sstream) {
    int iCount = m_sdir.getSize();
    Codec.writeIntText(iCount, sstream);
  }

  public void selectStore(String sName, Scene page, boolean bCompact) {
    // Shows the saved book's logo, or else its start page. If the name has an id but the book
    // cannot be read, its directory entry is dropped and the given page is shown instead.
    int iId = m_sdir.findId(sName);
    if (iId != -1) {
      // is in storage
      BookBase book = readQuest("F_" + iId);
      if (book != null) {
        // storage book read
        Scene store = book.getLogo();
        if (store == null) {
          store = book.getStartPage();
        }
        Codec.restoreCounter(store);
        app.updateCommand(store, false, false);
        return;
      }
      // failed read from storage
      m_sdir.delete(sName);
    }
    app.updateCommand(page, bCompact, false);
  }

  public void deleteStore(String sLabel, Scene page, boolean bCompact) {
    // The store is deleted only when the label had a directory id.
    int iId = m_sdir.delete(sLabel);
    if (iId != -1) {
      // is saved in storage
      delete("F_" + iId);
    }
    app.updateCommand(page, bCompact, false);
  }

  public void eraseStore(Scene page, boolean bCompact) {
    String[] sAll = RecordStore.listRecordStores();
    if (sAll != null) {
      for (int i = 0; i < sAll.length; i++) {
        String sFile = sAll[i];
        // Deletes every saved book store and then empties the directory that points to them.
        if (sFile.startsWith("F_")) {
          delete(sFile);
        }
      }
    }
    m_sdir.erase();
    app.canvas.notifyMessage("Очищено");
    app.updateCommand(page,  bCompact, true);
  }

  public void makeStore(Scene page, boolean bCompact, BookBase book) {
    // The store name comes from the page's "STORE" variable; without it, or without a book,
    // nothing is saved.
    String sStore = page.context.getString("STORE");
    if (sStore != null) {
      // store name is known/available
      if (book != null) {
        // contructed book available
        String sMessage = writeQuest(book, "F_" + m_sdir.getId(sStore, true));
        if (sMessage.startsWith("OK")) {
          // stored, do message
          app.canvas.notifyMessage(sMessage);
        }
        else{
          // problem, clean up
          m_sdir.delete(sStore);
          app.canvas.notifyError(sMessage);
        }
      }
    }
    app.updateCommand(page, bCompact, false);
  }

  public void setRegisterInfo(String sUserName, String sEmail) {
          // Only the fields change, not the INFO store, and entry 2 is the same array as entry 0.
          m_info    = new byte[3][];
          m_info[0] = sUserName.getBytes();
          m_info[1] = sEmail.getBytes();
          m_info[2] = m_info[0];
  }

  public String getRegisterInfo() {
    // Both parts are decoded with the platform default charset and joined with no separator.
    return (m_info != null) ? new String(m_info[0]) + new String(m_info[1]) : null;
  }

  public void writeInfo(ByteArrayOutputStream sresp, int num) {
    byte[] aInfo = null;
    // Writes nothing when num is out of range, except for num 2, which falls back to fixed text.
    if ((m_info != null) && (num < m_info.length)) {
      aInfo = m_info[num];
    }
    if (aInfo != null) {
      sresp.write(aInfo, 0, aInfo.length);
    }
    else if (num == 2) {
      Codec.writeString("Читатель", sresp);
    }
  }

  public void setDeliver(int iDeliver) {
    // Values of zero or less are ignored.
    if (iDeliver > 0) {
          m_iDeliver  = iDeliver;
    }
  }

  public void setRead(int iRead) {
          // Unlike setDeliver, this value is also persisted to READ.
          m_iRead  = iRead;
    storeRead(iRead);
  }

  public String getDeliver() {
    // Gives deliver and read joined by a colon, for example "5:3".
    return String.valueOf(m_iDeliver) + ':'
        + String.valueOf(m_iRead);
  }

  public String getFromMessageId() {
    return null;
  }

  public int getAudioLevelIndex() {
    return m_iAudio & 0xF;
  }

  public int getAudioLevel() {
    // The clamp covers stored bytes whose low bits hold 11 to 15; index 3, for example, yields 30.
    int iLevel = Math.min(10, m_iAudio & 0xF);
    return m_aiAudioLevel[iLevel];
  }

  public void incAudioLevel() {
    int iSave = m_iAudio & 0xF;
    int iLevel = Math.min(10, iSave + 1);
    if (iLevel != iSave) {
      // Keeps the repeat bit, and writes to storage only when the level actually changed.
      m_iAudio = (m_iAudio & 0x10) | iLevel;
      storeAudio();
    }
  }

  public void decAudioLevel() {
    int iSave = m_iAudio & 0xF;
    int iLevel = Math.max(0, iSave - 1);
    if (iLevel != iSave) {
      m_iAudio = (m_iAudio & 0x10) | iLevel;
      storeAudio();
    }
  }

  public boolean isAudioRepeat() {
    return (m_iAudio & 0x10) != 0;
  }

  public void toggleAudioRepeat() {
    m_iAudio = m_iAudio ^ 0x10;
    storeAudio();
  }

  public Font getDefaultFont() {
    if (m_font == null) {
      m_font = getFont(fontFlags);
    }
    return m_font;
  }

  public Font getFont(int iTags) {
    // Starts from the cached font, or the device default when none is cached. Tag bits select the
    // output: 0x20 monospace, 0x10 or 0x08 size, 0x01 bold, 0x02 italic, 0x04 underline. For
    // example, tags 0x11 with no cached font give a large bold font in the default face.
    Font font = (m_font != null) ? m_font : Font.getDefaultFont();
    int iSize = font.getSize();
    int iFace = font.getFace();

    int iOptions = m_aiOption[0];

    if ((iTags & 0x20) != 0) {
      iFace = Font.FACE_MONOSPACE;
    }

    // option bit 0x2000 keeps the size of an already chosen font
    if (   (m_font == null)
        || ((iOptions & 0x2000) == 0)
    ) {
      if ((iTags & 0x10) != 0) {
        iSize = Font.SIZE_LARGE;
      }
      else if ((iTags & 0x08) != 0) {
        iSize = Font.SIZE_SMALL;
      }
    }

    int iStyle = Font.STYLE_PLAIN;
    if ((iTags & 0x01) != 0) {
      iStyle |= Font.STYLE_BOLD;
    }
    // option bit 0x1000 suppresses italics
    if (    ((iTags & 0x02) != 0)
        && ((iOptions & 0x1000) == 0)) {
      iStyle |= Font.STYLE_ITALIC;
    }
    if ((iTags & 0x04) != 0) {
      iStyle |= Font.STYLE_UNDERLINED;
    }
    font = Font.getFont(iFace, iStyle, iSize);
    return font;
  }

  public void setSmall() {
    // Clears both size bits so that small and large are never set together.
    fontFlags &= ~0x18;
    fontFlags |= 0x08;
    resetFont();
  }

  public void setBig() {
    fontFlags &= ~0x18;
    fontFlags |= 0x10;
    resetFont();
  }

  public void setNormal() {
    fontFlags &= ~0x18;
    resetFont();
  }

  public boolean isBig() {
    return (fontFlags & 0x10) != 0;
  }

  public boolean isSmall() {
    return (fontFlags & 0x08) != 0;
  }

  private void resetFont() {
    // Clearing the cache first makes getFont start from the device default and apply the size
    // tags, even when option 0x2000 is set.
    m_font = null;
    m_font = getFont(fontFlags);
    // The canvas can be absent, so only the cache and the store are updated then.
    if (app.canvas != null) {
      app.canvas.setFont(m_font);
    }
    storeFont();
  }

  private byte[][] loadList(String sFile) {
    try {
      RecordStore store = RecordStore.openRecordStore(sFile, false);
      // Record ids start at 1. A store that exists but has no records yields an empty array, which
      // cvtAs turns into null. Any failure deletes the store and returns null.
      byte[][] aList = new byte[store.getNumRecords()][];
      for (int i = 0; i < aList.length; i++) {
        aList[i] = store.getRecord(i + 1);
      }
      store.closeRecordStore();
      return aList;
    }
    catch (Exception ex) {
    }
    delete(sFile);
    return null;
  }

  public void storeList(byte[][] aList, String sFile) {
    delete(sFile);
    if (aList.length > 0) {
      try {
        RecordStore store = RecordStore.openRecordStore(sFile, true);
        // Keeps a 1000-byte reserve and stops adding entries once it would be used up, so a long
        // list can be saved only in part.
        int iAvail = store.getSizeAvailable() - 1000;
        for (int i = 0; i != aList.length; ++i) {
          byte[] aData = aList[i];
          iAvail -= aData.length;
          if (iAvail < 0) {
            break;
          }
          store.addRecord(aData, 0, aData.length);
        }
        store.closeRecordStore();
      }
      catch (Exception ex) {
      }
    }
  }

  private void loadRead() {
    byte[] aList = readRecord("READ");
    if (aList != null) {
      int idx = 0;
      // Little-endian 4 bytes; the value is loaded into both the deliver and the read counters.
      int by0 = aList[idx++] & 0xFF;
      int by1 = aList[idx++] & 0xFF;
      int by2 = aList[idx++] & 0xFF;
      int by3 = aList[idx++] & 0xFF;
          by3 <<= 24;
      by2 <<= 16;
      by1 <<= 8;
      m_iDeliver = m_iRead = by3 | by2 | by1 | by0;
    }
  }

  private void storeRead(int iRead) {
    byte[] aList = new byte[4];
    int idx = 0;
    aList[idx++] = (byte) (iRead & 0xFF);
    aList[idx++] = (byte) ((iRead >>>  8) & 0xFF);
    aList[idx++] = (byte) ((iRead >>> 16) & 0xFF);
    aList[idx++] = (byte) ((iRead >>> 24) & 0xFF);
    store("READ", aList);
  }

  private void loadFont() {
    byte[] aList = readRecord("FONT");
    if (aList != null) {
      // The byte is sign-extended, and only the low flag bits are tested.
      fontFlags = aList[0];
    }
  }

  private void storeFont() {
    byte[] aList = new byte[1];
    aList[0] = (byte) fontFlags;
    store("FONT", aList);
  }

  private void loadAudio() {
    byte[] aList = readRecord("AUDIO");
    if (aList != null) {
      m_iAudio = aList[0];
    }
    else {
      m_iAudio = 10;
    }
  }

  private void storeAudio() {
    byte[] aList = new byte[1];
    aList[0] = (byte) m_iAudio;
    store("AUDIO", aList);
  }

  public boolean exists(String name) {
    try {
      // Opens without creating, so a missing store ends up in the catch.
      RecordStore store = RecordStore.openRecordStore(name, false);
      store.closeRecordStore();
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  public byte[] readRecord(String rsName) {
    try {
      RecordStore store = RecordStore.openRecordStore(rsName, false);
      // Only a store with one non-empty record counts. Anything else, including a store with
      // several records, is deleted and null is returned.
      if (store.getNumRecords() == 1) {
        byte[] data = store.getRecord(1);
        if (data.length > 0) {
          store.closeRecordStore();
          return data;
        }
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      // not found exception
    }
    delete(rsName);
    return null;
  }

  public int store(String rsName, byte[] aData) {
    int iAvail = 0;
    try {
      RecordStore store = RecordStore.openRecordStore(rsName, true);
      // Keeps 200 bytes in reserve. Record 1 is added or overwritten only when the data fits. The
      // return value is the reserve-adjusted free space, or 0 when the open fails.
      iAvail = store.getSizeAvailable() - 200;
      if (iAvail > aData.length) {
        if (store.getNumRecords() == 0) {
          store.addRecord(aData, 0, aData.length);
        }
        else {
          store.setRecord(1, aData, 0, aData.length);
        }
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      // no space/size
    }
    return iAvail;
  }

}
