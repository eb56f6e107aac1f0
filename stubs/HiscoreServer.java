import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server (not to be had here). Serves
 * /integral/?type=upload|query as NetworkTask asks for it, from the scores it was sent, kept in
 * memory: each phone number keeps its best score under the last name sent with it. Answers in
 * UTF-8: <SUCCESS>1</SUCCESS>, for a query <HIGHSCORE>page|pageCount$name|score$...</HIGHSCORE>,
 * and <YOURPLACE>rank|score</YOURPLACE> for the number asked about (blank when unknown).
 * Run: java stubs/HiscoreServer.java [port], 8765 by default; it listens on 127.0.0.1.
 */
public class HiscoreServer implements HttpHandler
{
	/** rows of {mobile, name, score}, best score first */
	private final List<String[]> scores = new ArrayList<String[]>();

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/integral/", new HiscoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("high-score server on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String answer;
		synchronized (scores)
		{
			answer = answer(query);
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(Map<String, String> query)
	{
		String type = query.get("type");
		String mobile = query.containsKey("mobile") ? query.get("mobile") : "";
		try
		{
			if ("upload".equals(type))
			{
				upload(mobile, query.containsKey("realname") ? query.get("realname") : "",
						Integer.parseInt(query.get("integral")));
				return "<SUCCESS>1</SUCCESS>" + place(mobile);
			}
			if ("query".equals(type))
			{
				int pageSize = Math.max(1, Integer.parseInt(query.get("pagesize")));
				int pageCount = Math.max(1, (scores.size() + pageSize - 1) / pageSize);
				int page = Math.min(Math.max(1, Integer.parseInt(query.get("page"))), pageCount);
				StringBuilder rows = new StringBuilder(page + "|" + pageCount);
				for (int i = (page - 1) * pageSize; i < Math.min(scores.size(), page * pageSize); i++)
					rows.append('$').append(scores.get(i)[1]).append('|').append(scores.get(i)[2]);
				return "<SUCCESS>1</SUCCESS><HIGHSCORE>" + rows + "</HIGHSCORE>" + place(mobile);
			}
		}
		catch (RuntimeException e)
		{
			// a missing or malformed number
		}
		return "<SUCCESS>0</SUCCESS>";
	}

	private void upload(String mobile, String name, int score)
	{
		for (int i = 0; i < scores.size(); i++)
		{
			String[] row = scores.get(i);
			if (row[0].equals(mobile))
			{
				scores.remove(i);
				score = Math.max(score, Integer.parseInt(row[2]));
				break;
			}
		}
		int at = 0;
		while (at < scores.size() && Integer.parseInt(scores.get(at)[2]) >= score)
			at++;
		scores.add(at, new String[] {mobile, name, String.valueOf(score)});
	}

	private String place(String mobile)
	{
		for (int i = 0; i < scores.size(); i++)
		{
			if (scores.get(i)[0].equals(mobile))
				return "<YOURPLACE>" + (i + 1) + "|" + scores.get(i)[2] + "</YOURPLACE>";
		}
		return "<YOURPLACE></YOURPLACE>";
	}
}
