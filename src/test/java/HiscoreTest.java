/*
 * Hiscore upload and query through sendScores against a local HTTP server; each test runs frames
 * until the request has ended.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HiscoreTest
{
	/** Runs frames until the score request has ended. */
	static void waitForRequest(GameScreen screen) throws InterruptedException
	{
		// Polls up to 200 times at 20 ms each, then expects the request cleared and
		// NetworkTask.status at 4.
		Thread.sleep(100);
		for (int i = 0; i < 200 && null != screen.scoreTask.request; i++)
		{
			Thread.sleep(20);
			Emulator.frames(1);
		}
		assertNull(screen.scoreTask.request);
		assertEquals(4, NetworkTask.status);
	}

	@Test
	public void uploadThenQueryShowsTheRankAndRows() throws Exception
	{
		HttpServer server = HiscoreServer.start(0);
		try
		{
			GameScreen screen = Emulator.newGame();
			screen.player.saveId = 321;
			screen.hiscoreHost = "127.0.0.1:" + server.getAddress().getPort();
			GameState.playerName = "小明";
			GameState.phoneNumber = "13800000000";
			assertEquals("%d0%96", screen.scoreTask.encodeUrl("Ж"));
			screen.openMenu(GameScreen.SCREEN_SCORE);
			// Row 2 of the score menu uploads; DOWN then moves to row 3, the query.
			screen.menuIndex = 2;
			Emulator.press(Emulator.FIRE);
			waitForRequest(screen);
			assertEquals(0, GameState.netStatus);
			assertEquals("您在网上的排名为第1名", GameState.rankText);
			// This added row must be gone after the query, because sendScores clears the rows
			// before asking.
			GameState.highScores.addElement(new String[] {"old", "1"});
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			waitForRequest(screen);
			assertEquals(1, GameState.highScores.size());
			String[] row = (String[])GameState.highScores.elementAt(0);
			assertEquals("小明", row[0]);
			assertEquals("321", row[1]);
			assertEquals(1, GameState.pageCount);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aServerThatIsNotThereGivesNetStatusOne() throws Exception
	{
		HttpServer server = HiscoreServer.start(0);
		int port = server.getAddress().getPort();
		// The server is stopped at once, leaving a port where nothing answers.
		server.stop(0);
		GameScreen screen = Emulator.start();
		screen.hiscoreHost = "127.0.0.1:" + port;
		screen.sendScores(1);
		waitForRequest(screen);
		assertEquals(1, GameState.netStatus);
	}

	@Test
	public void aReplyWithoutSuccessIsTriedAgain() throws Exception
	{
		final int[] requests = {0};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				requests[0]++;
				// Every reply is an OK response whose body is busy, which the task does not accept
				// as success.
				byte[] body = "busy".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try
		{
			GameScreen screen = Emulator.start();
			screen.hiscoreHost = "127.0.0.1:" + server.getAddress().getPort();
			screen.sendScores(1);
			waitForRequest(screen);
			// Two requests match the two tries that sendScores allows.
			assertEquals(2, requests[0]);
		}
		finally
		{
			server.stop(0);
		}
	}
}
