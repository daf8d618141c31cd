/*
 * Base connection type. It keeps the device names parsed from the server's list reply, guarded by
 * a lock on deviceList, plus the previous reply used to detect changes. Its connect, close and
 * command methods do nothing here, and TCPConnectionNIO overrides them.
 */
package IO;

import RenlaTra.CmdStruct;

import java.util.ArrayList;
import java.util.List;

public class QUISIOServerConnection
{
    protected List<String> deviceList = new ArrayList<String>();
    public boolean receivedListUpdate = false;

    /**
     * Returns a copy taken under the same lock that guards the rebuild, so the caller's list is
     * never changed afterwards by this class.
     */
    public List<String> getAttachedDeviceList ()
    {
        List<String> retVal = null;

        synchronized ( deviceList )
        {
            retVal = new ArrayList<String>( deviceList );
        }

        return retVal;
    }

    List<String> prevResponse = new ArrayList<String>();

    /**
     * Removes the final reply line from the caller's own list, then compares the rest line by line
     * with prevResponse. A differing, extra or missing line, or an empty prevResponse, means a
     * change. On a change, the text after each line's first ") " becomes a device name, so "2)
     * abc" gives "abc"; lines without ") " are dropped.
     */
    protected boolean responseToDeviceList ( List<String> response )
    {
        boolean updateNeeded = false;
        int prevResponseIdx = 0;

        if ( response.size() != 0 )
            response.remove( response.size() - 1 );

        if ( prevResponse.size() != 0 )
        {

            for ( String s : response )
            {
                if ( prevResponseIdx >= prevResponse.size() )
                    updateNeeded = true;
                else
                {
                    updateNeeded = !prevResponse.get( prevResponseIdx ).equals( s );
                    prevResponseIdx++;
                }

                if ( updateNeeded )
                    break;
            }

            updateNeeded = updateNeeded || prevResponseIdx != prevResponse.size();
        }
        else
        {
            updateNeeded = true;
        }

        if ( updateNeeded )
        {
            prevResponse.clear();
            // prevResponse is refilled only while receivedListUpdate is true; otherwise it stays
            // empty and the next call reports a change again.
            if ( receivedListUpdate )
                prevResponse.addAll( response );

            synchronized ( deviceList )
            {
                deviceList.clear();
                for ( String s : response )
                {
                    int nameStart = s.indexOf( ") " );
                    if ( nameStart != -1 )
                        deviceList.add( s.substring( nameStart + 2 ) );
                }

                return updateNeeded;
            }
        }

        return updateNeeded;
    }

    public void clearDeviceList ()
    {
        synchronized ( deviceList )
        {
            deviceList.clear();
        }
    }

    public void invalidateDeviceList ()
    {
        clearDeviceList();
        prevResponse.clear();
    }

    public boolean isLocalQISPortAvailable()
    {
        return false;
    }
    public void connect() {}
    public void forceClose() {}
    public void executeCommand(CmdStruct cmd) {}
    public void executeBulkDataCommand(CmdStruct cmd) {}
}
