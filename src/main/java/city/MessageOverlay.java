/*
 * Draws a short text message in a filled box at the bottom corner of the canvas until a deadline
 * passes; calc() and paint() both compare the current time with that deadline and report whether
 * the message is still live.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageOverlay
{
    private static final int I_ONSCREEN   =  1600; // 1.6 sec

    private int screenWidth = 0;
    private int m_iHeight = 0;

    private String      m_sMessage  = null;
    private int         m_iBgColor  = 0;
    private long        expireTime  = 0;
    private boolean     m_bLeft     = false;

    //////////////////////////////////////////////////////////////////////////

    public MessageOverlay( ScriptCanvas canvas, String sMessage, int iBgColor, int iOnScreen )
    {
        try{
            this.screenWidth = canvas.getWidth();
            this.m_iHeight   = canvas.getHeight();
            m_sMessage = sMessage;
            m_iBgColor = iBgColor;
            // A set bit in the first option word puts the box at the bottom-left corner instead of
            // the bottom-right.
            this.m_bLeft = 0 != ( canvas.midlet.settings.m_aiOption[ 0 ] & 0x40000 );

            // Reached only if nothing above threw; otherwise expireTime stays 0 and the overlay
            // counts as expired at once.
            expireTime = System.currentTimeMillis() + iOnScreen;
        }
        catch( Exception e ) {
        }
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean calc()
    {
        return System.currentTimeMillis() <= expireTime;
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean paint( Graphics graphics )
    {
        if( System.currentTimeMillis() > expireTime ) {
            return false;
        }

        Font font1 = Font.getDefaultFont();
        Font font = Font.getFont( font1.getFace(), font1.getStyle() | Font.STYLE_BOLD, font1.getSize() );
        int height = font.getHeight();
        int width  = font.stringWidth( m_sMessage );
        // Right alignment example: screen width 240 and text 60 wide give x 180; the box covers
        // the last font-height row of the screen.
        int x = this.m_bLeft ? 0 : this.screenWidth - width;
        int y = this.m_iHeight - height;

        Image     bufferedImage = Image.createImage( width, height );
        graphics.setColor( m_iBgColor );
        graphics.fillRect( x, y, width, height );
        graphics.setColor( 0xffffff );
        graphics.setFont( font );
        graphics.drawString( m_sMessage, x, y, Graphics.TOP | Graphics.LEFT );

        return true;
    }

}
