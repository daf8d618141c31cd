/*
 * Talks to the server over a non-blocking SocketChannel whose address, port and timeout come from
 * the owning QISIOServer's connectionBlock, and sets that block's isConnected and isServerFound
 * flags. Each command takes a fair one-permit semaphore, opens the socket on demand, writes the
 * command text ending in CRLF and reads the reply. Text replies are gathered in 4096-byte reads
 * and split into lines until one starts with ">". Bulk replies carry a binary header giving their
 * length and land in a reused direct buffer.
 */
package IO;

import RenlaTra.CmdStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

import src.com.quarch.utils.DebugUtil;

public class TCPConnectionNIO extends QUISIOServerConnection
{

    public final QISIOServer qisioServer;

    /**
     * Fair and single-permit, so commands from the poll thread and from callers run one at a time
     * in arrival order; the shared textIOSB and readByteBuffer depend on this.
     */
    private Semaphore cmdLock = new Semaphore( 1, true );

    private static int RecvBufferSize = 128 * 1024;

    private volatile SocketChannel iSocket;

    public TCPConnectionNIO ( QISIOServer qisio )
    {
        super();
        qisioServer = qisio;
    }

    /**
     * While true, __closeSocket leaves the socket open; forceClose clears it before closing.
     */
    private boolean isHeldOpen = false;
    /**
     * Counts read passes rather than milliseconds; openSocket replaces it with the block's
     * timeout, defaulting the block to 4000 when none was given.
     */
    private int ourTimeout = 4000;
    private final int ioSleep = 1;

    public class DeviceDataBuffer
    {
        public int len = 0;
        public byte[] buffer;
    };

    private DeviceDataBuffer tcpDataBuffer = null;

    /**
     * A bind to localhost on the default port with address reuse off succeeds only when nothing
     * holds that port. Success returns true, and the socket is closed again by try-with-resources;
     * any failure returns false.
     */
    public boolean isLocalQISPortAvailable ()
    {
        try ( ServerSocket serverSocket = new ServerSocket() )
        {
            serverSocket.setReuseAddress( false );
            serverSocket.bind( new InetSocketAddress( java.net.InetAddress.getByName( "localhost" ), QISIOServer.tcpPort ), 1 );
            serverSocket.close();
            return true;
            // Can't connect if we got here
        } catch ( Exception ex )
        {
            return false;
        }
    }

    /**
     * Opens the socket, marks the block connected, then sends "$help"; more than two reply lines
     * mark the server as found. An open failure after all retries clears isConnected.
     */
    public void connect ()
    {
        try
        {
            openSocket();
            qisioServer.connectionBlock.isConnected = true;

            CmdStruct cmd = new CmdStruct();
            cmd.command = "$help";

            executeCommand( cmd );

            if ( cmd.response != null)
            {
                 if (cmd.response.size() > 2)
                 {
                     qisioServer.connectionBlock.isServerFound = true;
                 }
            }

        } catch ( IOException e )
        {
            qisioServer.connectionBlock.isConnected = false;
        }
    }

    public void holdOpen ()
    {
        try
        {
            openSocket();
            isHeldOpen = true;
        } catch ( IOException e )
        {
            isHeldOpen = false;
            e.printStackTrace();
        }
    }

    public void forceClose ()
    {
        try
        {
            isHeldOpen = false;
            __closeSocket();
        } catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    private boolean socketIsOpen ()
    {
        if ( iSocket != null )
            if ( iSocket.isConnected() )
                return true;

        return false;
    }

    /**
     * Makes up to four attempts, each on a fresh non-blocking channel. After starting the connect
     * it waits 500 ms times the attempt number (500, 1000, 1500, 2000 ms), then calls
     * finishConnect, which in non-blocking mode returns at once if the handshake is not done. A
     * slow server therefore moves on to the next attempt. Success sets retryCount to -1 to leave
     * the loop; otherwise an IOException is thrown.
     */
    private void openSocket () throws IOException
    {
        int initialRetryCount = 4;
        int retryCount = initialRetryCount;

        boolean openFail = true;

        if ( socketIsOpen() )
            return;

        while ( retryCount > 0 )
        {
            try
            {
                retryCount--;

                DebugUtil.debugMsgln("Opening");

                // -1 means the specifier gave no port or timeout; the defaults are written back
                // into the shared block.
                if ( qisioServer.connectionBlock.devicePort == -1 )
                    qisioServer.connectionBlock.devicePort = QISIOServer.tcpPort;

                if ( qisioServer.connectionBlock.deviceTimeout == -1 )
                    qisioServer.connectionBlock.deviceTimeout = ourTimeout;

                ourTimeout = qisioServer.connectionBlock.deviceTimeout;

                iSocket = SocketChannel.open();
                iSocket.configureBlocking( false );

                iSocket.setOption( StandardSocketOptions.SO_KEEPALIVE, true );
                iSocket.setOption( StandardSocketOptions.SO_REUSEADDR, true );
                iSocket.setOption( StandardSocketOptions.TCP_NODELAY, true );
                iSocket.setOption( StandardSocketOptions.SO_RCVBUF, RecvBufferSize );

                iSocket.connect( new InetSocketAddress( qisioServer.connectionBlock.iAddress, qisioServer.connectionBlock.devicePort ) );

                Thread.sleep( (initialRetryCount - retryCount) * 500 );

                if ( iSocket.isConnectionPending() )
                    iSocket.finishConnect();

                if ( iSocket.isConnected() )
                {
                    tcpDataBuffer = null;
                    openFail = false;
                    retryCount = -1;
                }

            } catch ( IOException e )
            {
                openFail = true;
            } catch ( InterruptedException e )
            {
                openFail = true;
            }
        }

        if ( openFail )
            throw new IOException( "TCP: Socket Open Timeout" );
        else
            return;
    }

    /**
     * Skipped while held open; otherwise, with the channel cleared, socketIsOpen returns false and
     * the next command reopens.
     */
    private void __closeSocket () throws IOException
    {
        if ( isHeldOpen )
            return;

        DebugUtil.debugMsgln( "Closing" );
        if ( iSocket != null )
            iSocket.close();

        iSocket = null;
        tcpDataBuffer = null;
    }

    /**
     * @param buff    the bytes to write to the TCP port
     * @throws IOException
     * @throws NotYetConnectedException
     */
    private void writeTCP ( byte[] buff ) throws IOException, NotYetConnectedException
    {
        ByteBuffer bBuffer = ByteBuffer.wrap( buff );
        iSocket.write( bBuffer );
    }

    /**
     * Fills buff from offset with at most len bytes, doing one read per pass after a 1 ms sleep,
     * for at most ourTimeout passes. Returns -1 if nothing arrived. Once some data has come, the
     * first pass that reads nothing ends the call, so a reply with a gap may come back in parts.
     * Example: reads of 100 then 0 bytes return 100.
     */
    private int tcpReadNIO ( byte[] buff, int offset, int len ) throws IOException
    {
        int bytesRead = -1;
        int msgBytes = -1;
        int timeout = ourTimeout;

        boolean haveAllData = false;
        boolean haveSomeData = false;

        while ( !haveAllData && timeout-- > 0 )
        {
            try
            {
                ByteBuffer bBuffer = ByteBuffer.wrap( buff, offset, len );

                Thread.sleep( ioSleep );
                msgBytes = iSocket.read( bBuffer );

                // read returns -1 at end of stream and 0 when nothing is waiting; both count as no
                // data here.
                if ( msgBytes > 0 )
                {
                    haveSomeData = true;
                    offset += msgBytes;
                    len -= msgBytes;
                    if ( bytesRead < 0 )
                        bytesRead = msgBytes;
                    else
                        bytesRead += msgBytes;

                    if ( len <= 0 )
                        haveAllData = true;
                }
                else
                {
                    if ( haveSomeData )
                        haveAllData = true;
                }
            } catch ( InterruptedException e )
            {
                // If we get interrupted we stay in our loop until data is read
            }
        }

        return bytesRead;
    }

    /**
     * Allocates a new zero-filled 4096-byte array each call and returns the whole array, not just
     * the bytes read; the zeros after the data are how doTextIO finds its end. A read that times
     * out with no data throws IOException.
     */
    private byte[] readTCP () throws IOException
    {
        int approxLen = 0;
        byte[] retVal = null;
        approxLen = 4096;

        tcpDataBuffer = new DeviceDataBuffer();
        tcpDataBuffer.buffer = new byte[approxLen];

        tcpDataBuffer.len = tcpReadNIO( tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length );

        if ( tcpDataBuffer.len == 0 )
        {
            retVal = null;
        }
        else if ( tcpDataBuffer.len < 0 )
        {
            throw new IOException( "Timeout" );
        }
        else
        {
            retVal = tcpDataBuffer.buffer;
        }

        return retVal;
    }

    /**
     * If the socket still is not open after trying, the command returns with its response
     * untouched. An empty reply or a failed exchange force-closes the socket so the next command
     * reopens it. Open failures and the listed runtime exceptions are caught without reporting,
     * and the finally always releases the permit.
     */
    public void executeCommand ( CmdStruct cmd )
    {
        cmdLock.acquireUninterruptibly();

        try
        {
            if ( !socketIsOpen() )
            {
                openSocket();
            }

            if ( !socketIsOpen() )
            {
                DebugUtil.debugMsgln( "Error: Failed to Open Socket" );
                return;
            }

            try
            {
                doTextIO( cmd );
                if ( cmd.response.size() == 0 )
                {
                    DebugUtil.debugMsgln( "Error: Send Packet 0 Length Response (" + cmd.command + ")" );
                    forceClose();
                }
            } catch ( IOException e )
            {
                DebugUtil.debugMsgln( "Error: Send Packet Fail (" + cmd.command + ")" );
                forceClose();
            }

        } catch ( IOException | NotYetConnectedException | NullPointerException e )
        {
        } finally
        {
            cmdLock.release();
        }
    }

    /**
     * Same locking as executeCommand, but a failed exchange adds a "Send Packet Fail" line and a
     * ">" line to the reply before closing.
     */
    public void executeBulkDataCommand ( CmdStruct cmd )
    {
        cmdLock.acquireUninterruptibly();
        try
        {
            if ( !socketIsOpen() )
                openSocket();

            try
            {
                doBStreamIO( cmd );
            } catch ( IOException e )
            {
                DebugUtil.debugMsgln( "Send Packet Fail (" + cmd.command + ")" );
                cmd.addReplyStr( "Send Packet Fail\n\r" );
                cmd.addReplyStr( ">" );
                forceClose();
            }
        } catch ( IOException e )
        {
            e.printStackTrace();
        } finally
        {
            cmdLock.release();
        }

    }

    final boolean copyBufferToDebugArray = false;

    /**
     * Strips CR and LF from the command and appends one CRLF. A null buffer with the socket gone
     * means readStreamBB hit an error and closed it, which becomes an IOException here. Otherwise
     * cmd.bBuffer is a duplicate sharing bytes with readByteBuffer, so its contents hold only
     * until the next bulk read clears and refills that buffer.
     */
    private void doBStreamIO ( CmdStruct cmd ) throws IOException
    {
        String command = cmd.command.replaceAll( "(\\r|\\n)", "" ) + "\r\n";
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        writeTCP( command.getBytes() );

        ByteBuffer bBuffer = readStreamBB();

        if ( bBuffer == null && iSocket == null )
            throw new IOException( "TCP: Bulk Read Fail" );

        if ( bBuffer != null )
        {
            bBuffer.rewind();
            cmd.bBuffer = bBuffer.duplicate();
        } else
        {
            cmd.bArray = null;
        }
    }

    private final int sizeofInt = 4;
    private byte[] returnBuffer = new byte[RecvBufferSize];

    private ByteBuffer readByteBuffer = ByteBuffer.allocateDirect( RecvBufferSize );

    /**
     * Reads a little-endian header into the reused direct buffer, waiting up to two seconds for
     * its first 8 bytes. It then derives the total length and reads until that is reached or
     * ourTimeout passes have run. Any exception, including end of stream during the body,
     * force-closes the socket and returns null, as does an empty result.
     */
    private ByteBuffer readStreamBB ()
    {
        int msgBytes = 0;
        int timeout = ourTimeout;
        int expectedData = 0;

        readByteBuffer.clear();
        readByteBuffer.order( ByteOrder.LITTLE_ENDIAN );

        long timeoutMS = System.currentTimeMillis();

        try
        {
            // Now get enough data for the header, or time out
            while ( msgBytes < sizeofInt * 2 && System.currentTimeMillis() - timeoutMS < 2000 )
            {
                msgBytes += iSocket.read( readByteBuffer );
            }

            //
            // Now we know the expected size and can get it all
            // Using getInt() on the byteBuffer does not change the read
            // pointer
            //
            if ( msgBytes > 0 )
            {
                timeout = ourTimeout;
                int headerSize = 0;
                int perStripe = 0;
                int numStripes = 0;

                int firstInt = readByteBuffer.getInt( 0 );

                headerSize = firstInt;

				/*
				 * A padded transfer has 4 as its first item; otherwise the
				 * length is read big-endian from the second item.
				 */
                if ( headerSize != 4 )
                {
                    readByteBuffer.order( ByteOrder.BIG_ENDIAN );
                    expectedData = readByteBuffer.getInt( 4 );
                }
                else
                {
                    perStripe = readByteBuffer.getInt( 4 );
                    numStripes = readByteBuffer.getInt( 8 );
                    readByteBuffer.getInt( 12 ); // Bytes Per Sample

                    // Four header ints plus perStripe times numStripes ints: 10 per stripe and 3
                    // stripes give 16 + 120 = 136 bytes.
                    expectedData = (headerSize * sizeofInt) + (perStripe * numStripes * sizeofInt);
                }

                if ( msgBytes < expectedData )
                {
                    // The limit keeps reads from taking bytes past this message; a length above
                    // the 128 KiB capacity makes limit throw, which the catch turns into a null
                    // result.
                    readByteBuffer.limit( expectedData );
                    while ( msgBytes < expectedData && timeout-- > 0 )
                    {
                        int readNow = iSocket.read( readByteBuffer );
                        if ( readNow < 0 )
                            throw new IOException( "TCP: Socket Closed" );
                        if ( readNow == 0 )
                            Thread.sleep( ioSleep );
                        msgBytes += readNow;
                    }
                }

                while ( msgBytes < expectedData && timeout-- > 0 )
                {
                    msgBytes += iSocket.read( readByteBuffer );
                }
            }

            // Limits the buffer to the bytes received; doBStreamIO rewinds it so the consumer
            // reads from the start.
            readByteBuffer.limit( msgBytes );
        } catch ( Exception e )
        {
            msgBytes = 0;
            forceClose();
        }

        if ( msgBytes == 0 )
            return null;
        else
            return readByteBuffer;
    }

    private StringBuilder textIOSB = new StringBuilder();

    /**
     * Writes the command, then gathers chunks until one ends with ">" or CRLF, splits the text
     * into lines and adds them to the reply, skipping blank lines before the first kept one. A
     * line starting with ">" ends the reply; otherwise another round of reads follows. For
     * "abc\r\ndef\r\n>" arriving at once, the reply gets "abc", "def" and ">". A read timeout ends
     * the reply and drops the text gathered in that round.
     */
    private void doTextIO ( CmdStruct cmd ) throws IOException, NotYetConnectedException
    {
        boolean replyDone = false;
        boolean haveData = false;

        String command = cmd.command.replaceAll( "(\\r|\\n)", "" ) + "\r\n";
        byte[] buf = null;

        writeTCP( command.getBytes() );

        do
        {
            try
            {
                textIOSB.setLength( 0 );
                do
                {
                    haveData = false;
                    buf = readTCP();

                    if ( buf != null )
                    {
                        haveData = true;
                        String str;
                        int dataLen = buf.length;

                        // readTCP's array is zero-padded past the received bytes, so the first
                        // zero byte marks the end of the text; a full 4096-byte chunk has none and
                        // is used whole.
                        for ( int i = 0; i < buf.length; i++ )
                        {
                            if ( buf[i] == 0 )
                            {
                                dataLen = i;
                                break;
                            }
                        }

                        str = new String( buf, 0, dataLen );
                        textIOSB.append( str );

                        if ( str.endsWith( ">" ) || str.endsWith( "\r\n" ) )
                            break;
                    }
                }
                while ( true );
            } catch ( IOException e )
            {
                replyDone = true;
            }

            if ( !replyDone && haveData )
            {
                String[] textStr = textIOSB.toString().split( "\\r\\n|\\n|\\r" );

                if ( textStr.length != 0 )
                {
                    for ( String s : textStr )
                    {
                        if ( cmd.response.isEmpty() && s.equals( "" ) )
                        {

                        } else
                            cmd.addReplyStr( s );

                        if ( s.startsWith( ">" ) )
                        {
                            replyDone = true;
                            break;
                        }
                    }
                } else
                    replyDone = true;
            }
        }
        while ( !replyDone );
    }
}
