/*
 * Holds a book that is loaded from a record store or built from given data, chunks and images.
 * Each book is a node in a circular list linked through next and prev. loadFromStore and
 * saveToStore share a record layout: a header byte with the chunk count, then the main data, the
 * chunks and the images. init copies the book's lists, info and delivery id into the app settings.
 */
package city;

import javax.microedition.rms.RecordStore;

public final class StoredQuest extends BookBase {

  public StoredQuest next = null;
  public StoredQuest prev = null;
  public boolean looked = false;

  public StoredQuest() {
    // A new node points to itself, forming a one-element ring.
    next = this;
    prev = this;
  }

  public StoredQuest(Main main, int iId, byte[] data, byte[][] aChunks,
    byte[][] aImages
  ) {
    this();
    this.main = main;
    m_iId = iId;
    this.data = data;
    dataChunks = aChunks;
    if (aImages != null) {
      imageLoader = new ImageCache(main);
      images = aImages;
    }
  }

  public boolean init(BookBase source) {
    try {
      // Any exception in these steps makes init return false. If offset 40 is present, the book
      // shares the main book's variables; otherwise it loads its own from 133.
      prepareData();
      variables = (findOffset(40) > 0)
          ? main.book.variables : loadVariables(133);
      main.settings.setInfo(getByteLists(144));
      setList(139, "CHATLIST", 7);
      setList(140, "FORUMLIST", 8);
      setList(141, "MESSAGELIST", 4);
      setList(137, "UIDLIST", 1);
      setList(138, "EMAILLIST", 2);
      setList(143, "SUBJECTLIST", 3);
      setList(142, "ATTACHLIST", 5);
      setList(145, "SSLIST", 9);
      setList(148, "SITELIST", 12);
      setList(147, null, 11);
      loadFlags();
      main.settings.setDeliver(m_iId);
      if (source != null) {
        // stored file contains data from main file source
        if (m_iId == 0) {
          // Takes the source's id only when this book has none (0). When this book has no smiles
          // at offset 38, the source is dropped so loadSmiles gets null.
          m_iId = source.m_iId;
        }
        if (findOffset(38) == -1) {
          // no stored smiles
          source = null;
        }
      }
      loadSmiles(source);
      return true;
    }
    catch (Exception ex) {
    }
    return false;
  }

  // what a book needs before its pages show
  private void prepareData() {
    startPage = getIntValue(0);
    initLayout();
  }

  public void setProperty(Scene page) {
    BookBase book = page.context;
    // The page's book gets the same variables object and a copy of the flags; smiles are loaded
    // lazily on first need.
    book.variables = variables;
    System.arraycopy(flags, 0, book.flags, 0, flags.length);
    Codec.restoreCounter(page);
    if (book.smiles == null) {
      loadSmiles(null);
      book.smiles = smiles;
    }
  }

  private void setList(int pos, String file, int idx) {
    byte[][] aList = getByteLists(pos, true);
    if (aList != null) {
      // A null file name, as for slot 11, converts the list without persisting it.
      main.settings.m_list[idx] = main.settings.cvtAs(aList, file);
    }
  }

  public void loadFromStore(Main main, RecordStore store) throws Exception {
    int iRecords = store.getNumRecords();

    int idx = 1;
    byte[] aHead = store.getRecord(idx++);
    int iChunks = aHead[0] & 0xFF;
    // The count of images is the total minus the chunks, the header and the data record; for
    // example 10 records with 3 chunks leave 5 images.
    int iImages = iRecords - iChunks - 2;

    data = store.getRecord(idx++);
    dataChunks = new byte[iChunks][];

    for (int i = 0; i < dataChunks.length; i++) {
      dataChunks[i] = store.getRecord(idx++);
    }
    if (iImages > 0) {
      imageLoader = new ImageCache(main);
      images = new byte[iImages][];
      for (int i = 0; i < images.length; i++) {
        images[i] = store.getRecord(idx++);
      }
    }
    this.main = main;
    variables = loadVariables(133);
    // Clears "STORE" in the loaded book's variables.
    putStringVar("STORE", null);
    prepareData();
    loadFlags();
    loadSmiles(null);
  }

  public void saveToStore(RecordStore store) throws Exception {
    byte[] aHead = new byte[1];
    // The chunk count is cast to one byte, so it reads back correctly only up to 255 chunks.
    aHead[0] = (byte) dataChunks.length;
    store.addRecord(aHead, 0, aHead.length);
    store.addRecord(data, 0, data.length);
    for (int i = 0; i < dataChunks.length; i++) {
      byte[] aChunk = dataChunks[i];
      store.addRecord(aChunk, 0, aChunk.length);
    }
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        byte[] aImg = images[i];
        store.addRecord(aImg, 0, aImg.length);
      }
    }
  }

  public Scene getStartPage() {
    if (startPage == -1) {
      startPage = getIntValue(0);
    }
    if (startPage == -1) {
      // When the book has no start page of its own, the main book's start page is used.
      return main.book.getStartPage();
    }
    return createPage(startPage);
  }

  public boolean isStartPage(int pos) {
    return (pos == startPage);
  }

}
