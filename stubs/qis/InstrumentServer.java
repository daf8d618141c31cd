/*
 * Stand-in for the instrument server the program talks to over TCP (127.0.0.1:9722), holding one
 * simulated power module, for running and testing the program here. JDK only.
 *   java stubs/qis/InstrumentServer.java [port]
 * A request is one line. A text reply is its lines joined by CRLF, then CRLF and ">" with nothing
 * after. "<module> stream bin all" answers one binary block of little-endian int32s, no prompt:
 * 4, ints per record, record count, first record number, then the records.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

public class InstrumentServer
{
	static final String SERIAL = "9999-01-001";
	static final Module module = new Module();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9722;
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		System.out.println("listening on 127.0.0.1:" + port);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s), "conn-" + s.getPort()).start();
		}
	}

	static void serve(Socket s)
	{
		try (s) {
			s.setTcpNoDelay(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				Object reply = handle(line);
				if (reply instanceof byte[])
					out.write((byte[]) reply);
				else {
					StringBuilder text = new StringBuilder();
					for (Object l : (List<?>) reply)
						text.append(l).append("\r\n");
					out.write(text.append('>').toString().getBytes(StandardCharsets.ISO_8859_1));
				}
				out.flush();
				if (line.equalsIgnoreCase("$shutdown"))
					System.exit(0);
			}
		} catch (IOException e) {
		}
		synchronized (module) {
			if (module.owner == Thread.currentThread())	// a stream ends with the connection that started it
				module.command("rec terminate");
		}
	}

	static Object handle(String line)
	{
		String lc = line.toLowerCase();
		switch (lc) {
		case "$help":
			return List.of("$help - this list", "$list [details] - attached modules", "$scan - look for modules",
					"$shutdown - stop the server", "<module> <command> - send a command to a module");
		case "$list":
			return List.of("1) TCP::" + SERIAL);
		case "$list details":
		case "$list -details":
			return List.of("1) TCP::" + SERIAL + " Stream Yes Name Simulated power module");
		case "$scan":
		case "$shutdown":
			return List.of("OK");
		}
		int sp = line.indexOf(' ');
		if (lc.startsWith("$"))
			return List.of("FAIL: unknown command");
		if (sp < 0 || !isModule(lc.substring(0, sp)))
			return List.of("FAIL: module not found");
		synchronized (module) {
			return module.command(line.substring(sp + 1).trim());
		}
	}

	/** "tcp::SERIAL" or the bare serial, any case; '?' matches any one character. */
	static boolean isModule(String spec)
	{
		if (spec.startsWith("tcp::"))
			spec = spec.substring(5);
		String serial = SERIAL.toLowerCase();
		if (spec.length() != serial.length())
			return false;
		for (int i = 0; i < spec.length(); i++)
			if (spec.charAt(i) != '?' && spec.charAt(i) != serial.charAt(i))
				return false;
		return true;
	}

	static class Module
	{
		static final String[] AVE = { "0", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1k", "2k", "4k", "8k", "16k", "32k" };
		static final String[] RAILS = { "5v", "12v" }, GROUPS = { "Voltage", "Current", "Power" }, UNITS = { "mV", "uA", "uW" };
		final Map<String, String> settings = new HashMap<>();
		final Map<String, List<String>> patterns = new HashMap<>();

		boolean recording, open;
		long t0, tEnd, sent;
		int periodUs;
		List<int[]> chans = new ArrayList<>();	// {rail, group}
		String stopReason = "idle";
		Thread owner;

		Module()
		{
			String[][] d = { { "rec:ave", "1k" }, { "stream mode resample", "off" }, { "stream mode power", "total" },
					{ "stream mode header", "v3" }, { "rec:trig:mode", "MANUAL" }, { "rec:trig:type", "EDGE" },
					{ "pat:trig:ext", "OFF" }, { "pat:trig:ext:type", "EDGE" }, { "pat:rep", "1" }, { "run:pattern", "STOPPED" },
					{ "conf:run:trig:mode", "MANUAL" }, { "conf:out:mode", "5V" }, { "run:power", "PLUGGED" },
					{ "trig:out:mode", "RECORD" }, { "run:int", "NONE" }, { "sig:5v:voltage", "5000mV" },
					{ "sig:12v:voltage", "12000mV" }, { "conf:out:limit 5v voltage", "6000mV" },
					{ "conf:out:limit 12v voltage", "14400mV" } };
			for (String[] kv : d)
				settings.put(kv[0], kv[1]);
			for (String r : RAILS) {
				settings.put("conf:out:" + r + ":pull", "off");
				settings.put("trig:out:thr " + r + " power", "OFF");
				settings.put("trig:out:thr " + r + " current", "OFF");
				for (String g : GROUPS)
					settings.put("record:" + r + " " + g.toLowerCase() + ":enable", "on");
				patterns.put(r, new ArrayList<>());
			}
		}

		Object command(String c)
		{
			String lc = c.toLowerCase();
			switch (lc) {
			case "*idn?":
				return List.of("Family: power module", "Name: Simulated power module", "Part#: 9999-01",
						"Serial#: " + SERIAL, "Fixture: Simulated load");
			case "*tst?":
			case "hello?":
			case "conf:fault reset":
				return List.of("OK");
			case "stream?":
				return List.of(recording ? "Running" : "Stopped: " + stopReason, "Records: " + sent);
			case "rec stream?":
				return List.of(recording ? "RUNNING" : "STOPPED");
			case "rec stream":
				return List.of(start());
			case "rec stop":
			case "rec terminate":
				if (recording) {
					recording = false;
					tEnd = System.nanoTime();
					stopReason = "user";
				}
				if (lc.equals("rec terminate")) {
					open = false;
					owner = null;
				}
				return List.of("OK");
			case "stream text header":
				return List.of(open ? header() : "Header Not Available");
			case "stream bin all":
				return block();
			case "rec:ave?":
				return List.of(settings.get("rec:ave") + " (" + averages() + " samples)");
			case "run:power?":
				return List.of(settings.get("run:power"));
			}
			Matcher m = Pattern.compile("signal:(\\w+):pattern:(add|delete|clear|dump)\\s*(.*)").matcher(lc);
			if (m.matches() && patterns.containsKey(m.group(1)))
				return pattern(patterns.get(m.group(1)), m.group(2), c.substring(m.start(3)).trim());
			if (lc.endsWith("?")) {
				String v = settings.get(lc.substring(0, lc.length() - 1).trim());
				return List.of(v != null ? v : "FAIL: unknown command");
			}
			return List.of(set(c, lc));
		}

		/** "<setting> <value>": the value is stored for "<setting>?"; quantities keep the stored unit. */
		String set(String c, String lc)
		{
			String key = null;
			for (String k : settings.keySet())
				if (lc.startsWith(k + " ") && (key == null || k.length() > key.length()))
					key = k;
			if (key == null) {
				int sp = lc.lastIndexOf(' ');
				if (sp < 0)
					return "FAIL: unknown command";
				key = lc.substring(0, sp);
			}
			String v = c.substring(key.length()).trim(), old = settings.get(key);
			if (key.equals("rec:ave") && !Arrays.asList(AVE).contains(v.toLowerCase()))
				return "FAIL: bad value";
			if (key.equals("run:power")) {
				if (!v.equalsIgnoreCase("up") && !v.equalsIgnoreCase("down"))
					return "FAIL: bad value";
				v = v.equalsIgnoreCase("up") ? "PLUGGED" : "PULLED";
			}
			if (key.startsWith("trig:out:thr"))
				v = v.replace(" ", "");
			if (old != null && old.endsWith("mV") && v.matches("\\d+"))
				v += "mV";
			settings.put(key, v);
			return "OK";
		}

		Object pattern(List<String> entries, String op, String arg)
		{
			switch (op) {
			case "add":
				String[] p = arg.split("\\s+");
				if (p.length < 2 || !p[1].matches("-?\\d+"))
					return List.of("FAIL: bad entry");
				entries.add(p[0] + "," + p[1] + "mV," + (p.length > 2 && p[2].equalsIgnoreCase("i")));
				return List.of("OK");
			case "delete":
				try {
					entries.remove(Integer.parseInt(arg));
					return List.of("OK");
				} catch (RuntimeException e) {
					return List.of("FAIL: bad index");
				}
			case "clear":
				entries.clear();
				return List.of("OK");
			}
			List<String> out = new ArrayList<>();
			out.add("Pattern entries: " + entries.size());
			for (int i = 0; i < entries.size(); i++)
				out.add(i + "," + entries.get(i));
			return out;
		}

		int averages()
		{
			return 1 << Math.max(0, Arrays.asList(AVE).indexOf(settings.get("rec:ave").toLowerCase()));
		}

		String start()
		{
			if (recording)
				return "FAIL: already streaming";
			chans.clear();
			for (int r = 0; r < RAILS.length; r++)
				for (int g = 0; g < GROUPS.length; g++)
					if (!settings.get("record:" + RAILS[r] + " " + GROUPS[g].toLowerCase() + ":enable").equalsIgnoreCase("off"))
						chans.add(new int[] { r, g });
			if (chans.isEmpty())
				return "FAIL: no channels enabled";
			periodUs = 4 * averages();
			Matcher m = Pattern.compile("(\\d+)\\s*(us|ms|s)").matcher(settings.get("stream mode resample").toLowerCase());
			if (m.matches())
				periodUs = Math.max(periodUs, Integer.parseInt(m.group(1)) * (m.group(2).equals("us") ? 1 : m.group(2).equals("ms") ? 1000 : 1000000));
			recording = open = true;
			owner = Thread.currentThread();
			t0 = System.nanoTime();
			sent = 0;
			return "OK";
		}

		String header()
		{
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><header><legacyVersion>3</legacyVersion>"
					+ "<legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>");
			sb.append("<devicePeriod>").append(4 * averages()).append("uS</devicePeriod><mainPeriod>").append(periodUs)
					.append("uS</mainPeriod><channels><groupId>0</groupId>");
			for (int[] ch : chans)
				sb.append("<channel><name>").append(RAILS[ch[0]]).append("</name><group>").append(GROUPS[ch[1]])
						.append("</group><units>").append(UNITS[ch[1]]).append("</units></channel>");
			return sb.append("</channels></header>").toString();
		}

		/** Records due since the last block (at most 2000); an empty block once the stream has ended. */
		byte[] block()
		{
			long n = 0;
			if (open)
				n = Math.min(2000, ((recording ? System.nanoTime() : tEnd) - t0) / 1000 / periodUs - sent);
			n = Math.max(0, n);
			ByteBuffer bb = ByteBuffer.allocate(16 + (int) n * chans.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(4).putInt(chans.size()).putInt((int) n).putInt((int) sent);
			boolean on = settings.get("run:power").equals("PLUGGED");
			int[] nominal = { millivolts("sig:5v:voltage"), millivolts("sig:12v:voltage") };
			for (long rec = sent; rec < sent + n; rec++) {
				double t = rec * (double) periodUs / 1e6;
				for (int[] ch : chans) {
					double ph = ch[0] * 2.1;
					double mv = on ? nominal[ch[0]] * (1 + 0.02 * Math.sin(2 * Math.PI * t / 2 + ph)) : 0;
					double ua = on ? (ch[0] == 0 ? 400000 : 800000) * (1 + 0.5 * Math.sin(2 * Math.PI * t + ph + 1)) : 0;
					bb.putInt((int) Math.round(ch[1] == 0 ? mv : ch[1] == 1 ? ua : mv * ua / 1000));
				}
			}
			sent += n;
			return bb.array();
		}

		int millivolts(String key)
		{
			return Integer.parseInt(settings.get(key).replaceAll("\\D", ""));
		}
	}
}
