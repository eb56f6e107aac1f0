/*
 * Tests of the shop menu and the SMS purchase command, each on a fresh game from @Before. Both
 * helpers place the player 12 pixels below a numbered actor, update the camera and press FIRE. The
 * shop opens at once, but the chest needs frames between presses for its script to reach the SMS
 * command. The unpaid case polls until the background smsTask ends.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ShopSmsTest
{
	GameScreen screen;
	Actor player;

	@Before
	public void newGame()
	{
		screen = Emulator.newGame();
		player = screen.player;
	}

	void openShop()
	{
		Actor trader = screen.getPlayer(3);
		player.setPos(trader.posX, trader.posY + 12);
		player.updateCamera();
		Emulator.press(Emulator.FIRE);
		assertEquals(GameScreen.MENU_SHOP, GameScreen.menuState);
		assertTrue(TextUtil.busy);
		assertEquals("杂货店", TextUtil.lines[0]);
	}

	@Test
	public void buyingTakesThePriceAndTooLittleMoneyIsRefused()
	{
		// With 100 money the first item costs 80, leaving 20, so a second buy is refused.
		player.saveId = 100;
		openShop();
		Emulator.press(Emulator.FIRE);
		assertEquals(20, player.saveId);
		assertTrue(screen.hasItem(GameScreen.inventory, 1));
		Emulator.press(Emulator.FIRE);
		assertEquals(20, player.saveId);
		// A refused buy queues messages[2] and leaves the money and the single inventory entry
		// unchanged.
		assertEquals(screen.messages[2], TextUtil.messages.lastElement());
		assertEquals(1, GameScreen.inventory.size());
		// RSOFT closes the shop and clears TextUtil.busy.
		Emulator.press(Emulator.RSOFT);
		assertEquals(GameScreen.MENU_NONE, GameScreen.menuState);
		assertFalse(TextUtil.busy);
	}

	/** Walks to the chest, opens it and pages through its talk up to CMD_SMS. */
	void openChest()
	{
		Actor chest = screen.getPlayer(5);
		player.setPos(chest.posX, chest.posY + 12);
		player.updateCamera();
		Emulator.frames(1);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
	}

	@Test
	public void anUnpaidSmsFailsAndTheScriptWaits() throws Exception
	{
		openChest();
		assertEquals(GameScreen.MENU_SMS, GameScreen.menuState);
		assertEquals(GameScreen.smsTexts[0], screen.smsText);
		Emulator.press(Emulator.FIRE);
		assertNotNull(screen.smsTask);
		// The test polls at most 100 times 20 ms, about 2 seconds; each frame lets the screen
		// notice the task has ended.
		for (int i = 0; i < 100 && null != screen.smsTask; i++)
		{
			Thread.sleep(20);
			Emulator.frames(1);
		}
		assertTrue(screen.smsFailed);
		assertEquals(1, GameState.netStatus);
		// Five more frames show the script still waiting at the SMS command instead of going on.
		Emulator.frames(5);
		assertFalse(screen.isSmsPaid(0));
		assertTrue(screen.script.isRunning());
		assertEquals(GameScreen.MENU_SMS, GameScreen.menuState);
		assertEquals(0, player.saveId);
		Emulator.press(Emulator.RSOFT);
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
		assertEquals(GameScreen.MENU_NONE, GameScreen.menuState);
	}

	@Test
	public void aPaidSmsLetsTheScriptGoOn() throws Exception
	{
		// A record in "sms0" marks SMS 0 as paid, so the command passes without a menu and the
		// script gives 500 money.
		RecordStore paid = RecordStore.openRecordStore("sms0", true);
		paid.addRecord(new byte[] {1}, 0, 1);
		paid.closeRecordStore();
		openChest();
		Emulator.frames(1);
		assertEquals(GameScreen.MENU_NONE, GameScreen.menuState);
		assertEquals(500, player.saveId);
		assertFalse(screen.script.isRunning());
		// Deleting the store makes later tests see SMS 0 as unpaid again.
		RecordStore.deleteRecordStore("sms0");
	}
}
