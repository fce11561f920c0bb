package core.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* Limits reading and skipping to the read limit given to {@link #mark(int)} until {@link #reset()} is called.
*/

public class MarkLimitInputStream extends FilterInputStream
{
    /**
     * Integer.MIN_VALUE means no mark is active and reads are unlimited.
     */
    private int remainingInMark = Integer.MIN_VALUE;

    public MarkLimitInputStream( InputStream in )
    {
        super( in );
    }

    @Override
    public void mark( int readLimit )
    {
        super.mark( readLimit );
        // Starts a budget of readLimit bytes that reads and skips draw down until reset().
        remainingInMark = readLimit;
    }

    @Override
    public int read() throws IOException
    {
        if( clampToRemaining( 1 ) == -1 )
        {
            return -1;
        }
        int tmp = super.read();
        updateRemaining( 1 );
        return tmp;
    }

    private void updateRemaining( long justRead )
    {
        // -1 (end of stream) is ignored so it never raises the budget.
        if( remainingInMark != Integer.MIN_VALUE && justRead != -1 )
        {
            remainingInMark = (int) (remainingInMark - justRead);
        }
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        // Clears the budget; the next mark() starts a new one.
        remainingInMark = Integer.MIN_VALUE;
    }

    @Override
    public long skip( long byteCount ) throws IOException
    {
        byteCount = clampToRemaining( byteCount );
        // An exhausted budget skips nothing: skip reports 0, never a negative count.
        if( byteCount == -1 )
        {
            return 0;
        }
        long justSkipped = super.skip( byteCount );
        updateRemaining( justSkipped );
        return justSkipped;
    }

    @Override
    public int read( byte[] buffer, int offset, int count ) throws IOException
    {
        count = (int) clampToRemaining( count );

        if( count == -1 )
        {
            return -1;
        }

        int tmp = super.read( buffer, offset, count );
        updateRemaining( tmp );
        return tmp;
    }

    /**
     * Returns -1 when the budget is spent, otherwise byteCount capped at the budget. After
     * mark(10) and 8 bytes read, a request for 5 becomes 2, and the next request gets -1.
     */
    private long clampToRemaining( long byteCount )
    {
        // check our state for a remaining limit
        int localRemainingInMark = remainingInMark;

        if( localRemainingInMark == 0 )
        {
            // at the end of remaining
            // tell them immediately
            byteCount = -1;
        }
        else
        {
            if( localRemainingInMark != Integer.MIN_VALUE && byteCount > localRemainingInMark )
            {

                // we have a remaining to check
                // and we want more than our remaining limit...
                byteCount = localRemainingInMark;
            }
        }

        return byteCount;
    }

    @Override
    public int available() throws IOException
    {
        // While a mark is active, this never reports more than the remaining budget.
        return remainingInMark == Integer.MIN_VALUE ? super.available() : Math.min( remainingInMark, super
                .available() );
    }
}
