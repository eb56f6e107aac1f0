import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts GMidlet once per test JVM in MicroEmulator's headless device, then drives the game by
 * hand: the game thread is paused and each frame() is one step and one paint, as the thread
 * does them.
 */
final class Emulator
{
	static GameScreen screen;
	static Graphics g;

	static GameScreen start()
	{
		if (null == screen)
		{
			Headless.main(new String[] {"--appclassloader", "system", "GMidlet"});
			screen = GMidlet.gameCanvas;
			// setCurrent reaches the display through the emulator's event queue
			for (int i = 0; i < 100 && !isCurrent(); i++)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
			}
			screen.pauseGame();
			g = Image.createImage(240, 320).getGraphics();
		}
		return screen;
	}

	static boolean isCurrent()
	{
		return Display.getDisplay(GMidlet.instance).getCurrent() == screen;
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			screen.step();
			screen.paint(g);
		}
	}

	/** Presses and releases a key, then runs one frame. */
	static void press(int keyCode)
	{
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key down for n frames. */
	static void hold(int keyCode, int n)
	{
		screen.keyPressed(keyCode);
		frames(n);
		screen.keyReleased(keyCode);
	}

	/** Starts a new game from the main menu and pages through the opening talks. */
	static GameScreen newGame()
	{
		start();
		screen.openMenu(GameScreen.SCREEN_MENU);
		press(FIRE);
		for (int i = 0; i < 400 && (null == screen.player || screen.script.isRunning() || TextUtil.busy); i++)
		{
			if (TextUtil.busy)
				press(FIRE);
			else
				frames(1);
		}
		return screen;
	}

	/** The media player TextUtil keeps while a track plays. */
	static Player soundPlayer()
	{
		try
		{
			Field field = TextUtil.class.getDeclaredField("player");
			field.setAccessible(true);
			return (Player)field.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
}
