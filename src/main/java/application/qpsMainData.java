/*
 * Holds the shared static state for the QIS connection: the connection-screen data, the
 * QISIOServer, the command-line arguments and whether this process launched QIS. initialise
 * connects on a background thread to the local default address and then calls connectQIS. When no
 * server answered and auto-run is on, connectQIS tries to start a local QIS. A failure sets
 * ccsData.failedToStartQIS, which the main controller turns into a warning.
 */
package application;

import TelroLor.TelroLorData;

import IO.QISIOServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.collections.ListChangeListener;

import properties.AppProperties;

public class qpsMainData {
	
	static String defaultQISAddress = "127.0.0.1";   // Local host
	
	static String defaultQIS = "tcp::" + defaultQISAddress + ":" + Integer.toString( QISIOServer.tcpPort ); 
	
	static TelroLorData ccsData = new TelroLorData( );

	// QIS Process and maintain
	static boolean weStartedQis = false;
	
	static QISIOServer qisIO = new QISIOServer( );
		
	static String qisStartupCommandString;           // Exposed due to showFailToStartQIS
	
	/**
	 * showCCS reads this, so it must be set before the connection screen is shown.
	 */
	static CommandLineArgs cmdLineArgs; 
	
	public static void initialise( ) {

		// Start QIS
		final Thread qisStartThread = new Thread( new Runnable( ) {
			@Override
			public void run( ) {
				qpsMainData.qisIO.connect( defaultQIS );
				connectQIS( );
			}
		}, "QIS Start" );
		qisStartThread.start( );

	}
	
	public static void connectQIS( ) {
		
		// Marks the connection whenever the device list changes; the NullPointerException covers
		// the case where no connection exists yet.
		qisIO.oDeviceList.addListener( new ListChangeListener <String>( ) {
			public void onChanged( Change <? extends String> c ) {
				try {
					qisIO.connectionBlock.connection.receivedListUpdate = true;

				} catch ( final NullPointerException npe ) {
					// There may be no connection yet
				}
			}
		} );

		// A launch is attempted only when no server was found, auto-run is on and the connection
		// targets the local host.
		if ( !qisIO.connectionBlock.isServerFound && AppProperties.isAutoRunQis( ) && qisIO.connectionBlock.isLocalHost( ) ) {

			if ( startQis( ) == null ) {
				//Unable to start QIS
				ccsData.qisStartupCommandString = qisStartupCommandString;
				ccsData.failedToStartQIS.set( true );
			} else {

				// Recorded so that shutdownQIS stops only a server this process launched.
				weStartedQis = true;
			}
		}

	}
	
	/**
	 * Returns the started process, or null when nothing could be started. With no first command
	 * line set, it runs "java -jar" on qis/qis.jar beside the code location, for example
	 * /opt/app/app.jar gives /opt/app/qis/qis.jar. "NA" or any failure falls back to the second
	 * command line, but only on Windows.
	 */
	private static Process startQis( ) {
				
		Process retVal = null;

		final String OS = (System.getProperty( "os.name" )).toLowerCase( );

		try {

			if ( (OS.indexOf( "win" ) >= 0) || (OS.indexOf( "mac" ) >= 0) || (OS.indexOf( "linux" ) >= 0) ) {

				if ( AppProperties.getWinQisCmdLine_1( ).equals( "" ) ) {

					// Default QIS search.
					final File f = new File( qpsMainController.class.getProtectionDomain( ).getCodeSource( ).getLocation( ).getPath( ) );

					// The code-source path is URL-encoded, so it is decoded before folder names
					// such as ones with spaces are used.
					qisStartupCommandString = URLDecoder.decode( f.getPath( ), "UTF-8" );
					final int pos = qisStartupCommandString.lastIndexOf( AppProperties.fileSeparator );

					qisStartupCommandString = qisStartupCommandString.substring( 0, pos );
					qisStartupCommandString = qisStartupCommandString + AppProperties.fileSeparator + "qis" + AppProperties.fileSeparator + "qis.jar";

					final Path p = Paths.get( qisStartupCommandString );

					final File find = new File( p.toAbsolutePath( ).toString( ) );

					qisStartupCommandString = find.getAbsolutePath( );

					if ( find.exists( ) ) {
						String[] cmdArray = { "java", "-jar", qisStartupCommandString };
						retVal = new ProcessBuilder( cmdArray ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.INHERIT ).start( );

					} else {
						retVal = null;
					}

				} else {

					// QIS Launcher provided for Windows
					if ( AppProperties.getWinQisCmdLine_1( ).equals( "NA" ) ) {
						throw new Exception( );
					} else {
						// The configured command line is split on runs of whitespace into the
						// program and its arguments.
						retVal = new ProcessBuilder( AppProperties.getWinQisCmdLine_1( ).trim( ).split( "\\s+" ) ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.INHERIT ).start( );
					}
				}

			}

		} catch ( final Exception e ) {

			try {
				// Try local
				if ( OS.indexOf( "win" ) >= 0 ) {
					retVal = new ProcessBuilder( AppProperties.getWinQisCmdLine_2( ).trim( ).split( "\\s+" ) ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.INHERIT ).start( );
				}

			} catch ( final Exception e2 ) {

				e2.printStackTrace( );
			}

		}

		return retVal;
	}

}
