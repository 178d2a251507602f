/*
 * Keeps up to fifty decoded images, each tagged with an integer key, so that asking again for the
 * same key reuses the decoded Image instead of decoding bytes again. On a miss, getCachedImage
 * decodes the bytes through loadImage and stores the result in the first empty slot, or in a slot
 * picked by the parent's getRandom when no slot is empty.
 */
package city;

import javax.microedition.lcdui.Image;

public
class ImageCache
{
    private static final int I_SIZE = 50;
    private Main m_fcParent = null;

    private Image[]    m_aImg  = new Image[ I_SIZE ];
    /**
     * Parallel to m_aImg. A key counts only while its image slot is non-null, since new entries
     * start at 0 and would otherwise match key 0.
     */
    private int[]      m_aiIdx = new int[ m_aImg.length ];

    //////////////////////////////////////////////////////////////////////////

    public ImageCache( Main fcParent )
    {
        m_fcParent = fcParent;
    }

    //////////////////////////////////////////////////////////////////////////

    public Image getCachedImage( int iIdxData, byte[] abData )
    {
        int iIdxCache = -1;
        Image img = null;

        // search for image in cache:
        for( int i = 0; i < m_aiIdx.length; ++i ) {
            img = m_aImg[ i ];

            if( null == img ) {
                 // remember the first empty slot:
                if( -1 == iIdxCache ) {
                    iIdxCache = i;
                }
            }
            else if( iIdxData == m_aiIdx[ i ] ) {
                // A hit is matched by key alone, so the bytes passed with a known key are ignored.
                return img;
            }
        }

        // image not found in cache:
        img = loadImage( abData );

        // save image onto cache, replacing a random slot if it is full:
        if( null != img ) {
            // Null images are never stored, so a key whose bytes fail to decode is decoded again
            // on every call.
            if( -1 == iIdxCache ) {
                iIdxCache = m_fcParent.getRandom( m_aiIdx.length );
            }

            m_aImg[ iIdxCache ] = img;
            m_aiIdx[ iIdxCache ] = iIdxData;
        }

        return img;
    }

    static
    public Image loadImage( byte[] abImg )
    {
        Image img = null;

        try {
            if( null != abImg ) {
                // Any decode exception is swallowed, so a null result means either null input or
                // undecodable bytes.
                img = Image.createImage( abImg, 0, abImg.length );
            }
        }
        catch( Exception e ) {
        }

        return img;
    }
}
