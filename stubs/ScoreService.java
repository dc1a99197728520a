/*
 * A plain stand-in for the online score service that ScoreCanvas talks to; it is not the real
 * service. It answers the code's own SERVICE_URL when the JVM's http.proxyHost/http.proxyPort
 * point at it, on the loopback address only, and keeps accounts and scores in memory, per game.
 *
 * Query a: "0x" and the hex of the low bytes of ScoreCanvas.encodeString(command), where each
 * char was XORed with the previous plain char, the first with the command's length.
 *   valid,NAME,PASS          -> ss:OK (an unknown name is registered with that pass) or ss:NO
 *   add,NAME,PASS,GAME,SCORE -> ss:OK<id>, or ss:NO where valid,NAME,PASS would be
 *   synchronize,,,GAME       -> ss:OK and id,name,score rows joined by |, best first
 *   getpos,ID,ID...          -> ss:OK and the positions of those scores in their games, by commas
 *
 * Run: java stubs/ScoreService.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreService
{
	static final String OK = "ss:OK";
	static final String NO = "ss:NO";

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>();
	// id, name, game, score; an entry's id is its index + 1
	private final List<String[]> scores = new ArrayList<>();

	public ScoreService(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String answer = (query != null && query.startsWith("a=0x")) ? answer(decode(query.substring(4))) : "ss:ER";
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	static String decode(String hex)
	{
		char[] text = new char[hex.length() / 2];
		char previous = (char)text.length;
		for (int i = 0; i < text.length; i++)
		{
			text[i] = (char)(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ (previous & 0xFF));
			previous = text[i];
		}
		return new String(text);
	}

	synchronized String answer(String command)
	{
		String[] f = command.split(",", -1);
		switch (f[0])
		{
		case "valid":
			return f.length == 3 && account(f[1], f[2]) ? OK : NO;
		case "add":
			if (f.length != 5 || !account(f[1], f[2]))
				return NO;
			scores.add(new String[] { String.valueOf(scores.size() + 1), f[1], f[3], String.valueOf(Integer.parseInt(f[4])) });
			return OK + scores.size();
		case "synchronize":
			StringBuilder table = new StringBuilder(OK);
			for (String[] s : ranking(f[f.length - 1]))
				table.append(table.length() > OK.length() ? "|" : "").append(s[0]).append(',').append(s[1]).append(',').append(s[3]);
			return table.toString();
		case "getpos":
			StringBuilder positions = new StringBuilder(OK);
			for (int i = 1; i < f.length; i++)
			{
				int id = Integer.parseInt(f[i]);
				int pos = (id >= 1 && id <= scores.size()) ? ranking(scores.get(id - 1)[2]).indexOf(scores.get(id - 1)) + 1 : 0;
				positions.append(i > 1 ? "," : "").append(pos);
			}
			return positions.toString();
		default:
			return "ss:ER";
		}
	}

	/** A known name with its password, or an unknown one, which is registered with it. */
	private boolean account(String name, String pass)
	{
		return pass.equals(passwords.computeIfAbsent(name, n -> pass));
	}

	private List<String[]> ranking(String game)
	{
		List<String[]> list = new ArrayList<>();
		for (String[] s : scores)
			if (s[2].equals(game))
				list.add(s);
		list.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
		return list;
	}

	public static void main(String[] args) throws IOException
	{
		ScoreService service = new ScoreService(Integer.parseInt(args[0]));
		System.out.println("score service stand-in on 127.0.0.1:" + service.getPort());
	}
}
