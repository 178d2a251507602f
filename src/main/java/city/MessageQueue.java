package city;

public class MessageQueue
{
    private Main       main       = null;
    private StoredQuest
                       m_head     = new StoredQuest();

    //////////////////////////////////////////////////////////////////////////

    public
    MessageQueue( Main fcParent )
    {
        main = fcParent;
    }

    //////////////////////////////////////////////////////////////////////////

    public
    synchronized
    void erase()
    {
        m_head = new StoredQuest();
    }

    public
    synchronized
    void forgetStyle()
    {
        for( StoredQuest fc = m_head.self; fc != m_head; fc = fc.self ) {
            fc.clearStyle();
        }
    }

    public
    synchronized
    int getLength()
    {
        int cnt = 0;

        for( StoredQuest fc = m_head.self; fc != m_head; fc = fc.self ) {
            ++ cnt;
        }

        return cnt;
    }

    public
    void notifyLength()
    {
        String m = "Входящих: " + String.valueOf( getLength() );
        main.canvas.notifyMessage( m );
    }

    //////////////////////////////////////////////////////////////////////////

    public
    synchronized
    void put( StoredQuest fc )
    {
        insert( fc, m_head );
    }

    public
    synchronized
    Scene takeNext( boolean skipLooked )
    {
        StoredQuest fc;
        StoredQuest next;

        for( fc = m_head.self; fc != m_head; fc = next ) {
            if( !skipLooked || !fc.looked ) {
                notifyLength();
                return fc.getStartPage();
            }

            // remove() unlinks fc, so take its successor first:
            next = fc.self;
            main.settings.setRead( fc.m_iId );
            remove( fc );
        }

        return main.book.getStartPage();
    }

    //////////////////////////////////////////////////////////////////////////

    private
    void insert( StoredQuest fc, StoredQuest fa )
    {
        fc.self = fa;
        fc.selfAlias = fa.selfAlias;
        fa.selfAlias.self = fc;
        fa.selfAlias = fc;
    }

    private
    void remove( StoredQuest fc )
    {
        fc.selfAlias.self = fc.self;
        fc.self.selfAlias = fc.selfAlias;
        fc.selfAlias = fc;
        fc.self = fc;
    }
}
