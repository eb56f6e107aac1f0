/*
 * Startup, pausing and script loading, each test using the game that the emulator starts once.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void startShowsTheMainMenuPausesResumesAndExits() throws Exception
	{
		GameScreen screen = Emulator.start();
		assertTrue(Emulator.isCurrent());
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
		// the game thread steps the menu while the MIDlet runs, and stops when it is paused
		GMidlet.instance.startApp();
		screen.keyPressed(Emulator.DOWN);
		screen.keyReleased(Emulator.DOWN);
		Thread.sleep(400);
		// One DOWN moves the menu from 0 to 1 through the running game thread.
		assertEquals(1, screen.menuIndex);
		GMidlet.instance.pauseApp();
		Thread.sleep(200);
		screen.keyPressed(Emulator.DOWN);
		screen.keyReleased(Emulator.DOWN);
		Thread.sleep(400);
		// While paused, the thread does not step, so the second DOWN waits in keyHit; one manual
		// frame applies it, giving 2.
		assertEquals(1, screen.menuIndex);
		Emulator.frames(1);
		assertEquals(2, screen.menuIndex);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		// Three UPs from 2 wrap through 1 and 0 to the last entry, the exit.
		assertEquals(GameScreen.MAIN_MENU.length - 1, screen.menuIndex);
		Emulator.press(Emulator.FIRE);
		assertNull(GMidlet.instance);
	}

	@Test
	public void scriptOfAnotherVersionIsRefused() throws Exception
	{
		GameScreen screen = Emulator.start();
		byte[] header = {'J', 'C', 'M', 'A', 'C', '0', '1', '1', 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
		assertFalse(screen.script.load(new ByteArrayInputStream(header)));
		// Only the eighth header byte differs between the refused header and the accepted one.
		header[7] = '0';
		assertTrue(screen.script.load(new ByteArrayInputStream(header)));
	}

	@Test
	public void aScriptThatArrivesInPiecesRunsWhole() throws Exception
	{
		GameScreen screen = Emulator.start();
		InputStream in = new FilterInputStream(getClass().getResourceAsStream("/start.bin"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Each read returns at most 8 bytes, so load has to keep reading until it has the
				// whole file.
				return super.read(b, off, Math.min(len, 8));
			}
		};
		assertTrue(screen.script.load(in));
		screen.script.run();
		assertTrue(TextUtil.busy);
		assertEquals("勇者啊，去看看吧。", TextUtil.lines[1]);
	}
}
