/*
 * Runs the whole game on one MIDP canvas. The constructor loads the object index, trade lists and
 * texts, then starts a thread that calls step() and repaints about every 80 ms. step() takes the
 * keys gathered by keyPressed and keyReleased and dispatches on screenMode; during play, stepPlay
 * runs the script, the open overlay named by menuState and the player's movement, and paint draws
 * the same screenMode. Both step and paint are synchronized on the canvas, so one frame's logic
 * and drawing never overlap. Static fields such as instance, playerTable, the bags and menuState
 * are shared with the script, actors and tests, and startScript resets them for each new or loaded
 * game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布：游戏线程、各个画面和按键
 */
public final class GameScreen extends Canvas implements Runnable, GConfig
{
	/**画面 screenMode*/
	static final int SCREEN_MENU	= 0;
	/**
	 * Values of screenMode, which both step() and paint() switch on; step() has no case for
	 * SCREEN_WIN or SCREEN_LOSE, so paint() alone returns from them to the menu once their text
	 * has run out.
	 */
	static final int SCREEN_PLAY	= 1;
	static final int SCREEN_HELP	= 2;
	static final int SCREEN_SCORE	= 3;
	static final int SCREEN_WIN		= 4;
	static final int SCREEN_LOSE	= 17;
	
	/**游戏中的浮层 menuState*/
	static final int MENU_NONE		= 0;
	/**
	 * Values of the static menuState overlay, read by stepPlay and paintPlay only while screenMode
	 * is SCREEN_PLAY; openShop sets MENU_SHOP.
	 */
	static final int MENU_GAME		= 1;
	static final int MENU_SHOP		= 2;
	static final int MENU_SMS		= 17;
	
	/**按键掩码，见 TextUtil.keyCodeToMask*/
	static final int KEY_LSOFT		= 1;
	/**
	 * Bit flags, so several keys can share keyHit and keyHeld; a test such as 0 != (hit &
	 * (KEY_FIRE | KEY_LSOFT)) matches either key.
	 */
	static final int KEY_RSOFT		= 2;
	static final int KEY_LEFT		= 4;
	static final int KEY_RIGHT		= 8;
	static final int KEY_UP			= 16;
	static final int KEY_DOWN		= 32;
	static final int KEY_FIRE		= 64;
	
	/**
	 * SHOP_COUNT sizes tradeLists and the constructor's loading loop; SMS_COUNT sizes smsTexts.
	 */
	static final int SHOP_COUNT		= 4;
	static final int SMS_COUNT		= 1;
	/**
	 * LINE_HEIGHT adds two pixels between rows of fontHeight; BAR_HEIGHT is the soft-key strip at
	 * the bottom and TEXT_BOX_HEIGHT the dialog panel above it, so the panel top is 320 - 24 - 80
	 * = 216.
	 */
	static final int LINE_HEIGHT	= fontHeight + 2;
	static final int BAR_HEIGHT		= 24;
	static final int TEXT_BOX_HEIGHT	= 80;
	
	/**
	 * paintMenu finds this entry with ==, which matches because both menus that show it hold this
	 * very constant, and appends the on or off state.
	 */
	static final String SOUND_ENTRY = "声音";
	/**
	 * The position in each array is the index chooseEntry returns, so the choice numbers in step()
	 * and stepPlay() must change together with these arrays.
	 */
	static final String[] MAIN_MENU		= {"新游戏", "继续游戏", "排行榜", SOUND_ENTRY, "帮助", "退出"};
	static final String[] GAME_MENU		= {"返回游戏", "保存", SOUND_ENTRY, "主菜单"};
	static final String[] SCORE_MENU	= {"输入姓名", "输入手机号", "上传积分", "查看排行", "返回"};
	
	/**正在运行的画布，供静态方法使用*/
	static GameScreen instance = null;
	
	/**
	 * Actors keyed by script id; startScript empties it and clearState empties it except for the
	 * player, while stepPlay restarts and paintPlay renders each actor in it every play frame.
	 */
	public static Hashtable playerTable = new Hashtable();
	/**
	 * stepShop puts items of type 6 into shopBag and all others into inventory.
	 */
	public static Vector inventory = new Vector();
	public static Vector shopBag = new Vector();
	public static Vector itemDefs = null;
	public static String[] smsTexts = new String[SMS_COUNT];
	/**
	 * stepPlay checks this once per play frame, clears it and switches to the win text.
	 */
	public static boolean gameWon = false;
	public static int menuState = MENU_NONE;
	/**
	 * Time in milliseconds that run() measured for the last frame's work.
	 */
	public static long frameMs = 0;
	/**
	 * Counts play frames spent outside the game menu; startScript resets it to 0.
	 */
	public static int playFrames = 0;
	
	TileMap world = null;
	GScript script = null;
	Actor player = null;
	/**
	 * One trade list per shop, filled by the constructor from the world's object data.
	 */
	Vector[][] tradeLists = new Vector[SHOP_COUNT][];
	/**
	 * Ten texts read from tags "0" to "9" of /text.txt: index 0 is shown when there is no save, 1
	 * after saving, 2 when a price exceeds the player's money, 3 and 4 during an SMS request and
	 * after a failed one, 5 before a network error code, and 8 as the win text.
	 */
	String[] messages = new String[10];
	/**排行榜服务器 host:port（应用属性 Hiscore-Host）*/
	String hiscoreHost = null;
	
	/**
	 * menuIndex is the highlighted row of whichever list chooseEntry is driving; openMenu and
	 * openShop set it back to 0.
	 */
	int screenMode = SCREEN_MENU;
	int menuIndex = 0;
	boolean paused = false;
	/**
	 * keyHit gathers presses since the last step and is cleared by it, so each press counts once;
	 * keyHeld keeps the keys still down, for movement.
	 */
	int keyHit = 0;
	int keyHeld = 0;
	
	boolean loseShown = false;
	int eventType = 0;
	String helpText = null;
	int helpX = 0;
	int helpY = 0;
	
	/**
	 * Written by paintPlay from drawLinePage and read by the next stepPlay, so FIRE closes the
	 * dialog only after its last page has been drawn.
	 */
	boolean lastTextPage = false;
	String mapName = null;
	int mapNameTimer = 0;
	/**
	 * The raw save record, kept from continueGame until the script has created the player;
	 * stepPlay then reads the player's data from it.
	 */
	byte[] savedGame = null;
	
	/**
	 * shopItems[0] holds Item objects and shopItems[1] their Integer prices at the same index.
	 */
	Vector[] shopItems = null;
	int shopId = 0;
	
	int smsIndex = 0;
	String smsText = null;
	/**
	 * Size of the SMS text area, set by prepareSms.
	 */
	int textBoxW = 0;
	int textBoxH = 0;
	boolean smsConfirmed = false;
	boolean smsDone = false;
	boolean smsFailed = false;
	/**
	 * Non-null while an SMS payment request is outstanding; stepSms polls it each frame.
	 */
	NetworkTask smsTask = null;
	
	/**
	 * Created on first use by sendScores and reused for every later upload or query.
	 */
	NetworkTask scoreTask = null;
	InputScreen input = new InputScreen();
	
	public GameScreen()
	{
		// instance is set before the TileMap and GScript are built with this canvas, and the
		// thread is started last, so the first step() sees every field loaded; a missing object
		// index only prints its stack trace.
		setFullScreenMode(true);
		instance = this;
		world = new TileMap(240, 320, this);
		try
		{
			world.loadObjectIndex("/object.bin");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		for (int i = 0; i < SHOP_COUNT; i++)
		{
			tradeLists[i] = world.loadTradeList(i);
		}
		script = new GScript(this);
		for (int i = 0; i < messages.length; i++)
		{
			messages[i] = TextUtil.readTaggedText("/text.txt", "" + i, null);
		}
		for (int i = 0; i < SMS_COUNT; i++)
		{
			smsTexts[i] = TextUtil.readTaggedText("/text.txt", "sms" + i, null);
		}
		// Null when the application has no Hiscore-Host property; sendScores then leaves the
		// task's host as it is.
		hiscoreHost = GMidlet.instance.getAppProperty("Hiscore-Host");
		new Thread(this).start();
	}
	
	/**----------------------------------------------------------
	 * 游戏线程：每帧约 80 毫秒
	 *----------------------------------------------------------*/
	public void run()
	{
		// The loop ends once GMidlet.instance is null, which GameStartTest sees after choosing the
		// exit entry.
		while (null != GMidlet.instance)
		{
			long start = System.currentTimeMillis();
			// While paused, the thread keeps looping but neither steps nor paints, so keys pressed
			// meanwhile wait in keyHit for the first frame after resumeGame.
			if (!paused)
			{
				step();
				repaint();
				// serviceRepaints waits for paint to finish, so the measured time includes
				// drawing.
				serviceRepaints();
			}
			frameMs = System.currentTimeMillis() - start;
			try
			{
				// Pads each frame to 80 ms: a 30 ms frame sleeps 50 ms, while a frame over 80 ms
				// sleeps 1 ms, never a negative time, which Thread.sleep would reject.
				Thread.sleep(frameMs < 80 ? 80 - frameMs : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public void pauseGame()
	{
		// Stops the game thread's stepping and painting, asks the sound to stop, and runs
		// tickSound once, as step() would have done.
		paused = true;
		TextUtil.requestStop();
		TextUtil.tickSound();
	}
	
	public void resumeGame()
	{
		paused = false;
		// Restarts the current track only when sound is on.
		if (TextUtil.soundEnabled)
		{
			TextUtil.playSound(TextUtil.currentSound, true, false);
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		// Each press sets its bit in both masks; keyHit keeps the bit even if the key is released
		// before the next step.
		int mask = TextUtil.keyCodeToMask(keyCode);
		keyHit |= mask;
		keyHeld |= mask;
	}
	
	protected void keyReleased(int keyCode)
	{
		keyHeld &= ~TextUtil.keyCodeToMask(keyCode);
	}
	
	/**----------------------------------------------------------
	 * 一帧的逻辑
	 *----------------------------------------------------------*/
	synchronized void step()
	{
		// held also includes this frame's hits, so a key pressed and released between two steps
		// still moves the player for one frame.
		int hit = keyHit;
		int held = keyHeld | hit;
		// Clearing keyHit here means a press is acted on by only one step.
		keyHit = 0;
		int choice;
		switch (screenMode)
		{
		case SCREEN_MENU:
			// chooseEntry returns -1 on frames that only move the highlight or have no key, so
			// none of the branches below run.
			choice = chooseEntry(hit, MAIN_MENU.length);
			if (0 == choice)
				startScript("/start.bin", null);
			else if (1 == choice)
				continueGame();
			else if (2 == choice)
				openMenu(SCREEN_SCORE);
			else if (3 == choice)
				toggleSound();
			else if (4 == choice)
			{
				// The help text uses the same box size as the win and lose texts, set by
				// computeTextPos before the scroll starts.
				openMenu(SCREEN_HELP);
				computeTextPos();
				helpText = TextUtil.readTaggedText("/text.txt", "help", null);
				TextUtil.initScroll(helpText, helpX, helpY, LINE_HEIGHT);
			}
			else if (5 == choice)
				GMidlet.quit();
			break;
		case SCREEN_PLAY:
			stepPlay(hit, held);
			break;
		case SCREEN_HELP:
			scrollText(hit);
			if (0 != (hit & (KEY_LSOFT | KEY_RSOFT)))
				openMenu(SCREEN_MENU);
			break;
		case SCREEN_SCORE:
			choice = chooseEntry(hit, SCORE_MENU.length);
			// Choices 0 and 1 open the input for the name (true) or the phone number; 2 and 3
			// become sendScores types 0 (upload) and 1 (query); the right soft key also goes back
			// to the main menu.
			if (0 == choice || 1 == choice)
				input.show(0 == choice);
			else if (2 == choice || 3 == choice)
				sendScores(choice - 2);
			else if (4 == choice || 0 != (hit & KEY_RSOFT))
				openMenu(SCREEN_MENU);
			break;
		}
		// Sound is serviced after every frame, whatever the screen.
		TextUtil.tickSound();
	}
	
	void stepPlay(int hit, int held)
	{
		// While the game menu is open, nothing else in play runs: the script, the actors,
		// playFrames and the win check all wait until the menu closes.
		if (MENU_GAME == menuState)
		{
			int choice = chooseEntry(hit, GAME_MENU.length);
			if (0 == choice || 0 != (hit & KEY_RSOFT))
				menuState = MENU_NONE;
			else if (1 == choice)
				saveGame();
			else if (2 == choice)
				toggleSound();
			else if (3 == choice)
			{
				menuState = MENU_NONE;
				openMenu(SCREEN_MENU);
			}
			return;
		}
		playFrames++;
		// The script runs before any input is handled, and the save data below can only be applied
		// once the script has created the player.
		script.run();
		if (null != savedGame && null != player)
		{
			// 脚本重新放置主角之后，读回存档中的主角数据
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedGame));
			// readState consumes the script part of the record first, which leaves the stream at
			// the player data that saveGame wrote second; clearing savedGame makes this happen
			// only once.
			script.readState(stream);
			player.load(stream);
			savedGame = null;
		}
		// Only one input handler runs per frame, in this order: shop, SMS, an open dialog, then
		// free play, which also needs the script to be idle and a player to exist.
		if (MENU_SHOP == menuState)
		{
			stepShop(hit);
		}
		else if (MENU_SMS == menuState)
		{
			stepSms(hit);
		}
		else if (TextUtil.busy)
		{
			// 确定键翻页，最后一页关闭对话框
			if (0 != (hit & KEY_FIRE))
			{
				if (lastTextPage)
					TextUtil.busy = false;
				else
					TextUtil.currentLine++;
			}
		}
		else if (!script.isRunning() && null != player)
		{
			if (0 != (hit & KEY_LSOFT))
			{
				menuState = MENU_GAME;
				menuIndex = 0;
			}
			else if (0 != (hit & KEY_FIRE))
			{
				player.dealWithEvent();
				// eventTriggered is reset before dealWithItemEvent, so only a block found by this
				// call starts execProc with its eventMapId.
				if (!script.isRunning() && MENU_NONE == menuState)
				{
					// 面对的实心事件块
					player.eventTriggered = false;
					player.dealWithItemEvent();
					if (player.eventTriggered)
						script.execProc((short)player.eventMapId);
				}
			}
			else if (!player.isAlive())
			{
				// 攻击动作播到最后一帧，移动和站立都不打断它
			}
			else if (0 != (held & KEY_UP))
				player.moveInDir(0);
			else if (0 != (held & KEY_DOWN))
				player.moveInDir(1);
			else if (0 != (held & KEY_LEFT))
				player.moveInDir(2);
			else if (0 != (held & KEY_RIGHT))
				player.moveInDir(3);
			else
				player.tryIdle();
		}
		// restart runs for every actor in the table on each play frame, after input has been
		// handled.
		for (Enumeration e = playerTable.elements(); e.hasMoreElements(); )
		{
			((Actor)e.nextElement()).restart();
		}
		// The win text becomes helpText, with eventType 8, and starts scrolling; paint returns to
		// the main menu when the text ends.
		if (gameWon)
		{
			gameWon = false;
			screenMode = SCREEN_WIN;
			computeTextPos();
			eventType = 8;
			helpText = messages[eventType];
			TextUtil.initScroll(helpText, helpX, helpY, LINE_HEIGHT);
		}
	}
	
	/**----------------------------------------------------------
	 * 菜单选择：上下移动，确定或左软键选中
	 * @return 选中的项，没有选中时为 -1
	 *----------------------------------------------------------*/
	int chooseEntry(int hit, int count)
	{
		// Wraps both ways: with 6 entries, UP from 0 gives (0 + 6 - 1) % 6 = 5 and DOWN from 5
		// gives 0; adding count keeps the left side of % non-negative, and count must be positive.
		if (0 != (hit & KEY_UP))
			menuIndex = (menuIndex + count - 1) % count;
		else if (0 != (hit & KEY_DOWN))
			menuIndex = (menuIndex + 1) % count;
		else if (0 != (hit & (KEY_FIRE | KEY_LSOFT)))
			return menuIndex;
		return -1;
	}
	
	void openMenu(int mode)
	{
		// Every screen change resets the highlight to the first entry.
		screenMode = mode;
		menuIndex = 0;
	}
	
	void scrollText(int hit)
	{
		// scrollLine stays within 0 to TextUtil.maxScroll.
		if (0 != (hit & KEY_UP) && TextUtil.scrollLine > 0)
			TextUtil.scrollLine--;
		else if (0 != (hit & KEY_DOWN) && TextUtil.scrollLine < TextUtil.maxScroll)
			TextUtil.scrollLine++;
	}
	
	void toggleSound()
	{
		TextUtil.soundEnabled = !TextUtil.soundEnabled;
		if (TextUtil.soundEnabled)
			TextUtil.playSound(TextUtil.currentSound, true, false);
		else
			TextUtil.requestStop();
	}
	
	/**----------------------------------------------------------
	 * 开始剧情脚本：新游戏时 vars 为空，继续游戏时为存档的变量
	 *----------------------------------------------------------*/
	void startScript(String file, short[] vars)
	{
		// Resets all per-game shared state, so a new game after a loss starts clean; FightTest
		// checks hp, money and variable 0 after this.
		playerTable.clear();
		player = null;
		inventory.removeAllElements();
		shopBag.removeAllElements();
		gameWon = false;
		loseShown = false;
		menuState = MENU_NONE;
		playFrames = 0;
		savedGame = null;
		smsTask = null;
		smsFailed = false;
		Actor.mapVisible = true;
		TextUtil.busy = false;
		TextUtil.tryReleaseImage();
		TextUtil.clearMessages();
		TextUtil.timerRunning = false;
		world.isXInPos = false;
		world.isYInRoll = false;
		// A loaded game's variables replace the script's; a new game runs initVars only when
		// varCount is non-zero.
		if (null != vars)
		{
			script.varCount = vars.length;
			script.vars = vars;
		}
		else if (0 != script.varCount)
		{
			script.initVars();
		}
		try
		{
			// Any load failure, including a missing resource, is printed, and the game still
			// switches to SCREEN_PLAY.
			InputStream is = getClass().getResourceAsStream(file);
			try
			{
				script.load(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Recorded on the script after loading; continueGame later finds the file to restart in
		// the saved state's scriptFile entry.
		script.scriptFile = file;
		screenMode = SCREEN_PLAY;
	}
	
	void saveGame()
	{
		try
		{
			// The record holds the script state followed by the player state, and continueGame and
			// stepPlay read them back in that order.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			script.save(stream);
			player.save(stream);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save", true);
			// An empty store gets the data as its first record, id 1 in a new record store; later
			// saves overwrite record 1, the one continueGame reads.
			if (0 == rs.getNumRecords())
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			TextUtil.addMessage(messages[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The game menu closes whether or not the save succeeded.
		menuState = MENU_NONE;
	}
	
	void continueGame()
	{
		byte[] data = null;
		try
		{
			// Opening with create set to false throws when no save exists; that, like any read
			// failure, leaves data null.
			RecordStore rs = RecordStore.openRecordStore("save", false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// 没有存档
		}
		if (null == data)
		{
			TextUtil.addMessage(messages[0]);
			return;
		}
		// The state is parsed here only to learn which script and variables to start; stepPlay
		// replays the full record later.
		Hashtable state = script.readState(new DataInputStream(new ByteArrayInputStream(data)));
		startScript(TextUtil.getStringValue(state, "scriptFile"), TextUtil.getShortArrayValue(state, "scriptVar"));
		// Assigned after startScript, because startScript clears savedGame.
		savedGame = data;
	}
	
	/**----------------------------------------------------------
	 * 角色
	 *----------------------------------------------------------*/
	public void addPlayer(int id, int kind, int side, String imageName, String spriteName)
	{
		Actor actor;
		if (null != imageName)
			actor = new Actor(this, imageName);
		else
			actor = new Actor(spriteName, this);
		actor.kind = kind;
		actor.side = side;
		// 只有主角和敌人会被攻击，才有受击效果
		if (1 == kind || 3 == kind)
			actor.loadEffects();
		// A kind 1 actor becomes the player and starts with saveId 0, the money that paintPlay
		// shows after $ and stepShop spends.
		if (1 == kind)
		{
			player = actor;
			player.saveId = 0;
		}
		// Hashtable.put replaces any actor already stored under this id.
		playerTable.put(new Integer(id), actor);
	}
	
	public Actor getPlayer(int id)
	{
		return (Actor)playerTable.get(new Integer(id));
	}
	
	public void removePlayer(int id)
	{
		playerTable.remove(new Integer(id));
	}
	
	/**----------------------------------------------------------
	 * 清除除主角以外的角色
	 *----------------------------------------------------------*/
	public void clearState()
	{
		for (Enumeration e = playerTable.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			if (playerTable.get(key) != player)
				playerTable.remove(key);
		}
	}
	
	public void loadMap(String name)
	{
		// Non-player actors are dropped before the new map loads.
		clearState();
		world.loadMap(name);
	}
	
	public void changePlayerImage(Actor actor, String image)
	{
		// The old sprite is unloaded first, then the new image is fetched through SpriteRenderer's
		// cache.
		actor.unloadSprite();
		actor.setSpriteName(image);
		SpriteRenderer.getCachedImage(image);
	}
	
	/**----------------------------------------------------------
	 * 物品
	 *----------------------------------------------------------*/
	public void addItem(Vector bag, Item item)
	{
		// Duplicates are allowed; hasItem and removeItem match by Item.ID, and removeItem drops
		// only the first match.
		bag.addElement(item);
	}
	
	public boolean hasItem(Vector bag, int id)
	{
		for (int i = 0; i < bag.size(); i++)
		{
			if (((Item)bag.elementAt(i)).ID == id)
				return true;
		}
		return false;
	}
	
	public void removeItem(Vector bag, int id)
	{
		for (int i = 0; i < bag.size(); i++)
		{
			if (((Item)bag.elementAt(i)).ID == id)
			{
				bag.removeElementAt(i);
				return;
			}
		}
	}
	
	/**----------------------------------------------------------
	 * 商店
	 *----------------------------------------------------------*/
	public static void openShop(Vector[] items, int shopId)
	{
		// Works on the running canvas through instance; stepShop receives input from the next play
		// frame on.
		instance.shopItems = items;
		instance.shopId = shopId;
		instance.menuIndex = 0;
		menuState = MENU_SHOP;
	}
	
	void stepShop(int hit)
	{
		// Rows and prices are parallel lists, so choice i pays shopItems[1] at i for shopItems[0]
		// at i. For example, with 30 money a price of 50 shows messages[2] and buys nothing, while
		// with 80 money it leaves 30.
		int choice = chooseEntry(hit, shopItems[0].size());
		if (0 <= choice)
		{
			Item item = (Item)shopItems[0].elementAt(choice);
			int price = ((Integer)shopItems[1].elementAt(choice)).intValue();
			if (player.saveId < price)
			{
				TextUtil.addMessage(messages[2]);
				return;
			}
			player.saveId -= price;
			TextUtil.addMessage("获取：" + item.name);
			addItem(6 == item.type ? shopBag : inventory, item);
		}
		else if (0 != (hit & KEY_RSOFT))
		{
			// Leaving closes the overlay and any dialog, and releases its image.
			menuState = MENU_NONE;
			TextUtil.busy = false;
			TextUtil.tryReleaseImage();
		}
	}
	
	/**----------------------------------------------------------
	 * 短信购买
	 *----------------------------------------------------------*/
	public boolean isSmsPaid(int idx)
	{
		try
		{
			// stepSms creates this store after a payment; opening it with create set to false
			// throws when it is absent, which counts as unpaid.
			RecordStore.openRecordStore("sms" + idx, false).closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public void prepareSms()
	{
		// Gives the SMS text its area inside the 220-wide panel that paintPlay draws.
		textBoxW = 200;
		textBoxH = 160;
	}
	
	void stepSms(int hit)
	{
		// The text can still be scrolled while a request is running.
		scrollText(hit);
		if (null != smsTask)
		{
			// NetworkTask.status 4 marks an ended request, the same value HiscoreTest waits for;
			// the task is then stopped and dropped.
			if (4 == NetworkTask.status)
			{
				smsTask.goOn = false;
				smsTask = null;
				// netStatus 0 means success, and a one-byte record in the store named sms plus the
				// index marks the purchase for isSmsPaid.
				if (0 == GameState.netStatus)
				{
					// 付费成功，脚本在下一帧继续
					try
					{
						RecordStore rs = RecordStore.openRecordStore("sms" + smsIndex, true);
						rs.addRecord(new byte[] {1}, 0, 1);
						rs.closeRecordStore();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					smsFailed = true;
				}
			}
		}
		else if (0 != (hit & (KEY_FIRE | KEY_LSOFT)))
		{
			// A new attempt clears the last failure and both status values before creating the
			// task, so an old result is not read as this one's.
			smsFailed = false;
			GameState.netStatus = 0;
			NetworkTask.status = 0;
			NetworkTask.useCustomHost = true;
			smsTask = new NetworkTask();
			smsTask.scheme = "sms://";
			smsTask.request = "" + smsIndex;
		}
		else if (0 != (hit & KEY_RSOFT))
		{
			// Cancelling leaves play altogether for the main menu.
			menuState = MENU_NONE;
			openMenu(SCREEN_MENU);
		}
	}
	
	/**----------------------------------------------------------
	 * 排行榜：0 上传积分，1 查看排行
	 *----------------------------------------------------------*/
	void sendScores(int type)
	{
		// The task is created once and reused.
		if (null == scoreTask)
			scoreTask = new NetworkTask();
		// Without Hiscore-Host, the task keeps whatever host it already had.
		if (null != hiscoreHost)
		{
			NetworkTask.useCustomHost = true;
			scoreTask.proxyHost = hiscoreHost;
		}
		// The uploaded score is the player's money, or 0 when no game has created a player.
		GameState.integral = null == player ? 0 : player.saveId;
		if (1 == type)
			GameState.highScores.removeAllElements();
		GameState.netStatus = 0;
		// Two tries: HiscoreTest sees a reply without success requested twice.
		scoreTask.trysLeft = 2;
		scoreTask.setType((byte)type);
	}
	
	public static void showMapName(String name)
	{
		instance.mapName = name;
		// 30 frames of about 80 ms each, around 2.4 s; paintPlay counts it down.
		instance.mapNameTimer = 30;
	}
	
	void computeTextPos()
	{
		// Box size for the help, win and lose texts: 200 wide and 320 - 40 - 24 - 16 = 240 high,
		// measured from the 20, 40 origin that paint uses and ending above the soft-key bar.
		helpX = 240 - 40;
		helpY = 320 - 40 - BAR_HEIGHT - 16;
	}
	
	/**----------------------------------------------------------
	 * 绘制
	 *----------------------------------------------------------*/
	protected synchronized void paint(Graphics g)
	{
		g.setFont(font);
		switch (screenMode)
		{
		case SCREEN_MENU:
			paintMenu(g, "主菜单", MAIN_MENU);
			break;
		case SCREEN_SCORE:
			paintMenu(g, "排行榜", SCORE_MENU);
			g.setColor(0xffffff);
			g.drawString("姓名：" + GameState.playerName + "  手机：" + GameState.phoneNumber, 8, 170, 0);
			// Shows the raw NetworkTask.status until a request sets a non-zero netStatus, then
			// shows messages[5] followed by that code.
			String status = "" + NetworkTask.status;
			if (0 != GameState.netStatus)
				status = messages[5] + GameState.netStatus;
			g.drawString("状态：" + status, 8, 170 + LINE_HEIGHT, 0);
			g.drawString(GameState.rankText, 8, 170 + LINE_HEIGHT * 2, 0);
			// At most five rows are drawn below the status lines.
			for (int i = 0; i < GameState.highScores.size() && i < 5; i++)
			{
				String[] row = (String[])GameState.highScores.elementAt(i);
				g.drawString((i + 1) + ". " + row[0] + "  " + row[1], 8, 170 + LINE_HEIGHT * (3 + i), 0);
			}
			break;
		case SCREEN_HELP:
			TextUtil.fillBackground(g, 0);
			g.setColor(0xffffff);
			TextUtil.drawScrollingText(g, helpText, 20, 40, helpX, helpY, LINE_HEIGHT);
			paintSoftKeys(g, null, "返回");
			break;
		case SCREEN_WIN:
		case SCREEN_LOSE:
			TextUtil.fillBackground(g, 0);
			g.setColor(0xffffff);
			// drawScrollStep returns true once the text has run out, and the screen goes back to
			// the main menu from inside paint; FightTest waits 300 frames for this.
			if (TextUtil.drawScrollStep(g, helpText, 20, 40, helpX, helpY, LINE_HEIGHT))
				openMenu(SCREEN_MENU);
			break;
		case SCREEN_PLAY:
			paintPlay(g);
			break;
		}
		if (TextUtil.debugFlag)
			TextUtil.drawDebugInfo(g, 0xffffff);
	}
	
	void paintMenu(Graphics g, String title, String[] entries)
	{
		TextUtil.fillBackground(g, 0x203040);
		// Panel height grows with the entry count, so the six main-menu rows give 24 + 6 *
		// LINE_HEIGHT.
		SpriteRenderer.drawTiledPanel(g, 40, 50, 160, 24 + entries.length * LINE_HEIGHT, "panel");
		g.setColor(0xffffff);
		g.drawString(title, 120, 20, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < entries.length; i++)
		{
			String entry = entries[i];
			if (SOUND_ENTRY == entry)
				entry += TextUtil.soundEnabled ? "：开" : "：关";
			// The highlighted row is drawn red and the others black.
			g.setColor(i == menuIndex ? 0xc00000 : 0);
			g.drawString(entry, 120, 62 + i * LINE_HEIGHT, Graphics.HCENTER | Graphics.TOP);
		}
		if (TextUtil.hasMessages())
			TextUtil.drawBanner(g);
		// The main menu has no right soft key, matching step(), where RSOFT does nothing on that
		// screen.
		paintSoftKeys(g, "确定", SCREEN_MENU == screenMode ? null : "返回");
	}
	
	void paintPlay(Graphics g)
	{
		TextUtil.fillBackground(g, 0);
		if (Actor.mapVisible)
			world.drawMap(g, TileMap.camX, TileMap.camY);
		for (Enumeration e = playerTable.elements(); e.hasMoreElements(); )
		{
			((Actor)e.nextElement()).render(g);
		}
		SpriteRenderer.renderAll(g);
		if (null != player)
		{
			// Bar width is 24 + 72 * hp / maxHp, multiplied before dividing: hp 50 of 100 gives
			// 60, and full hp gives 96.
			SpriteRenderer.drawHorizontalBar(g, "bar", 4, 4, 24 + 72 * player.hp / player.maxHp);
			g.setColor(0xffffff);
			g.drawString("HP", 104, 2, 0);
			TextUtil.drawDigits(g, player.hp, SpriteRenderer.getCachedImage("actorNum1"), 150, 4, 8);
			g.drawString("$", 170, 2, 0);
			TextUtil.drawDigits(g, player.saveId, SpriteRenderer.getCachedImage("enemyNum1"), 236, 4, 9);
		}
		if (mapNameTimer > 0)
		{
			mapNameTimer--;
			SpriteRenderer.drawTiledPanel(g, 60, 30, 120, 24, "panel");
			g.setColor(0);
			g.drawString(mapName, 120, 34, Graphics.HCENTER | Graphics.TOP);
		}
		if (TextUtil.busy)
		{
			int top = 320 - BAR_HEIGHT - TEXT_BOX_HEIGHT;
			// Text starts after the portrait's width, or after 20 pixels when there is no
			// portrait, plus one character width.
			int imgWidth = 20;
			SpriteRenderer.drawTiledPanel(g, 0, top, 240, TEXT_BOX_HEIGHT, "panel");
			if (null != TextUtil.currentImage)
			{
				g.drawImage(TextUtil.currentImage, TextUtil.boxX, top + 8, Graphics.LEFT | Graphics.TOP);
				imgWidth = TextUtil.currentImage.getWidth();
			}
			// The returned flag tells the next stepPlay whether FIRE should close the dialog.
			lastTextPage = TextUtil.drawLinePage(g, LINE_HEIGHT, TextUtil.boxX + imgWidth + chineseCharWidth, top + 8,
					TEXT_BOX_HEIGHT - 16, TextUtil.currentLine);
		}
		if (TextUtil.hasMessages())
			TextUtil.drawBanner(g);
		// Overlays are drawn last, over the map and the dialog.
		if (MENU_GAME == menuState)
		{
			paintMenu(g, "游戏菜单", GAME_MENU);
		}
		else if (MENU_SHOP == menuState)
		{
			SpriteRenderer.drawTiledPanel(g, 20, 40, 200, 24 + shopItems[0].size() * LINE_HEIGHT, "panel");
			for (int i = 0; i < shopItems[0].size(); i++)
			{
				g.setColor(i == menuIndex ? 0xc00000 : 0);
				g.drawString(((Item)shopItems[0].elementAt(i)).name + "  " + shopItems[1].elementAt(i), 32, 52 + i * LINE_HEIGHT, 0);
			}
			paintSoftKeys(g, "购买", "离开");
		}
		else if (MENU_SMS == menuState)
		{
			// The SMS panel is textBoxH plus 60 high, so 220 with the 160 that prepareSms sets.
			SpriteRenderer.drawTiledPanel(g, 10, 10, 220, textBoxH + 60, "panel");
			g.setColor(0);
			TextUtil.drawScrollingText(g, smsText, 20, 20, textBoxW, textBoxH, LINE_HEIGHT);
			// messages[3] is shown while the request runs, and messages[4] after a failure.
			if (null != smsTask)
				g.drawString(messages[3], 20, textBoxH + 30, 0);
			else if (smsFailed)
				g.drawString(messages[4], 20, textBoxH + 30, 0);
			paintSoftKeys(g, "确定", "取消");
		}
		else
		{
			// Free play shows only the menu soft key, which stepPlay answers by opening the game
			// menu.
			paintSoftKeys(g, "菜单", null);
		}
	}
	
	void paintSoftKeys(Graphics g, String left, String right)
	{
		g.setColor(0xffffff);
		if (null != left)
		{
			SpriteRenderer.drawBottomBar(g, 0, 0, true);
			g.drawString(left, 4, 318, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (null != right)
		{
			SpriteRenderer.drawBottomBar(g, 1, 1, false);
			g.drawString(right, 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
