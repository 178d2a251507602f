/*
 * Keeps an ordered list of name/id pairs in memory and mirrors it to a record store named m_sDir.
 * The constructor loads the store once; each later change in delete, findId or getId rewrites the
 * whole store from the vector through storeDir, adding records in vector order, which is the order
 * loadDir reads back. New ids are one above the largest present, and findId keeps the list as a
 * recently-used stack.
 */
package city;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
* The class to hold a list of named items stored in an RMS record store.
*/

public final class StoredItemList
{
    private Main        main       = null;
    private AppStorage  settings   = null;
    private String      m_sDir     = null;
    /**
     * Holds IdName entries; index 0 is the top of the stack that findId and getId with bPush write
     * to.
     */
    private Vector      m_vItems   = new Vector();
    //////////////////////////////////////////////////////////////////////////

    public StoredItemList( Main main, AppStorage storage, String sDir )
    {
        this.main = main;
        this.settings = storage;
        m_sDir = sDir;
        loadDir();
    }

    //////////////////////////////////////////////////////////////////////////
    // Interface to access records
    //////////////////////////////////////////////////////////////////////////

    public int getSize()
    {
        return m_vItems.size();
    }

    public
    String[] getNames()
    {
        int iSize = m_vItems.size();
        String[] aColl = new String[ iSize ];

        for( int i = 0; i < iSize; i++ ) {
            aColl[ i ] = ((IdName)m_vItems.elementAt( i )).m_sName;
        }

        return aColl;
    }

    public void erase()
    {
        // Clears both the store and the memory copy; the next getId starts ids again from 1.
        settings.delete( m_sDir );
        m_vItems = new Vector();
    }

    public int delete( String sName )
    {
        int iSize = m_vItems.size();

        for( int i = 0; i < iSize; i++ ) {
            IdName idname = (IdName)m_vItems.elementAt( i );

            if( sName.equals( idname.m_sName ) ) {
                int iId = idname.m_iId;
                m_vItems.removeElementAt( i );
                storeDir();
                // Returns the removed entry's id, or -1 when no entry had that name.
                return iId;
            }
        }

        return -1;
    }

    public int findId( String sName )
    {
        int iSize = m_vItems.size();

        for( int i = 0; i < iSize; ++i ) {
            IdName idname = (IdName)m_vItems.elementAt( i );

            if( sName.equals( idname.m_sName ) ) {
                int iId = idname.m_iId;
                m_vItems.removeElementAt( i );
                // A lookup counts as use, so the store is rewritten even when the entry was
                // already first.
                m_vItems.insertElementAt( idname, 0 ); //move onto top of stack
                storeDir();
                return iId;
            }
        }

        return -1;
    }

    public int getId( String sName, boolean bPush )
    {
        int iSize  = m_vItems.size();
        int iIdMax = 0;

        for( int i = 0; i < iSize; i++ ) {
            IdName idname = (IdName)m_vItems.elementAt( i );
            int iId = idname.m_iId;

            // An existing name returns its id with order and storage unchanged, so getId never
            // adds a duplicate name.
            if( sName.equals( idname.m_sName ) ) { return iId; }

            iIdMax = Math.max( iIdMax, iId );
        }

        {
            // Example: ids 3, 7, 5 give a new id 8, and an empty list gives 1.
            iIdMax += 1;
            IdName idname = new IdName( main, iIdMax, sName );

            if( bPush ) {
                m_vItems.insertElementAt( idname, 0 );
            }
            else {
                m_vItems.addElement( idname );
            }

            storeDir();
            return iIdMax;
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private void loadDir()
    {
        try {
            // Opening without create throws when the store does not exist, leaving the list empty.
            RecordStore rs = RecordStore.openRecordStore( m_sDir, false );
            int iCnt = rs.getNumRecords();

            for( int i = 0; i < iCnt; i++ ) {
                // Record ids start at 1, so record i+1 becomes element i.
                m_vItems.addElement( new IdName( main, rs.getRecord( i + 1 ) ) );
            }

            rs.closeRecordStore();
        }
        catch( Exception e ) {
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private void storeDir()
    {
        settings.delete( m_sDir );
        int iServers = m_vItems.size();

        // With no items the store is left deleted rather than recreated empty.
        if( 0 < iServers ) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore( m_sDir, true );

                for( int i = 0; i < iServers; ++i ) {
                    byte[] ab = ((IdName)m_vItems.elementAt( i )).toBytes();
                    rs.addRecord( ab, 0, ab.length );
                }

                rs.closeRecordStore();
            }
            catch( Exception e ) {
                AppStorage.closeQuietly( rs );
            }
        }
    }
}
