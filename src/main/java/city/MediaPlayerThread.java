/*
 * Plays one audio or video clip from an in-memory byte array on its own thread and returns to the
 * scene it came from when playback ends. run() builds and starts the player, shows a full-screen
 * video canvas when needed, then polls every I_REFORMAT_DELAY ms until m_bStop is set. End of
 * media, an exception, a missing video control and outside callers all leave through abort(),
 * which uses m_bStop so that main.exitAVP runs once. Errors are left as text in the scene context
 * variable "EE".
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public
class MediaPlayerThread
    extends Thread
    implements PlayerListener
{
    static private final int I_REFORMAT_DELAY = 300;

    private Main       main       = null;
    private String     mediaType  = null;
    private byte[]     m_abData   = null;
    private boolean    m_bVideo   = false;
    private Scene      m_fcFrom   = null;
    private boolean    m_bUndo    = false;
    private Player     player     = null;
    private VolumeControl
                       m_vc       = null;        // null if no audio
    private VideoControl
                       m_video    = null;        // null if no video
    /**
     * Set only by abort() and never cleared; the run() loop and reformat() poll it, so one thread
     * object plays at most once.
     */
    private boolean    m_bStop    = false;

    /////////////////////////////////////////////////////////////////////////

    public MediaPlayerThread( Main main, String mediaTypeIn, byte[] abData, boolean bVideo, Scene fcFrom, boolean bUndo )
    {
        this.main      = main;
        this.mediaType = mediaTypeIn;
        this.m_abData  = abData;
        this.m_bVideo  = bVideo;
        this.m_fcFrom  = fcFrom;
        this.m_bUndo   = bUndo;
    }

    //////////////////////////////////////////////////////////////////////////
    // Normally called by main or own thread, synchronized (the page once only;
    // run() calls it last, to close a player made after an earlier abort):

    public
    synchronized
    void abort()
    {
        // Keeping the old flag lets repeated calls close the player again while main.exitAVP runs
        // only on the first abort.
        boolean bStopped = m_bStop;
        m_bStop = true;

        if( null != player ) {
            try {
                player.close();
            }
            catch( Exception e ) {
                m_fcFrom.context.putStringVar( "EE", "(1) " + e.toString() );
            }
        }

        if( !bStopped ) {
            main.exitAVP( m_fcFrom, m_bUndo );
        }
    }

    public
    boolean isVideo()
    {
        return m_bVideo;
    }

    //////////////////////////////////////////////////////////////////////////
    // run() is executed by separate own thread!

    public
    void run()
    {
        // Clears an error left by an earlier playback, so "EE" reflects only this run.
        m_fcFrom.context.put( "EE", null );

        try {
            player = Manager.createPlayer( new ByteArrayInputStream(m_abData), mediaType );
            player.realize();
            player.prefetch();
            player.addPlayerListener( this );

            // Stays null for media without volume support, which also makes playUpDown do nothing.
            m_vc = (VolumeControl)player.getControl( "VolumeControl" );

            if( null != m_vc ) {
                m_vc.setLevel( main.settings.getAudioLevel() );
            }

            reformat();

            if( m_bVideo ) {
                m_video = (VideoControl)player.getControl( "VideoControl" );
                // abort may already have run on another thread while the player was realized; then
                // this call only closes the player and does not leave the scene a second time.
                if( null == m_video || m_bStop ) {
                    abort();
                    return;
                }

                ReaderCanvas canvas = new ReaderCanvas( this );
                // Direct video draws onto this canvas, which is made current before full screen
                // and visibility are switched on.
                m_video.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, canvas );
                main.display.setCurrent( canvas );

                m_video.setDisplayFullScreen( true );
                m_video.setVisible( true );
            }

            player.start();
            // For audio this redraws the page about every 300 ms; for video reformat does nothing,
            // so the loop only waits for abort.
            for( ; !m_bStop; ) {
                reformat();
                Thread.sleep( I_REFORMAT_DELAY );
            }
        }
        catch( Exception e ) {
            m_fcFrom.context.putStringVar( "EE", e.toString() );
        }

        // Reached after the loop ends or an exception; closes the player, and calls exitAVP only
        // if no earlier abort did.
        abort();
    }

    //////////////////////////////////////////////////////////////////////////

    public
    void playerUpdate( Player p, String evt, Object evtdata )
    {
        if( PlayerListener.END_OF_MEDIA.equals( evt ) ) {
            try {
                if( main.settings.isAudioRepeat() ) {
                    // With repeat on, the clip rewinds to 0 and plays again; failures here are
                    // ignored.
                    p.setMediaTime( 0 );
                    p.start();
                }
                else {
                    abort();
                }
            }
            catch( Exception e ) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    public
    void playUpDown( boolean bUp )
    {
        if( null != m_vc && null != player ) {
            try {
                if( bUp ) {
                    main.settings.incAudioLevel();
                }
                else {
                    main.settings.decAudioLevel();
                }

                // The changed level is read back from settings and applied, then reformat redraws
                // the audio page.
                m_vc.setLevel( main.settings.getAudioLevel() );
                reformat();
            }
            catch( Exception e ) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    public
    void writePlayLevel( ByteArrayOutputStream msg )
    {
        int index = main.settings.getAudioLevelIndex();
        Codec.writeIntText( index , msg );
    }

    public
    void writePlayTime( ByteArrayOutputStream msg )
    {
        if( null != player ) {
            try {
                // Media time is in microseconds; dividing by 1000000 truncates to whole seconds,
                // e.g. 83500000 gives 83, written as 1:23.
                writeSec( (int)( player.getMediaTime() / 1000000 ), msg );
            }
            catch( Exception e ) {
            }
        }
    }

    public
    void writePlayDuration( ByteArrayOutputStream msg )
    {
        if( null != player ) {
            try {
                // An unknown duration is reported as -1, which divides to 0 and is written as
                // 0:00.
                writeSec( (int)( player.getDuration() / 1000000 ), msg );
            }
            catch( Exception e ) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private
    void reformat()
    {
            // Video draws through its own canvas, so only audio pages are redrawn, and none after
            // abort.
            if( !m_bVideo && !m_bStop ){
                main.setDisplay( m_fcFrom, 0, true, false, false, true );
            }
    }

    private
    void writeSec( int sec, ByteArrayOutputStream msg )
    {
        // Splits seconds into minutes and zero-padded seconds: 125 gives iH 2 and iL 5, written
        // "2:05". Minutes are not wrapped into hours.
        int iL = sec % 60;
        int iH = sec / 60;
        Codec.writeIntText( iH, msg );
        msg.write( ':' );

        if( iL < 10 ) {
            msg.write( '0' );
        }
        Codec.writeIntText( iL, msg );
    }
}
