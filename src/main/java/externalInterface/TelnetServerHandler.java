/*
 * Sends a timestamped banner when a connection opens, then, for each received line, runs it
 * through an EICommandHandler bound to the QISIOServer and writes the reply back. A reply is
 * either the response lines joined into one string or a raw byte array. Because the class is
 * marked sharable, every pipeline given the same instance shares its command handler. Any
 * exception prints a stack trace and closes that channel.
 */
package externalInterface;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Date;

import src.com.quarch.utils.DebugUtil;

/**
 * Telnet handler that passes each received line to the command handler and
 * writes the response back to the client.
 *
 */
@ChannelHandler.Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler<String> {

    private final EICommandHandler eiCommandHandler = new EICommandHandler();

	public TelnetServerHandler( QISIOServer qisIO ) {
		getEiCommandHandler().setQisServer(qisIO);
	}
   
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// write only queues the banner; the flush that follows is what sends it.
		ctx.write("$t Examplesoft Analyzer " + new Date() + "\r\n");
		ctx.flush();
	}

	/**
	 * Debug routine to show command/response from streams
	 * @param b
	 * @param start
	 * @param len
	 */
	void debugPrintDWords(byte[]b, int start,int len)
	{
		for (int i = start; i < (start+len); i++)
		{
			System.out.print(Integer.toString(b[i]) + " ");
			System.out.print(Integer.toString(b[i + 1]) + " ");
			System.out.print(Integer.toString(b[i + 2]) + " ");
			System.out.println(Integer.toString(b[i + 3]) + " ");
		}
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, String request) throws Exception {
		boolean close=false;
		
		if (DebugUtil.isEnableDebug()) System.out.println(DebugUtil.dateStr() + "Telnet: Before command " + request );		
		long startTime = System.nanoTime();
		final CmdStruct cmdStruct = getEiCommandHandler().execute(request);

		if (DebugUtil.isEnableDebug())
		{
			long endTime = System.nanoTime();
			// The nanosecond difference is divided by 1000 to print microseconds, e.g. 2,500,000
			// ns prints as 2500uS.
			System.out.println("Telnet: After command " + request + "(" +  String.valueOf((endTime - startTime) / 1000) +"uS)");

			int lines = cmdStruct.response.size();
			if (lines > 0)
				System.out.println("Reply :"  + cmdStruct.response.get(0) + " (" + lines + ") Lines inc. Cursor");	
		}
		
		cmdStruct.action=0;
		
		if ( cmdStruct.action == -1 ) {
			close=true;
		}

		ChannelFuture future;
		// A null byte array selects the text reply; otherwise the bytes are sent unchanged.
		if ( cmdStruct.bArray == null ){
				// Build one string from all of the response lines.
				final StringBuilder sb = new StringBuilder();
				for( final String s : cmdStruct.response ) {
					// Lines starting with ">" get no CRLF, so ["OK", ">"] is sent as "OK\r\n>".
					if (s.startsWith(">")) {
						sb.append(s);
					}
					else {
						sb.append(s + "\r\n");
					}
				}
				// An empty response sends back the command text instead.
				if ( sb.length() == 0 ) {
					sb.append( cmdStruct.command);
				}			

				future = ctx.writeAndFlush(sb.toString());
		} else {
			future = ctx.writeAndFlush(cmdStruct.bArray);
		}
		// Close the connection if the command requested it.
		if ( close ) {
			// CLOSE closes the channel only after the write future completes.
			future.addListener(ChannelFutureListener.CLOSE);
		}

	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}

	/**
	 * @return the eiCommandHandler
	 */
	public EICommandHandler getEiCommandHandler() {
		return eiCommandHandler;
	}

}
