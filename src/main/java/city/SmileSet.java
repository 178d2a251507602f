/*
 * Parses smiley records into parallel arrays of trigger words and images, then rewrites text so
 * that each word matching a trigger becomes byte 12 followed by that trigger's index. Each record
 * holds a length read by Codec.readShort (counted as two bytes), the image bytes, and then words,
 * each prefixed by a one-byte length, that all share that image. In encodeSmiles, control bytes
 * and their parameters pass through PageFormatter.writeParam untouched, and each word bounded by
 * spaces or control bytes goes to trySmile. The flag valid is cleared when the parsing throws or
 * yields no words, and it also stays false when the input is null.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SmileSet
{
    public byte[][]     m_aSmile  = null;
    public Image[]      m_aImage  = null;
    public boolean      valid     = false;

    //////////////////////////////////////////////////////////////////////////

    public SmileSet( byte[][] abSmile )
    {
        if( null != abSmile ) {
            this.valid = true;
            try {
                Vector vW = new Vector();
                Vector vI = new Vector();

                for( int i = 0; i < abSmile.length; i++ ) {
                    byte[]              ab        = abSmile[ i ];
                    int                 len_b     = ab.length;
                    ByteArrayInputStream stream_b = new ByteArrayInputStream( ab );

                    int len_img = Codec.readShort( stream_b );
                    // len_b counts the unread bytes of the record. Example: a 109-byte record with
                    // a 100-byte image and words of 2 and 3 bytes leaves 7, then 4, then 0, which
                    // ends the word loop.
                    len_b -= 2;
                    byte[] ab_img = new byte[ len_img ];
                    stream_b.read( ab_img, 0, len_img );
                    len_b -= len_img;
                    Image img = Image.createImage( ab_img, 0, len_img );

                    for( ; len_b > 0; ) {
                        int len_w = Codec.readByte( stream_b );
                        len_b -= 1;
                        byte[] ab_w = new byte[ len_w ];
                        stream_b.read( ab_w, 0, len_w );
                        len_b -= len_w;
                        vW.addElement( ab_w );
                        // All words of one record share the same Image, so m_aImage[i] is the
                        // picture for m_aSmile[i].
                        vI.addElement( img  );
                    }
                }

                int len = vW.size();

                if( 0 == len ) {
                    this.valid = false;
                }
                else {
                    this.m_aSmile = new byte[ len ][];
                    this.m_aImage = new Image[ len ];
                    vW.copyInto( this.m_aSmile );
                    vI.copyInto( this.m_aImage );
                }
            }
            catch( Exception e ) {
                this.valid = false;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    public
    Image getImage( int index )
    {
        // An index at or past the end gives null instead of an exception.
        if( index < this.m_aImage.length ) {
            return this.m_aImage[ index ];
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////

    public byte[]
    encodeSmiles( byte[] abIn )
    {
        // A startWord of -1 means no word is pending, and bSpace records that the last byte ended
        // a word.
        int startWord = -1;
        boolean bSpace = true;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        int i = 0;
        for( ; i < abIn.length; ) {
            int i_b = 0xff & abIn[ i ];

            // Bytes below 32 are control codes. They end any pending word and are copied, and
            // writeParam copies their parameter bytes and returns the index where scanning
            // resumes.
            if( i_b < 32 ) {
                if( -1 != startWord ) {
                    trySmile( abIn, startWord, i - startWord, os );
                }

                startWord = -1;
                bSpace = true;
                os.write( i_b );
                ++ i;

                // copy parameters without encoding:
                i = PageFormatter.writeParam( (byte)i_b, abIn, i, os );
            }
            else {
                if( 32 == i_b ) {
                    if( -1 != startWord ) {
                        trySmile( abIn, startWord, i - startWord, os );
                        startWord = -1;
                    }

                    bSpace = true;
                }
                else {
                    // not a space:
                    if( bSpace && -1 == startWord ) {
                        startWord = i;
                        bSpace = false;
                    }
                }

                // characters inside a word are written later by trySmile():
                if( -1 == startWord ) {
                    os.write( i_b );
                }

                ++ i;
            }
        }

        // end of received data
        if( -1 != startWord ) {
            // This handles a word that runs to the end of the input.
            trySmile( abIn, startWord, i - startWord, os );
        }

        return os.toByteArray();
    }

    private void
    trySmile( byte[] ab, int iStart, int len, ByteArrayOutputStream os )
    {
        if( 0 == len ) return;

        byte[] ab_word = new byte[ len ];
        System.arraycopy( ab, iStart, ab_word, 0, len );

        for( int i = 0; i < m_aSmile.length; i++ ) {
            if( isEq( ab_word, m_aSmile[ i ] ) ) {
                // Example: a word equal to m_aSmile[3] is written as the bytes 12, 3, and only the
                // low eight bits of the index are kept.
                os.write( 12 );
                os.write( i );
                return;
            }
        }

        // A word that matches no trigger is copied unchanged.
        os.write( ab_word, 0, len );
    }

    private boolean isEq( byte[] a1, byte[] a2 )
    {
        if( a1.length != a2.length ) return false;

        for( int i = 0; i < a1.length; i++ ) {
            byte b1 = a1[ i ];
            byte b2 = a2[ i ];

            // A byte with the top bit clear must match exactly. A byte with the top bit set
            // matches any byte that also has the top bit set and the same low five bits, so 0xC1
            // equals 0xE1 but 0x41 does not equal 0xC1.
            if( 0 == ( b1 & 0x80 )) {
                if( b1 != b2 ) {
                    return false;
                }
            }
            else if( 0 == ( b2 & 0x80 ) ) {
                return false;
            }
            else if( ( b1 & 0x1f ) != ( b2 & 0x1f ) ) {
                return false;
            }
        }

        return true;
    }
}
