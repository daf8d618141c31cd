/*
 * Serves line commands over TCP on the loopback address with Netty: one boss thread accepts
 * connections, a worker group reads them, and each connection's pipeline splits input at line
 * ends, decodes it to strings and hands it to the shared handler, while outbound strings and byte
 * arrays are encoded. Any exception ends run(), after which both groups are shut down.
 */
package externalInterface;

import IO.QISIOServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetAddress;

import src.com.quarch.utils.DebugUtil;

/**
 * Control (telnet) server: takes line commands on this machine's loopback address and passes each
 * line to the shared TelnetServerHandler. Runs until its thread is interrupted or the channel closes.
 */
public class TelnetServer implements Runnable {

	/**
	 * Control server TCP port.
	 */
	static public int tcpPort = 9922;

	private final QISIOServer qisIO;

	public TelnetServer(QISIOServer qisIO) {
		this.qisIO = qisIO;
	}

	@Override
	public void run() {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		// One handler instance serves every connection, so the same object is added to each
		// pipeline.
		final TelnetServerHandler handler = new TelnetServerHandler(qisIO);
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						ChannelPipeline pipeline = ch.pipeline();
						// A line over 8192 bytes without a line end is rejected as too long.
						pipeline.addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
						pipeline.addLast(new StringDecoder());
						pipeline.addLast(new StringEncoder());
						pipeline.addLast(new ByteArrayEncoder());
						pipeline.addLast(handler);
					}
				});
			// Bound to loopback only, so other hosts cannot connect; the second sync() blocks
			// until the server channel closes.
			b.bind(InetAddress.getLoopbackAddress(), tcpPort).sync().channel().closeFuture().sync();
		} catch (Exception e) {
			DebugUtil.debugMsgln("Control server stopped: " + e);
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
