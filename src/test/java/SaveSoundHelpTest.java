/*
 * Tests drive the game through Emulator key presses and frames, then check GameScreen and TextUtil
 * state. They cover continuing without a save, saving from the game menu and restoring, toggling
 * sound, and the help screen's scrolling. Sound playback starts only on the next frame's tick.
 * Each test begins with Emulator.start or Emulator.newGame because GameScreen.menuState and
 * TextUtil's fields are static and outlive a single test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveSoundHelpTest
{
	@Test
	public void continueWithNoSaveSaysSoAndStaysInTheMenu()
	{
		GameScreen screen = Emulator.start();
		screen.openMenu(GameScreen.SCREEN_MENU);
		// Clearing the queue first makes firstElement the message this press adds, not one left by
		// start-up.
		TextUtil.clearMessages();
		// DOWN moves from the first menu item to continue; with no save, FIRE queues messages[0]
		// and stays in the menu.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
		assertEquals(screen.messages[0], TextUtil.messages.firstElement());
	}

	@Test
	public void saveThenContinueRestoresMoneyHpAndVariables() throws Exception
	{
		GameScreen screen = Emulator.newGame();
		// These values differ from a new game's zeros (money 123, hp 45, variable 1 set to 1), so
		// a restore is visible.
		screen.player.saveId = 123;
		screen.player.hp = 45;
		screen.script.setVari((short)1, (short)1);
		// LSOFT opens the game menu; its second item saves, closes the menu and leaves one record
		// in the "save" store.
		Emulator.press(Emulator.LSOFT);
		assertEquals(GameScreen.MENU_GAME, GameScreen.menuState);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(GameScreen.MENU_NONE, GameScreen.menuState);
		assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());

		// newGame resets the same GameScreen, so the old reference now reads zeros.
		Emulator.newGame();
		assertEquals(0, screen.player.saveId);
		assertEquals(0, screen.script.getVari((short)1));
		screen.openMenu(GameScreen.SCREEN_MENU);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// Continue switches to play and loads the town script, but the saved values land only on
		// the next frame, which also clears savedGame.
		assertEquals(GameScreen.SCREEN_PLAY, screen.screenMode);
		assertEquals("/town.bin", screen.script.scriptFile);
		Emulator.frames(1);
		assertNull(screen.savedGame);
		assertEquals(123, screen.player.saveId);
		assertEquals(45, screen.player.hp);
		assertEquals(1, screen.script.getVari((short)1));
		assertNotNull(screen.world.blocks);
	}

	@Test
	public void soundOnRecordsAPlayThatTickSoundStarts()
	{
		GameScreen screen = Emulator.start();
		screen.openMenu(GameScreen.SCREEN_MENU);
		// With sound off, playSound only records sound 2; toggleSound turns sound on and keeps
		// that choice.
		TextUtil.soundEnabled = false;
		TextUtil.playSound(2, true, false);
		screen.toggleSound();
		assertTrue(TextUtil.soundEnabled);
		assertEquals(2, TextUtil.currentSound);
		// the play is pending until tickSound, which each frame calls
		assertNull(Emulator.soundPlayer());
		Emulator.frames(1);
		assertNotNull(Emulator.soundPlayer());
		screen.toggleSound();
		Emulator.frames(1);
		assertNull(Emulator.soundPlayer());
		// a play asked for after a stop, before the tick, still starts
		TextUtil.soundEnabled = true;
		// A stop and a play requested in the same frame leave the play standing when the tick
		// runs.
		TextUtil.requestStop();
		TextUtil.playSound(1, true, false);
		Emulator.frames(1);
		assertNotNull(Emulator.soundPlayer());
	}

	@Test
	public void helpShowsTheHelpTextAndScrolls()
	{
		GameScreen screen = Emulator.start();
		screen.openMenu(GameScreen.SCREEN_MENU);
		// Setting menuIndex to 4 selects help without pressing DOWN four times.
		screen.menuIndex = 4;
		Emulator.press(Emulator.FIRE);
		assertEquals(GameScreen.SCREEN_HELP, screen.screenMode);
		assertTrue(screen.helpText.startsWith("方向键"));
		assertTrue(TextUtil.maxScroll > 0);
		Emulator.press(Emulator.DOWN);
		assertEquals(1, TextUtil.scrollLine);
		// the last line scrolls with the others
		RecordingGraphics g = new RecordingGraphics();
		// Both parts of the CR LF text get a y, 20 and 40, so the last line is drawn too.
		TextUtil.drawScrollingText(g, "一\r\n二", 20, 40, 200, 100, 20);
		assertEquals(Arrays.asList(20, 40), g.ys);
		Emulator.press(Emulator.RSOFT);
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
	}
}
