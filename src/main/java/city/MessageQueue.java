/*
 * Keeps incoming stored quests in a circular doubly-linked list around the sentinel m_head,
 * appending at the tail and reading from the head. Every list operation is synchronized on the
 * queue; takeNext hands out the start page of the first wanted entry, discarding viewed entries
 * when asked.
 */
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
        // Replacing the sentinel drops every entry at once; the old nodes are no longer reachable
        // from the queue.
        m_head = new StoredQuest();
    }

    public
    synchronized
    void forgetStyle()
    {
        for( StoredQuest fc = m_head.next; fc != m_head; fc = fc.next ) {
            fc.clearStyle();
        }
    }

    public
    synchronized
    int getLength()
    {
        int cnt = 0;

        // Counts by a full walk, so the cost grows with the queue length.
        for( StoredQuest fc = m_head.next; fc != m_head; fc = fc.next ) {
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
        // Inserting before the sentinel appends at the tail.
        insert( fc, m_head );
    }

    public
    synchronized
    Scene takeNext( boolean skipLooked )
    {
        StoredQuest fc;
        StoredQuest next;

        for( fc = m_head.next; fc != m_head; fc = next ) {
            // The returned entry stays queued; only viewed entries passed on the way are marked
            // read and removed. With nothing left, the book's start page is returned.
            if( !skipLooked || !fc.looked ) {
                notifyLength();
                return fc.getStartPage();
            }

            // remove() unlinks fc, so take its successor first:
            next = fc.next;
            main.settings.setRead( fc.m_iId );
            remove( fc );
        }

        return main.book.getStartPage();
    }

    //////////////////////////////////////////////////////////////////////////

    private
    void insert( StoredQuest fc, StoredQuest fa )
    {
        fc.next = fa;
        fc.prev = fa.prev;
        fa.prev.next = fc;
        fa.prev = fc;
    }

    private
    void remove( StoredQuest fc )
    {
        fc.prev.next = fc.next;
        fc.next.prev = fc.prev;
        // Self-linking leaves the removed node as a detached one-element ring.
        fc.prev = fc;
        fc.next = fc;
    }
}
