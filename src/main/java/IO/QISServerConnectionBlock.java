/*
 * Parses a connection specifier of the form protocol::address:port%timeout into a lower-cased
 * protocol name, a resolved address, and optional port and timeout numbers. It also holds the
 * connection flags and the connection object for that server. The block is valid only when parsing
 * finished and the protocol is tcp or rest.
 */
package IO;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class QISServerConnectionBlock
{
    static String addressPrefix = "::";
    static String portPrefix = ":";
    static String timeoutPrefix = "%";

    String protocolStr = null;
    String addressStr = null;
    String portStr = null;
    String timeoutStr = null;

    InetAddress iAddress;
    /**
     * -1 means no value was given; TCPConnectionNIO replaces it with its default when it opens the
     * socket.
     */
    int devicePort = -1;
    int deviceTimeout = -1;

    public boolean isConnected = false;
    public boolean isServerFound = false;
    public boolean isValid = false;
    public QUISIOServerConnection connection;

    public QISServerConnectionBlock(String connection)
    {
        decodeConnectionString(connection);
    }

    /**
     * True only when iAddress equals the address that "localhost" resolves to; false if that
     * lookup fails.
     */
    public boolean isLocalHost()
    {
        boolean retVal = false;

        try
        {
            java.net.InetAddress defaultAddr = java.net.InetAddress.getByName( "localhost" );
            return defaultAddr.equals(iAddress);
        }
        catch ( java.net.UnknownHostException e )
        {
            return retVal;
        }

    }

    public void decodeConnectionString(String connection)
    {
        int addressPrefixIdx = connection.indexOf(addressPrefix);
        // The port search starts after the "::", so those colons are not taken as the port
        // separator.
        int portPrefixIdx = connection.indexOf(portPrefix, addressPrefixIdx+addressPrefix.length());
        int timeoutPrefixIdx = connection.indexOf(timeoutPrefix);

        if (addressPrefixIdx != -1)
        {
            protocolStr = connection.substring(0, addressPrefixIdx).toLowerCase();

            if (portPrefixIdx == -1 && timeoutPrefixIdx == -1)
            {
                addressStr = connection.substring(addressPrefixIdx+addressPrefix.length());
            }
            else
            {
                if (portPrefixIdx == -1)
                    portPrefixIdx = Integer.MAX_VALUE;

                if (timeoutPrefixIdx == -1)
                    timeoutPrefixIdx = Integer.MAX_VALUE;

                // For "tcp::localhost:9722%4000" the colon is at 14 and the percent sign at 19. So
                // the address is characters 5 to 13, the port runs from 15 up to the percent sign,
                // and the timeout runs from 20 to the end. A missing separator was set to
                // Integer.MAX_VALUE so min and max still order the fields, and either order of
                // port and timeout is accepted.
                int nextField = Integer.min(portPrefixIdx, timeoutPrefixIdx);
                int lastField = Integer.max(portPrefixIdx, timeoutPrefixIdx);

                addressStr = connection.substring(addressPrefixIdx+addressPrefix.length(), nextField);

                int fieldEnd;
                if ( lastField == Integer.MAX_VALUE )
                    fieldEnd = connection.length();
                else
                    fieldEnd = lastField;

                if ( nextField == portPrefixIdx )
                    portStr = connection.substring(portPrefixIdx+portPrefix.length(), fieldEnd);
                else
                    timeoutStr = connection.substring(timeoutPrefixIdx+timeoutPrefix.length(), fieldEnd);

                if (lastField != Integer.MAX_VALUE)
                {
                    if ( lastField == portPrefixIdx )
                        portStr = connection.substring(lastField+portPrefix.length());
                    else
                        timeoutStr = connection.substring(lastField+timeoutPrefix.length());
                }

            }

            // An unresolvable host or a non-numeric port or timeout leaves isValid false; fields
            // parsed before the failure keep their values.
            try
            {
                iAddress= InetAddress.getByName(addressStr);

                if (portStr!=null)
                    devicePort = Integer.valueOf(portStr);
                if (timeoutStr!=null)
                    deviceTimeout = Integer.valueOf(timeoutStr);

                isValid = protocolStr.contentEquals("tcp") || protocolStr.contentEquals("rest");
            }
            catch(NumberFormatException | UnknownHostException e)
            {
            }

        }
    }
}
