/*
 * Checks the fight and reward rules on a fresh game each time: @Before starts a new game through
 * the emulator and keeps the player and the actor with id 4. Some tests run whole frames with keys
 * held; others call Actor methods directly to check one rule alone, such as damage timing, hp
 * recovery or which bag a drop goes to.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FightTest
{
	GameScreen screen;
	Actor player;
	Actor slime;

	@Before
	public void newGame()
	{
		screen = Emulator.newGame();
		player = screen.player;
		slime = screen.getPlayer(4);
	}

	@Test
	public void pushingIntoTheSlimeKillsItThenItsEventWins()
	{
		// Placed 24 pixels left of the slime with RIGHT held, the player pushes into it every
		// frame until the slime reaches state 5 or the player's hp runs out.
		player.setPos(slime.posX - 24, slime.posY);
		player.updateCamera();
		screen.keyPressed(Emulator.RIGHT);
		int hurt = 0;
		for (int i = 0; i < 400 && 5 != slime.state && 0 < player.hp; i++)
		{
			Emulator.frames(1);
			if (slime.showDamage)
				hurt++;
		}
		screen.keyReleased(Emulator.RIGHT);
		assertTrue(hurt > 0);
		assertEquals(5, slime.state);
		assertFalse(slime.visible);
		assertTrue(screen.hasItem(GameScreen.shopBag, 3));
		// the death event talks, then CMD_WIN
		Emulator.frames(1);
		assertTrue(TextUtil.busy);
		// FIRE closes the death event's talk, and the next frame reaches the win screen.
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
		assertEquals(GameScreen.SCREEN_WIN, screen.screenMode);
		assertEquals(screen.messages[8], screen.helpText);
		Emulator.frames(300);
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
	}

	@Test
	public void theSlimeChasesAndHitsAPlayerStandingNear()
	{
		player.setPos(slime.homeX + 50, slime.homeY - 30);
		player.updateCamera();
		int hp = player.hp;
		for (int i = 0; i < 400 && player.hp == hp; i++)
			Emulator.frames(1);
		assertTrue(player.hp < hp);
		assertTrue(Math.abs(slime.posX - player.posX) < 40);
		assertTrue(player.showDamage);
	}

	@Test
	public void hpZeroShowsTheLoseTextThenTheMenu()
	{
		player.hp = 0;
		Emulator.frames(1);
		assertEquals(GameScreen.SCREEN_LOSE, screen.screenMode);
		assertEquals(screen.messages[9], screen.helpText);
		// After 20 frames the lose text is still scrolling; 300 more frames bring back the menu.
		Emulator.frames(20);
		assertEquals(GameScreen.SCREEN_LOSE, screen.screenMode);
		Emulator.frames(300);
		assertEquals(GameScreen.SCREEN_MENU, screen.screenMode);
		// a new game starts clean
		Emulator.newGame();
		assertEquals(100, screen.player.hp);
		assertEquals(0, screen.player.saveId);
		assertEquals(1, screen.script.getVari((short)0));
	}

	@Test
	public void damageIsNeverBelowOneAndLandsAfterTheHurtCountdown()
	{
		slime.lastAttacker = player;
		player.baseAttack = 0;
		int hp = slime.hp;
		// State 3 leaves hp untouched for three updates and applies the hit on the fourth; even
		// with attack 0, the hit is 1.
		slime.setState(3);
		slime.updateState();
		slime.updateState();
		slime.updateState();
		assertEquals(hp, slime.hp);
		slime.updateState();
		assertEquals(hp - 1, slime.hp);
		assertEquals(1, slime.damageValue);
	}

	@Test
	public void hpComesBackEveryHundredFrames()
	{
		player.hp = 50;
		GameScreen.playFrames = 99;
		player.recoverHp();
		assertEquals(50, player.hp);
		GameScreen.playFrames = 100;
		player.recoverHp();
		// At frame 100, hp rises by 2 + 5 = 7, from 50 to 57; from 99 it stops at 100.
		assertEquals(50 + 2 + 5, player.hp);
		player.hp = 99;
		player.recoverHp();
		assertEquals(100, player.hp);
	}

	@Test
	public void dropsGoToTheBagOfTheirType()
	{
		slime.itemSlot1 = 1;
		slime.itemSlot2 = 2;
		slime.itemSlot3 = 3;
		slime.eventId = 0;
		// Setting state 5 hands out the three item slots: items 1 and 2 land in inventory and item
		// 3 in shopBag.
		slime.setState(5);
		assertTrue(screen.hasItem(GameScreen.inventory, 1));
		assertTrue(screen.hasItem(GameScreen.inventory, 2));
		assertTrue(screen.hasItem(GameScreen.shopBag, 3));
		assertFalse(screen.hasItem(GameScreen.shopBag, 1));
	}
}
