package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReaderCanvas extends Canvas {
	public Main app = null;
  private MediaPlayerThread controller = null;
  private Image m_img = null;
  private Cell m_background = null;

	/** Creates a new instance of ReaderCanvas */
	public ReaderCanvas() { }

  public ReaderCanvas (MediaPlayerThread controller) {
    this.controller = controller;
  }

  public void setImage (Image img) {
    m_img = img;
    repaint();
  }

  public void setBackground (Cell b) {
    m_background = b;
  }

  protected void paint (Graphics g) {
    if (m_background != null) {
      int option = app.settings.m_aiOption [0];
      m_background.erase (g, 0, option, null, getWidth(), getHeight(), 0);
    }
    else {
      // blank screen if no background
      g.setColor (0x000000);
      g.fillRect (g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    if (m_img != null) {
      // center image
      int x = (getWidth() - m_img.getWidth()) / 2;
      int y = (getHeight() - m_img.getHeight()) / 2;
      g.drawImage (m_img, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  // ===========================================================================
  /**
    * Override in order to receive low-level key events. See definition in parent class for a complete
    * list of key constants.
    * @param keyCode int
    */
  protected void keyPressed (int keyCode) {
    if (controller == null)
      return;
    if (keyCode == Canvas.KEY_NUM2)
      controller.playUpDown (false);
    else if (keyCode == Canvas.KEY_NUM3)
      controller.playUpDown (true);
    else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ||
             keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
      controller.abort();
  }

  protected void hideNotify() {
    if (controller != null)
      controller.abort();
  }
};
