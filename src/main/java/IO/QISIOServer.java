/*
 * Keeps one connection to a QIS server and a JavaFX-observable copy of its device list. Each
 * connect method builds a QISServerConnectionBlock from a specifier string, stores it in
 * connectionBlock and then opens it. For "tcp" this creates a TCPConnectionNIO, which reads its
 * settings back from that same field. A thread started by the constructor wakes each second and
 * reconnects a dropped connection. Unless polling is paused, it then re-runs "$list details" and,
 * when the list changed, copies it into oDeviceList on the JavaFX application thread.
 */
package IO;

import RenlaTra.CmdStruct;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/*  Main QIS s connection from within QPS   */
public class QISIOServer
{

    /**
     * Default server port: used when a specifier gives none, and the port probed by the local-port
     * check.
     */
    static public int tcpPort = 9722;
    /**
     * Volatile because the poll thread reads it while the connect methods replace it; null until
     * the first connect call.
     */
    public volatile QISServerConnectionBlock connectionBlock = null;
    /**
     * Changed here only inside Platform.runLater, so its updates happen on the JavaFX application
     * thread.
     */
    public final ObservableList<String> oDeviceList = FXCollections.observableArrayList();

    public QISIOServer ()
    {
        super ();
        createPoll ();
    }

    private volatile boolean pauseDevicePoll = false;

    /**
     * Checked at the top of each pass, so the thread stops only after finishing its current
     * one-second sleep and refresh.
     */
    volatile boolean terminatePoll = false;
    Thread pollThread = null;
    private static int threadNumber = 0;

    private void createPoll ()
    {
        pollThread = new Thread( new Runnable()
        {
            public void run ()
            {
                while ( !terminatePoll )
                {
                    try
                    {
                        Thread.sleep( 1000 );

                        // Retries a dropped connection once per pass; a block with no connection
                        // object is skipped.
                        if ( connectionBlock != null && !connectionBlock.isConnected && connectionBlock.connection != null)
                        {
                            connectionBlock.connection.connect();
                        }

                        // refreshDeviceList returns true when the parsed list changed or the reply
                        // came back empty, so the UI copy is rebuilt only then.
                        if ( !isPauseDevicePoll() && connectionBlock != null)
                            if ( refreshDeviceList() )
                            {
                                // oDeviceList is observable, so the copy is handed to the JavaFX
                                // application thread instead of being made on this poll thread.
                                Platform.runLater( new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        oDeviceList.clear();
                                        oDeviceList.addAll( connectionBlock.connection.deviceList );
                                    }
                                });
                            }
                    }
                    catch ( InterruptedException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, "QPoll-" + Integer.toString( threadNumber++ ) );

        pollThread.start();
    }

    public void close ()
    {
        // Set first so the poll loop ends instead of reconnecting the socket that is closed below.
        terminatePoll = true;

        if ( connectionBlock.connection != null ) connectionBlock.connection.forceClose();
    }

    protected synchronized void delayedCloseCheck ()
    {

    }

    /**
     * Sends "$list details" and returns true when the list must be redisplayed: either the parsed
     * reply differs from the previous one, or the reply was empty and the list was cleared.
     * Returns false without sending anything while not connected.
     */
    public boolean refreshDeviceList ()
    {
        CmdStruct cmd;
        boolean retVal=false;

        if ( connectionBlock.isConnected )
        {
            cmd = new CmdStruct();
            cmd.command = "$list details";
            connectionBlock.connection.executeCommand(cmd);

            if ( !cmd.response.isEmpty() )
                retVal = connectionBlock.connection.responseToDeviceList( cmd.response );
            else
            {
                connectionBlock.connection.clearDeviceList();
                retVal = true;
            }
        }

        return retVal;
    }

    public void invalidateDeviceList ()
    {
        connectionBlock.connection.invalidateDeviceList();
    }

    /**
     * Returns true if "$shutdown" got any reply lines at all; false when not connected or when
     * nothing came back.
     */
    public boolean shutdownQIS()
    {
        CmdStruct cmd;
        boolean retVal=false;

        if ( connectionBlock.isConnected )
        {
            cmd = new CmdStruct();
            cmd.command = "$shutdown";
            connectionBlock.connection.executeCommand(cmd);

            if ( !cmd.response.isEmpty() )
                retVal = true;
        }

        return retVal;
    }

    /**
     * The TCP connection object reads address, port and timeout from this.connectionBlock, not
     * from the parameter, so callers must first set that field to the same block, as the wrapper
     * methods below do.
     */
    public void connect ( QISServerConnectionBlock connectionBlock )
    {
        if ( connectionBlock.isValid && !connectionBlock.isConnected )
        {

            if ( connectionBlock.protocolStr.equals( "tcp" ) )
            {
                connectionBlock.connection = new TCPConnectionNIO(this);

                // A successful bind on the local port means nothing holds it, so this returns
                // without connecting; the connection object stays attached and unconnected, and
                // the poll thread keeps retrying connect on it.
                if ( connectionBlock.isLocalHost() && connectionBlock.connection.isLocalQISPortAvailable() )
                    return;

                connectionBlock.connection.connect();
                refreshDeviceList();
            }
            else if ( connectionBlock.protocolStr.equals( "rest" ) )
            {
                connectREST();
            }
        }

    }

    public boolean isConnected ()
    {
        boolean retVal = false;

        if ( connectionBlock != null )
            if ( connectionBlock.isValid )
                if ( connectionBlock.isConnected )
                    retVal = true;

        return retVal;
    }

    /**
     * Builds a specifier such as "tcp::localhost:9722%4000", stores the new block in
     * connectionBlock before connecting, and returns it so callers can check isValid and
     * isConnected.
     */
    public QISServerConnectionBlock connectTCP ( String address, String port, String  timeout )
    {
        connectionBlock = new QISServerConnectionBlock("tcp::" + address + ":" + port + "%" + timeout);
        connect( connectionBlock );
        return connectionBlock;
    }

    public QISServerConnectionBlock connectREST ( String address, String port, String  timeout )
    {
        connectionBlock = new QISServerConnectionBlock("rest::" + address + ":" + port + "%" + timeout);
        connect( connectionBlock );
        return connectionBlock;
    }

    public QISServerConnectionBlock connectTCP ( String connectionSpecifier )
    {
        connectionBlock = new QISServerConnectionBlock("tcp::" + connectionSpecifier);
        connect( connectionBlock );

        return connectionBlock;
    }

    public QISServerConnectionBlock connectREST ( String connectionSpecifier )
    {
        connectionBlock = new QISServerConnectionBlock("rest::" + connectionSpecifier);
        connect( connectionBlock );
        return connectionBlock;
    }

    public QISServerConnectionBlock connect ( String fullConnectionSpecifier )
    {
        connectionBlock = new QISServerConnectionBlock(fullConnectionSpecifier);
        connect( connectionBlock );
        return connectionBlock;
    }

    public void connectREST ()
    {

    }

    public boolean isPauseDevicePoll ()
    {
        return pauseDevicePoll;
    }

    public void setPauseDevicePoll ( boolean pauseDevicePoll )
    {
        this.pauseDevicePoll = pauseDevicePoll;
    }

    /**
     * Clearing receivedListUpdate stops responseToDeviceList from remembering replies, and the
     * invalidate empties both lists, so this refresh and later ones each count as a change.
     */
    public void restartDeviceMonitor ()
    {
        connectionBlock.connection.receivedListUpdate = false;
        invalidateDeviceList ();
        refreshDeviceList ();
    }

    /**
     * Without a valid, connected block, the reply is filled locally with a failure line and a ">"
     * line. That is the same marker that ends a real reply, so callers read both cases the same
     * way.
     */
    public void executeCommand ( CmdStruct cmd )
    {
        if ( !connectionBlock.isValid )
        {
            cmd.response.add( "Fail: No Valid QIS Connection Found");
            cmd.response.add( ">" );
            return;
        }

        if ( !connectionBlock.isConnected )
        {
            cmd.response.add( "Fail: No QIS Connection Found");
            cmd.response.add( ">" );
            return;
        }

        connectionBlock.connection.executeCommand( cmd );
    }

}
