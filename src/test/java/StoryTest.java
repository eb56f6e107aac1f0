/*
 * Story tests start from the title: @Before opens the main menu and presses FIRE on its first
 * item. They run the town script frame by frame and check talk lines, actor walks, camera scrolls,
 * and events fired by FIRE or by stepping on a tile. They also check TextUtil's timer and text
 * wrapping. Command names are compared to script.lastCmdName with ==, so that field must hold the
 * same literal.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StoryTest
{
	GameScreen screen;

	@Before
	public void newGame()
	{
		screen = Emulator.start();
		screen.openMenu(GameScreen.SCREEN_MENU);
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void newGameShowsTheFirstTalkThenExecsTheTownScript()
	{
		// Two frames let the first talk appear, with the face image and two lines.
		Emulator.frames(2);
		assertEquals(GameScreen.SCREEN_PLAY, screen.screenMode);
		assertTrue(TextUtil.busy);
		assertEquals("face", TextUtil.currentImageName);
		assertEquals(2, TextUtil.lines.length);
		assertEquals("勇者啊，去看看吧。", TextUtil.lines[1]);
		// Closing the talk lets the next frame exec the town script, placing the player at x 240.
		Emulator.press(Emulator.FIRE);
		assertFalse(TextUtil.busy);
		Emulator.frames(1);
		assertEquals("/town.bin", screen.script.scriptFile);
		assertNotNull(screen.player);
		assertEquals(240, screen.player.posX);
		assertEquals("绿野村", screen.mapName);
	}

	@Test
	public void roleMoveEndWaitsForTheWalkAndMapMoveScrolls()
	{
		Emulator.press(Emulator.FIRE);
		Actor villager = null;
		int waited = 0;
		for (int i = 0; i < 300 && screen.script.isRunning(); i++)
		{
			Emulator.frames(1);
			villager = screen.getPlayer(2);
			// While CMD_MAP_MOVE runs, the camera must already be past y 160 on its way back.
			if ("CMD_MAP_MOVE" == screen.script.lastCmdName)
				assertTrue(TileMap.camY > 160);
			// Counting frames where CMD_ROLE_MOVE_END is current while the villager still moves
			// shows the script waits for the walk.
			if ("CMD_ROLE_MOVE_END" == screen.script.lastCmdName && villager.moving)
				waited++;
		}
		assertTrue(waited > 3);
		assertEquals(160, villager.posX);
		assertEquals(300, villager.posY);
		assertEquals(1, villager.dir);
		assertEquals(1, screen.script.getVari((short)0));
		// After the scroll ends, camY is 160.
		assertEquals(320 - 160, TileMap.camY);
	}

	@Test
	public void moveKeysWalkScrollAndStopAtASolidBlock()
	{
		Emulator.newGame();
		Actor player = screen.player;
		int camY = TileMap.camY;
		Emulator.hold(Emulator.UP, 30);
		assertTrue(TileMap.camY < camY);
		// the sign's blocks end at y 256; the hitbox is 12 high
		assertTrue(player.posY > 256 + 12);
		// The player stops within one step below 268, the block edge plus the hitbox.
		assertTrue(player.posY < 256 + 12 + player.speed);
		// originY is the screen y: posY minus camY.
		assertEquals(player.posY - TileMap.camY, player.originY);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
		assertTrue(TextUtil.busy);
		assertEquals("告示：南边有怪物出没。", TextUtil.lines[0]);
	}

	@Test
	public void fireBesideTheVillagerRunsItsEventOnce()
	{
		Emulator.newGame();
		Actor villager = screen.getPlayer(2);
		Actor player = screen.player;
		// Twelve pixels below the actor is the same spot ShopSmsTest uses to reach actors with
		// FIRE.
		player.setPos(villager.posX, villager.posY + 12);
		player.updateCamera();
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
		assertTrue(TextUtil.busy);
		assertEquals("这些拿去用吧。", TextUtil.lines[0]);
		// Closing the talk lets the script give 100 money and item 2, queue a message and set
		// variable 5 to 1.
		Emulator.press(Emulator.FIRE);
		Emulator.frames(2);
		assertEquals(100, player.saveId);
		assertTrue(screen.hasItem(GameScreen.inventory, 2));
		assertTrue(TextUtil.hasMessages());
		assertEquals(1, screen.script.getVari((short)5));
		// the second time IF skips the gift and the villager yells
		player.setPos(villager.posX, villager.posY + 12);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(1);
		assertFalse(TextUtil.busy);
		assertEquals(100, player.saveId);
		assertEquals(1, screen.script.getVari((short)5));
		assertEquals("小心怪物！", villager.bubbleLines.firstElement());
	}

	@Test
	public void theEventTileRunsOnceWhenSteppedOn()
	{
		Emulator.newGame();
		Actor player = screen.player;
		player.setPos(300, 300);
		player.updateCamera();
		assertTrue(screen.world.isOpen[1]);
		// Eight frames right from (300,300) step onto event tile 1, which closes it and queues its
		// message.
		Emulator.hold(Emulator.RIGHT, 8);
		assertFalse(screen.world.isOpen[1]);
		assertEquals("踩到了机关", TextUtil.messages.lastElement());
		int count = TextUtil.messages.size();
		// Walking on past x 340 adds no message, so the tile fires only once.
		Emulator.hold(Emulator.RIGHT, 10);
		assertTrue(player.posX > 340);
		assertTrue(TextUtil.messages.size() <= count);
	}

	@Test
	public void waitCountsNinetyUnitTicks()
	{
		TextUtil.startTimer(900);
		int calls = 1;
		while (!TextUtil.tickTimer())
			calls++;
		// For 900 the timer reports done on the 11th call, one more than 900 / 90 = 10.
		assertEquals(11, calls);
	}

	@Test
	public void scrollTowardMovesXThenYAndStopsAtTheTarget()
	{
		Emulator.newGame();
		TileMap map = screen.world;
		TileMap.camX = 0;
		TileMap.camY = 0;
		// With isXInPos false, x moves first: the first call adds 8 to camX and leaves camY at 0.
		map.isXInPos = false;
		assertFalse(map.scrollToward(240, 320, 8));
		assertEquals(8, TileMap.camX);
		assertEquals(0, TileMap.camY);
		int calls = 1;
		while (!map.scrollToward(240, 320, 8))
			calls++;
		assertTrue(Math.abs(TileMap.camX - 120) <= 10);
		assertTrue(Math.abs(TileMap.camY - 160) <= 10);
		// Reaching about (120,160) at 8 per call takes 120 / 8 = 15 calls for x plus 160 / 8 = 20
		// for y, so more than 30.
		assertTrue(calls > 30);
	}

	@Test
	public void wrapTextKeepsTheFirstCharacterAfterACrLf()
	{
		Emulator.start();
		// A width of 200 fits "ab" on one line, so the test checks only that "c" survives after
		// the CR LF.
		String[] lines = TextUtil.wrapText("ab\r\ncd", GConfig.font, 200);
		assertEquals(2, lines.length);
		assertEquals("ab", lines[0]);
		assertEquals("cd", lines[1]);
	}

	@Test
	public void wrappedTextDrawsEveryPartOfALongYell()
	{
		Emulator.start();
		String yell = "";
		for (int i = 0; i < 8; i++)
			yell += "小心怪物！";
		RecordingGraphics g = new RecordingGraphics();
		SpriteRenderer.drawWrappedText(g, yell, 0, 0, 0, 64);
		// Drawn lines times the clip width must cover the whole string's width, so no part of the
		// eight yells is dropped.
		assertTrue(g.ys.size() * g.clipWidths.get(0) >= GConfig.font.stringWidth(yell));
	}
}
