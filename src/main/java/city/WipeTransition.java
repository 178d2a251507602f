/*
 * Reveals the screen through a growing clip rectangle. The constructor places an empty or partial
 * rectangle at the edge, corner or centre chosen by type. Each calc call widens it by the per-axis
 * steps, and setClip applies it to a Graphics until it covers the whole canvas, then returns
 * false.
 */
package city;

import javax.microedition.lcdui.Graphics;

public class WipeTransition
{
    /**
     * Canvas size is captured once at construction; calc clamps the rectangle to it, so a later
     * resize is not seen.
     */
    private int screenWidth = 0, m_iHeight = 0;
    private int clipLeft = 0, clipRight = 0, clipTop = 0, clipBottom = 0;
    /**
     * Pixels added per calc call to each side that is not yet at the canvas edge.
     */
    private int m_iXstep = 0, m_iYstep = 0;

    /**
     * A type outside 1 to 13 leaves the rectangle full-screen, so the first setClip already
     * returns false. Types that grow both ways on an axis halve that axis's step, with at least 1.
     * For example, type 5 on a 240-wide canvas with step 10 grows 5 per side from 120 and fills
     * the width in 24 calls, as type 1 does.
     */
    public WipeTransition(ScriptCanvas canvas, int type, int step)
    {
        screenWidth = canvas.getWidth();
        m_iHeight = canvas.getHeight();
        clipRight = screenWidth;
        clipBottom = m_iHeight;
        m_iYstep = step;
        m_iXstep = step;
        switch (type) {
            case 1: // от левого края
                clipRight = 0;
                break;
            case 2: // от правого края
                clipLeft = screenWidth;
                break;
            case 3: // от верхнего края
                clipBottom = 0;
                break;
            case 4: // от нижнего края
                clipTop = m_iHeight;
                break;
            case 5: // от центра наружу
                m_iYstep = Math.max(1, step/2);
                m_iXstep = m_iYstep;
                clipLeft = clipRight = screenWidth / 2;
                clipTop = clipBottom = m_iHeight / 2;
                break;
            case 6: // от левого верхнего угла
                clipBottom = 0;
                clipRight = 0;
                break;
            case 7: // от левого нижнего угла
                clipRight = 0;
                clipTop = clipBottom;
                break;
            case 8: // от середины левого края
                clipRight = 0;
                clipTop = clipBottom = m_iHeight / 2;
                m_iYstep = Math.max(1, step/2);
                break;
            case 9: // от правого верхнего угла
                clipLeft = screenWidth;
                clipBottom = 0;
                break;
            case 10: // от правого нижнего угла
                clipLeft = screenWidth;
                clipTop = m_iHeight;
                break;
            case 11: // от середины правого края
                clipLeft = screenWidth;
                clipTop = clipBottom = m_iHeight / 2;
                m_iYstep = Math.max(1, step/2);
                break;
            case 12: // от середины верхнего края
                clipLeft = clipRight = screenWidth / 2;
                clipBottom = 0;
                m_iXstep = Math.max(1, step/2);
                break;
            case 13: // от середины нижнего края
                clipLeft = clipRight = screenWidth / 2;
                clipTop = m_iHeight;
                m_iXstep = Math.max(1, step/2);
                break;
        }
    }
    
    /**
     * Every side moves on each call, but a side already at 0 or at the canvas bound stays put, so
     * a wipe from the left only grows clipRight. With step 0, a non-halved axis never grows.
     */
    public void calc()
    {
        clipLeft = Math.max(0, clipLeft - m_iXstep);
        clipRight = Math.min(screenWidth, clipRight + m_iXstep);
        clipTop = Math.max(0, clipTop - m_iYstep);
        clipBottom = Math.min(m_iHeight, clipBottom + m_iYstep);
    }
    
    /**
     * Once width and height reach the canvas size, the Graphics clip is left unchanged and false
     * marks the wipe as finished.
     */
    public boolean setClip(Graphics g)
    {
        int w = clipRight - clipLeft, h = clipBottom - clipTop;
        if (h >= m_iHeight && w >= screenWidth)
            return false;
        g.setClip(clipLeft, clipTop, w, h);
        return true;
    }
}
