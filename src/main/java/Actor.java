/*
 * A character on a tile map, drawn as a SpriteAnimation, whose behaviour is chosen by kind: 1 is
 * treated as the player, and other kinds act as enemies, patrollers, traders or static images.
 * Each frame restart() runs the steps in order: it rebuilds screen coordinates from the world
 * position, steps any automatic walk, sets visibility from screen bounds, then runs the death
 * check, AI, patrol, the state machine, HP regeneration, animation and the bubble timer. Movement
 * goes through moveStep (the camera-followed actor, which scrolls TileMap.camX/camY) or slide
 * (world coordinates). Both ask probeBlock, which reads the map's block grid and the other actors
 * in game.playerTable. setState turns the state and dir into an animation action, render draws
 * body, bubble, effects and damage numbers, and save/load persist a fixed subset of fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * originX/originY (screen position), visible, bounds, setAction, isLastFrame, paint and update
 * come from SpriteAnimation; posX/posY are the world position.
 */
public final class Actor extends SpriteAnimation implements GConfig
{
	GameScreen	game		= null;
	/**
	 * Holds the world the screen had at construction; probeBlock reads the block grid through it,
	 * while block event status and items are read through game.world.
	 */
	TileMap		map			= null;
	
	/**
	 * World pixel position of the actor's feet; hit boxes extend up from posY. For a
	 * camera-followed actor it equals originX + TileMap.camX.
	 */
	public int	posX		= 0;
	public int	posY		= 0;
	/**
	 * Actors on the same side are skipped by collision and hit tests.
	 */
	public int	side		= -1;
	/**
	 * Selects behaviour: 1 acts as the player, 3 runs updateAi, 2 runs updatePatrol, 7 opens a
	 * shop on interaction, 8 is drawn as a single image without animation.
	 */
	public int	kind		= -1;
	/**
	 * 0 up, 1 down, 2 left, 3 right; -1 until first set.
	 */
	public int	dir			= -1;
	/**
	 * 0 idle, 1 walk, 2 attack, 3 hurt, 4 blinking out, 5 gone; see setState and updateState.
	 */
	public int	state		= -1;
	/**
	 * Script procedure run when the player interacts, or when a non-player reaches state 5; 0
	 * means none.
	 */
	public int	eventId		= 0;
	/**
	 * Null slots are skipped by every stat sum below.
	 */
	Item[]		equips		= new Item[6];		//equipments each slot record one equip
	
	
	/**
	 * Passed to GameScreen.openShop when this actor is a kind-7 trader.
	 */
	Vector[]	shopItems	= null;				//商店物品
	int			shopId		= 0;
	String		shopName	= null;
	
	
	int			baseHp		= -1;
	int			hp			= -1;
	int			baseAttack	= -1;				//基础攻击力
	int			spawnIndex	= -1;
	int			spawnGroup	= -1;
	int			baseDefense	= -1;
	/**
	 * Number of contact frames counted in attackCount before an attack starts.
	 */
	int			hitLimit	= -1;
	int			speed		= -1;
	/**
	 * Item ids granted in state 5; -1 marks an empty slot.
	 */
	int			itemSlot1	= -1;
	int			itemSlot2	= -1;
	int			itemSlot3	= -1;
	/**
	 * The hit box spans x from posX - hitOffsetX with width hitWidth and y from posY - hitHeight
	 * up to posY; probeBlock treats hitOffsetX as the half-width.
	 */
	int			hitWidth	= -1;
	int			hitHeight	= -1;
	int			hitOffsetX	= -1;
	/**
	 * Body box in screen coordinates, used for damage hits and the positions of the effects and
	 * damage numbers.
	 */
	int			bodyWidth	= -1;
	int			drawOffsetX	= -1;
	int			bodyHeight	= -1;
	/**
	 * Index into game.world.mapPaths; with 0 the patrol wait timer never advances.
	 */
	int			patrolRoute	= -1;
	int			saveId		= -1;
	int			extraA		= 0;
	int			extraB		= 0;
	int			targetX		= 0;
	int			targetY		= 0;
	/**
	 * Overwritten on every setState call, even when the state is unchanged; hurt returns to it.
	 */
	int			prevState	= 0;
	/**
	 * Counts consecutive contact probes against a kind-3 actor; exceeding hitLimit starts an
	 * attack.
	 */
	int			attackCount	= 0;
	int			eventMapId	= -1;
	
	/**
	 * For kind 3: 0 wait or wander, 1 chase, 2 in contact. For kind 2: 0 wait, 1 walking a path
	 * leg.
	 */
	int			aiState		= 0;
	/**
	 * Centre of wandering and the point a chasing actor returns to.
	 */
	int			homeX		= 0;
	int			homeY		= 0;
	
	int			wanderType	= -1;				//游走怪物
	int			wanderRange	= -1;				//游走怪物活动范围
	int			patrolStep	= -1;
	
	int			waitTimer	= 0;
	int			patrolIndex	= 0;
	int			blinkTimer	= 0;
	int			hitCooldown	= 0;
	/**
	 * Counts down from 3 in the hurt state, so damage lands on the fourth hurt update.
	 */
	int			hurtFrames	= 3;
	int			effectOffsetX = 0;
	int			effectOffsetY = 0;
	
	/**
	 * With kind 1, a value of 1 selects attack actions 12..15 instead of 8..11.
	 */
	int			weaponLevel	= 0;
	
	/**
	 * Rises 2 per drawn frame and lifts the damage number; the number hides after it passes 10.
	 */
	int			damageTimer	= 0;
	int			damageValue	= 0;
	
	SpriteAnimation	attackEffect	= null;
	SpriteAnimation	guardEffect		= null;
	Image		shadowImage		= null;
	
	/**
	 * Auto-walking aligns x first; this is set once x matches and cleared on arrival.
	 */
	boolean		reachedX	= false;
	boolean		moving		= false;
	/**
	 * When true, every step is shortened by probeDistance so walls and actors stop it; when false
	 * the full speed is applied with no collision test.
	 */
	boolean		smoothMove	= true;
	
	/**
	 * Set by probeBlock when a solid tile carries an event whose status is 1; dealWithEvent clears
	 * it before probing.
	 */
	boolean		eventTriggered = false;
	Actor		eventTarget		= null;
	/**
	 * Source of the attack roll in takeDamage and of the effect direction.
	 */
	Actor		lastAttacker	= null;
	
	public boolean		inEvent			= false;
	/**
	 * Set when probeBlock meets a solid tile; while set, resolveDir and resolveSlideDir try
	 * sidesteps. Cleared on a direction change, on idle or hurt, and on an unblocked probe.
	 */
	boolean		blocked			= false;
	public boolean		following		= false;			//camera follows this actor
	/**
	 * False during the 30-frame cooldown after a hurt that returned to the previous state.
	 */
	boolean		canBeHit		= true;
	int			bubbleTimer		= 0;
	
	public static boolean debugMode = false;
	/**地图是否可见（CMD_MAP_VISIBLE）*/
	public static boolean mapVisible = true;
	public static boolean useSpriteBody = true;
	
	boolean		effectShown		= false;
	/**
	 * Shows guardEffect until its last frame; it is persisted by save/load.
	 */
	boolean			hasEffect		= false;
	boolean			showDamage		= false;
	int			bobReserved		= 0;
	/**
	 * Only the first element is drawn; setBubble keeps exactly one.
	 */
	Vector		bubbleLines		= new Vector();		//气泡对话
	boolean		bubbleVisible	= true;
	static Image	bobImage		= null;
	int				bobWidth		= 0;
	int				bobHeight		= 0;
	/**
	 * A quarter of the bob image width; the image is split into four square cells.
	 */
	int				bobCharWidth	= 0;
	int				bobSpare		= 0;
	/**
	 * Cap for recoverHp; it is kept apart from the equipment-based getMaxHp.
	 */
	public int maxHp = 0;
	public int hpRegen = 0;
	
	/**
	 * Loads the animated sprite by name; the game screen and its current world are captured for
	 * later use.
	 */
	public Actor(String sub_actor_img, GameScreen c)
	{
		super(true, 20);
		this.loadSprite(sub_actor_img);
		game	= c;
		map		= c.world;
	}
	
	/**
	 * Creates each effect only if absent, so repeated calls keep the existing ones. playEffect and
	 * takeDamage use attackEffect without a null check, so this must run before the actor can be
	 * hit.
	 */
	public void loadEffects()
	{
		if(null == attackEffect)
		{
			attackEffect	= new SpriteAnimation(true, 20);
			attackEffect.loadSprite("eff_sj");
			attackEffect.extraY	= 1000;
		}
		if(null == guardEffect)
		{
			guardEffect= new SpriteAnimation(true, 20);
			guardEffect.loadSprite("eff_xg");
			guardEffect.extraY	= 1000;
		}
	}
	
	/**
	 * Caches the image by name without loading animation data; render draws such an actor with
	 * SpriteRenderer.queueImage when kind is 8.
	 */
	public Actor(GameScreen c, String ImgStr)
	{
		SpriteRenderer.getCachedImage(ImgStr);
		spriteName	= ImgStr;
		game	= c;
		map		= c.world;
	}
	
	public void moveInDir(int d)
	{
		moveStep(d, speed);
	}
	/**
	 * Movement for the camera-followed actor on the 240x320 screen, whose centre is (120,160). Off
	 * centre, the actor moves on screen and is clamped at the centre line. At the centre the map
	 * scrolls instead, unless the map is smaller than the screen. Once the camera hits a map edge
	 * it is clamped, and the actor moves on screen between speed and the screen size minus speed.
	 * Example: originY 165, speed 8, up gives 157, clamped to 160; the next step scrolls camY by
	 * -8.
	 */
	public void moveStep(int expected_dir, int speed)
	{
		this.setState(1);
		// The walk animation faces the requested direction even when resolveDir picks a sidestep.
		this.setAnimDir(expected_dir);
		
		int real_dir = resolveDir(expected_dir);
		switch(real_dir)
		{
			case 0:	// up
				if(originY > 160)
				{
					// probeDistance returns the signed offset actually allowed: the full -speed, a
					// shorter distance up to a solid tile edge, or 0.
					if(smoothMove)
						originY += probeDistance(real_dir, -speed);
					else 
						originY += -speed;
					
					originY = (originY < 160 ? 160 : originY ); 
				}
				else
				{
					// A map shorter than the screen never scrolls, so only the actor moves.
					if(TileMap.mapHeight < 320)
					{
						if(smoothMove)
							originY += probeDistance(real_dir, -speed);
						else
							originY += -speed;
						
						originY = (originY < speed ? speed : originY ); 
					}
					else
					{
						if(smoothMove)
							TileMap.camY += probeDistance(real_dir, -speed);//map移动
						else 
							TileMap.camY += -speed;//map移动
						
						// The camera passed the top edge: pin it and move the actor on screen
						// instead.
						if(TileMap.camY < 0)
						{
							TileMap.camY	= 0;
							if(smoothMove)
								originY += probeDistance(real_dir, -speed);
							else 
								originY += -speed;
								
							originY = (originY < speed ? speed : originY ); 
						}
					}
				}
				
				break;
				
			case 1:	// down
				if(originY < 160)
				{
					if(smoothMove)
						originY += probeDistance(real_dir, speed);
					else
						originY += speed;
					originY = ( originY > 160 ? 160 : originY );
				}
				else
				{
					if(TileMap.mapHeight < 320)
					{
						if(smoothMove)
							originY += probeDistance(real_dir, speed);
						else
							originY += speed;
							
						originY = ( originY > 320 - speed ? 320 - speed : originY );
					}
					else
					{
						if(smoothMove)
							TileMap.camY += probeDistance(real_dir, speed);//map移动
						else
							TileMap.camY += speed;//map移动
						
						// The camera stops at mapHeight - mapViewHeight, the last row that still
						// fills the view.
						if(TileMap.camY > TileMap.mapHeight - TileMap.mapViewHeight)
						{
							TileMap.camY	= TileMap.mapHeight - TileMap.mapViewHeight;
							if(smoothMove)
								originY += probeDistance(real_dir, speed);
							else
								originY += speed;
							
							originY = ( originY > 320 - speed ? 320 - speed : originY );
						}
					}
				}
				
				break;
				
			case 2:	// left
				// Horizontal movement follows the same scheme as vertical, with centre 120 and
				// width 240.
				if(originX > 120)
				{
					if(smoothMove)
						originX += probeDistance(real_dir, -speed);
					else
						originX += -speed;
					
					originX = ( originX < 120 ? 120 : originX );
				}
				else 
				{
					if(TileMap.mapWidth < 240)
					{
						if(smoothMove)
							originX += probeDistance(real_dir, -speed);
						else
							originX += -speed;
						
						originX = ( originX < speed ? speed : originX );
					}
					else
					{
						if(smoothMove)
							TileMap.camX += probeDistance(real_dir, -speed);//map移动
						else
							TileMap.camX += -speed;//map移动
						
						if(TileMap.camX < 0)
						{
							TileMap.camX	= 0;
							if(smoothMove)
								originX += probeDistance(real_dir, -speed);
							else
								originX += -speed;
								
							originX = ( originX < speed ? speed : originX );
						}
					}
				}
				
				break;
				
			case 3:	// right
				if(originX < 120)
				{
					if(smoothMove)
						originX += probeDistance(real_dir, speed);
					else
						originX += speed;
						
					originX = ( originX > 120 ? 120 : originX );
				}
				else
				{
					if(TileMap.mapWidth < 240)
					{
						if(smoothMove)
							originX += probeDistance(real_dir, speed);
						else
							originX += speed;
						
						originX = ( originX > 240 - speed ? 240 - speed : originX );
					}
					else
					{
						if(smoothMove)
							TileMap.camX += probeDistance(real_dir, speed);//map移动
						else
							TileMap.camX += speed;//map移动
						
						if(TileMap.camX > TileMap.mapWidth - TileMap.mapViewWidth)
						{
							TileMap.camX	= TileMap.mapWidth - TileMap.mapViewWidth;
							if(smoothMove)
								originX += probeDistance(real_dir, speed);
							else
								originX += speed;
							
							originX = ( originX > 240 - speed ? 240 - speed : originX );
						}
					}	
				}
				
				break;
		}
		
		// originX/originY changed above, so the world position has to be rebuilt from them. posX =
		// originX + TileMap.camX.
		syncToCamera();
	}
	
	/**
	 * Ignored while a walk is in progress; forceTarget replaces the target regardless.
	 */
	public void setTargetSmooth(int x, int y, boolean smooth)
	{
		if(moving)return;
		
		moving		= true;
		targetX		= x;
		targetY		= y;
		smoothMove	= smooth;
	}
	
	public void setTarget(int tX, int tY)
	{
		if(moving)
			return;
			
		moving		= true;
		targetX		= tX;
		targetY		= tY;
		smoothMove	= true;
	}
	
	/**
	 * Used by the AI each frame to retarget a walk that is already running.
	 */
	public void forceTarget(int tX, int tY)
	{
		moving		= true;
		targetX		= tX;
		targetY		= tY;
		smoothMove	= true;
	}
	
	/**
	 * Called every frame from restart while moving; returns true once, on the frame the target is
	 * reached. The followed actor steps through moveStep and others through slide. A step ending
	 * within speed of the target snaps to it. Example: posX 100, tX 110, speed 4 moves to 104,
	 * then 108, which snaps to 110; the next frame sets reachedX and starts on y. While a block
	 * stops progress it keeps returning false, unless probeBlock clears moving.
	 */
	public boolean moveToward(int tX, int tY)											//角色朝着下一个地图路径点自动行走
	{
		this.setState(1);
		
		// first align x, then y
		if(!reachedX)
		{
			if(posX < tX)
			{
				if(following)
					moveStep(3, speed);
				else
					slide(3, speed);
				if(Math.abs(posX - tX) <= speed)
				{
					posX	= tX;
				}
			}
			else if(posX > tX)
			{
				if(following)
					moveStep(2, speed);
				else
					slide(2, speed);
				
				if(Math.abs(posX - tX) <= speed)
				{
					posX	= tX;
				}
			}
			else
			{
				posX	= tX;
				reachedX= true;
			}
		}
		
		if(reachedX)
		{
			if(posY < tY)
			{
				if(following)
					moveStep(1, speed);
				else
					slide(1, speed);
				
				if(Math.abs(posY - tY) <= speed)
				{
					posY	= tY;
				}
			}
			else if(posY > tY)
			{
				if(following)
					moveStep(0, speed);
				else
					slide(0, speed);
				
				if(Math.abs(posY - tY) <= speed)
				{
					posY	= tY;
				}
			}
			else
			{	
				// Arrival resets the walk flags so the next setTarget is accepted.
				posY		= tY;
				reachedX	= false;
				moving		= false;
				smoothMove	= true;
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Moves in world coordinates without touching the camera. Only smooth moves are
	 * collision-checked and clamped to [speed, map size - speed].
	 */
	public void slide(int expected_dir, int speed)
	{
		this.setState(1);
		
		setAnimDir(expected_dir);
		
		// A blocked actor sidesteps without probing; see resolveSlideDir.
		int real_dir	= resolveSlideDir(expected_dir);
		switch(real_dir)
		{
			case 0:
				
				if(smoothMove)
				{
					posY += probeDistance(real_dir, -speed);
					posY = ( posY < speed ? speed : posY );
				}
				else
					posY += -speed;
				break;
				
			case 1:
				
				if(smoothMove)
				{
					posY += probeDistance(real_dir, speed);
					posY = ( posY > TileMap.mapHeight - speed ? TileMap.mapHeight - speed : posY );
				}
				else
					posY += speed;
				break;
				
			case 2:
				
				if(smoothMove)
				{
					posX += probeDistance(real_dir, -speed);
					posX = ( posX < speed ? speed : posX );
				}
				else
					posX += -speed;
				break;
				
			case 3:
				
				if(smoothMove)
				{
					posX += probeDistance(real_dir, speed);
					posX = ( posX > TileMap.mapWidth - speed ? TileMap.mapWidth - speed : posX );
				}
				else
					posX += speed;
				break;
		}
	}
	
	/**
	 * Only acts on a real direction change, so a running walk cycle is not restarted. Clearing
	 * blocked lets the new direction probe afresh.
	 */
	public void setAnimDir(int d)
	{
		if(dir == d)
		{
			return;
		}
		
		dir		= d;
		blocked	= false;
		// walk actions 4..7
		switch(d)
		{
			case 0:
				setAction(4);
				break;
				
			case 1:
				setAction(5);
				break;
				
			case 2:
				setAction(6);
				break;
				
			case 3:
				setAction(7);
				break;
		}
	}
	
	/**
	 * Sets the standing pose for a new direction; unlike setAnimDir it leaves blocked as it was.
	 */
	public void changeDir(int d, int s)
	{
		if(dir == d)
		{
			return;
		}
		dir	= d;
		
		System.out.println("changeDir: " + d);
		
		// stand actions 0..3
		switch(d)
		{
			case 0:
				setAction(0);
				break;
				
			case 1:
				setAction(1);
				break;
				
			case 2:
				setAction(2);
				break;
				
			case 3:
				setAction(3);
				break;
		}
	}
	
	public boolean isAlive()
	{
		if(2 == state)
			return false;
		return true;
	}
	
	/**
	 * Hurt (3) and blinking (4) are never interrupted; every other state returns to idle.
	 */
	public void tryIdle()
	{
		if(3 != state && 4 != state)
			setState(0);
	}
	
	/**
	 * The early return keeps the current animation running when the same state is requested again.
	 * prevState is still overwritten, so the state before the first call is lost.
	 */
	public void setState(int s)
	{
		prevState	= state;
		if(state == s)
		{
			return;
		}
		state	= s;
		switch(s)
		{
			// With dir still -1 no action is set and the previous animation stays.
			case 0:
				blocked	= false;
				switch(dir)
				{
					case 0:
						setAction(0);
						break;
						
					case 1:
						setAction(1);
						break;
						
					case 2:
						setAction(2);
						break;
						
					case 3:
						setAction(3);
						break;
				}
				
				break;
				
			case 1:
				
				switch(dir)
				{
					case 0:
						setAction(4);
						break;
						
					case 1:
						setAction(5);
						break;
						
					case 2:
						setAction(6);
						break;
						
					case 3:
						setAction(7);
						break;
				}
				
				break;
				
			case 2:
				
				// the player with weapon level 1 uses the special attack actions
				switch(dir)
				{
					case 0:
						if(1 == kind && 1 == weaponLevel)
							setAction(12);
						else
							setAction(8);
						break;
						
					case 1:
						if(1 == kind && 1 == weaponLevel)
							setAction(13);
						else
							setAction(9);
						break;
						
					case 2:
						if(1 == kind && 1 == weaponLevel)
							setAction(15);
						else
							setAction(10);
						break;
						
					case 3:
						if(1 == kind && 1 == weaponLevel)
							setAction(14);
						else
							setAction(11);
						break;
				}
				
				break;
				
			// A kind-3 actor enters the hurt state but keeps its attackCount and current
			// animation.
			case 3:
				
				if(3 == kind)
				{
					return;
				}
				attackCount		= 0;
				blocked			= false;
				switch(dir)
				{
					case 0:
						setAction(0);
						break;
						
					case 1:
						setAction(1);
						break;
						
					case 2:
						setAction(2);
						break;
						
					case 3:
						setAction(3);
						break;
				}
				
				break;
				
			case 4:
				
				blinkTimer	= 0;
				break;
				
			// Hides the actor and grants its items once: types 4 and 5 go to the inventory, type 6
			// to the shop bag, and other types are only logged.
			case 5:
				
				visible	= false;
				int[] itemIds	= {itemSlot1, itemSlot2, itemSlot3};
				for(int i = 0; i < itemIds.length; i++)
				{
					if( -1 != itemIds[i])
					{
						Item it	= game.world.loadItem(itemIds[i]);
						System.out.println("item.type: " + it.type);
						TextUtil.addMessage("获取：" + it.name);
						if(4 == it.type || 5 == it.type)
						{
							game.addItem(GameScreen.inventory, it);
						}
						else if(6 == it.type)
						{
							game.addItem(GameScreen.shopBag, it);
						}
						else
						{
							System.out.println("CMD_ITEM_GET err");
						}
					}
				}
				if(1 != kind && 0 != eventId)//only enemy have event
					game.script.execProc((short)eventId);
				break;
		}
	}
	
	/**
	 * The player's action key. The first visible actor of another kind (kind 3 excluded) whose
	 * box, widened by 10 on every side, overlaps the player's box raised 10 either opens its shop
	 * (kind 7) or runs its eventId. If none acts, the tile ahead is probed for a triggered map
	 * event.
	 */
	public void dealWithEvent()
	{
		if(1 != kind)//only actor which is player can do it
		{
			return;
		}
		
		eventTarget	= null;
		
		int offset_x = 0;
		// The player's box is raised 10 px so actors just above the feet count as in reach.
		int offset_y = -10;
		for(Enumeration e = game.playerTable.elements(); e.hasMoreElements(); )
		{
			Actor actor = (Actor)e.nextElement();
			// An overlapping actor with eventId 0 that is not a trader stays in eventTarget while
			// the scan continues.
			if(actor.kind != kind && actor.visible && actor.kind != 3)
			{
				if(TextUtil.rectsOverlap(
						posX - hitOffsetX + offset_x, posY - hitHeight + offset_y, hitWidth, hitHeight,
						actor.posX - actor.hitOffsetX - 10, actor.posY - actor.hitHeight - 10, 
						actor.hitWidth + 20, actor.hitHeight + 20))
				{
					eventTarget = actor;
					System.out.println("eventPlayer.eventId: " + eventTarget.eventId);
					if(7 == actor.kind)
					{
						System.out.println("PT_TRADER");
						GameScreen.openShop(actor.shopItems, actor.shopId);
						TextUtil.initTextBox(actor.shopName, "null", 0, 2);
						return;
					}
					else if( 0 != eventTarget.eventId )
					{
						game.script.execProc((short)eventTarget.eventId);
						return;
					}
				}
			}
		}
		
		eventTriggered	= false;
		
		
		System.out.println("dir: " + dir);
		// Up and left probe with -speed, down and right with +speed. The map event runs only if
		// the probe was stopped (returned 0) and flagged a status-1 event tile. The probe itself
		// may already have run an open status-0 event.
		if(0 == this.probeBlock(dir, (0 == dir || 2 == dir) ? -speed : speed, 0) && eventTriggered)
		{
			System.out.println("eventMapId: " + eventMapId);
			game.script.execProc((short)eventMapId);
		}
		
		System.out.println("dealWithEvent");
	}
	
	/**
	 * Probes twice the speed ahead and discards the distance; the call matters only for its side
	 * effects on inEvent, blocked, eventTriggered, eventMapId and eventTarget, and for any map
	 * event it starts.
	 */
	public void dealWithItemEvent()
	{
		eventTarget	= null;
		inEvent		= false;
		System.out.println("dir: " + dir);
		switch(dir)
		{
			case 0:
				
				this.probeDistance(0, -speed*2);
				break;
				
			case 1:
				
				this.probeDistance(1, speed*2);
				break;
				
			case 2:
				
				this.probeDistance(2, -speed*2);
				break;
				
			case 3:
				
				this.probeDistance(3, speed*2);
				break;
		}
		
		System.out.println("dealWithItemEvent");
	}
	
	/**
	 * Probe along the movement axis with no sidestep offset.
	 */
	public int probeDistance(int dir, int speed)
	{
		return this.probeBlock(dir, speed, 0);
	}
	
	// returns how far the actor may move in dir, 0 when blocked by another actor
	public int probeBlock(int dir, int speed, int side)
	{
		int turnX1		= 0;
		int turnY1		= 0;
		int playerX1    = 0;
		int playerY1    = 0;
		int playerX2    = 0;
		int playerY2    = 0;
		
		int xIdx1       = 0;
		int yIdx1       = 0;
		int xIdx2		= 0;
		int yIdx2		= 0;
		int sideX		= 0;
		int sideY		= 0;
		// Each case places two probe points on the leading edge of the hit box, displaced by the
		// signed speed; side shifts their tile column (vertical moves) or row (horizontal moves)
		// by one so resolveDir can test a sidestep. turnX1/turnY1 shift the whole box for the
		// actor overlap tests.
		switch(dir)
		{
			case 0:
				
				turnY1	= speed;
				playerX1 = posX - hitOffsetX;
				playerY1 = posY + (speed - hitHeight);
				
				playerX2 = posX + hitOffsetX;
				playerY2 = posY + (speed - hitHeight);
				sideX	= side;
				
				break;
				
			case 1:
				
				turnY1	= speed;
				playerX1 = posX - hitOffsetX;
				playerY1 = posY + speed;
				
				playerX2 = posX + hitOffsetX;
				playerY2 = posY + speed;
				sideX	= side;
				
				break;
				
			case 2:
				
				turnX1	= speed;
				playerX1 = posX + (speed - hitOffsetX);
				playerY1 = posY - hitHeight;
				
				playerX2 = posX + (speed - hitOffsetX);
				playerY2 = posY;
				sideY	= side; 
				
				break;
				
			case 3:
				
				turnX1	= speed;
				playerX1 = posX + (speed + hitOffsetX);
				playerY1 = posY - hitHeight;
				
				playerX2 = posX + (speed + hitOffsetX);
				playerY2 = posY;
				sideY	= side;
				
				break;
		}
				
		// Division truncates toward zero, so a slightly negative pixel position still maps to
		// index 0. The clamps below keep both indices inside blocks.
		xIdx1	= playerX1 / map.blockWidth;
		xIdx2	= playerX2 / map.blockWidth;
		xIdx1	+= sideX;
		xIdx2	+= sideX;
		
		xIdx1	= (xIdx1 < 0 ? 0 : xIdx1);
		xIdx2	= (xIdx2 < 0 ? 0 : xIdx2);
		
		// Points past the right or bottom edge read the last column or row, so the map border
		// behaves like its edge tiles.
		xIdx1	= (xIdx1 < map.blockColNum - 1 ? xIdx1 : map.blockColNum - 1);
		xIdx2	= (xIdx2 < map.blockColNum - 1 ? xIdx2 : map.blockColNum - 1);
		
		yIdx1	= playerY1 / map.blockHeight;
		yIdx2	= playerY2 / map.blockHeight;
		yIdx1	+= sideY;
		yIdx2	+= sideY;
		
		yIdx1	= (yIdx1 < 0 ? 0 : yIdx1);
		yIdx2	= (yIdx2 < 0 ? 0 : yIdx2);
		
		yIdx1	= (yIdx1 < map.blockRowNum - 1 ? yIdx1 : map.blockRowNum - 1);
		yIdx2	= (yIdx2 < map.blockRowNum - 1 ? yIdx2 : map.blockRowNum - 1);
	
		// The grid is indexed [row][column].
		byte blockId1	= map.blocks[yIdx1][xIdx1];
		byte blockId2	= map.blocks[yIdx2][xIdx2];
		
		// low 7 bits: map event number (0x7f = none), high bit: solid block
		int blockEventNo = blockId1 & 0x007f;
		
		// Only the player triggers map events, and only from the first probe point. A status-0
		// tile whose event is open runs its script and returns 0, so the step is cancelled.
		if(blockEventNo != 0x007f && 1 == kind)
		{
			inEvent		= true;
			System.out.println("map evt_no2: " + blockEventNo);
			if(0 == game.world.blockStatus[blockEventNo] && map.isOpen[blockEventNo])
			{
				game.script.execProc((short)blockEventNo);
				return 0;
			}
		}
		
		// A solid tile returns the distance that brings the leading edge one pixel short of it.
		// Example, blockHeight 16: top edge 100 (posY 116, hitHeight 16) moving up with speed -8
		// probes y 92 in row 5, giving -100 + 6*16 + 1 = -3, which leaves the top edge at 97.
		// Moving down from posY 90 probes y 98 in row 6, giving 96 - 90 - 1 = 5.
		if(0 != (blockId1 & 0x0080) )
		{
			blocked	= true;
			if(blockEventNo != 0x007f && 1 == game.world.blockStatus[blockEventNo])
			{
				eventTriggered = true;
				eventMapId = blockEventNo;
			}
			switch(dir)
			{
				case 0:
					return -(posY - hitHeight) + (yIdx1 + 1) * map.blockHeight + 1;
					
				case 1:
					
					return yIdx1 * map.blockHeight - posY - 1;
				case 2:
					return -(posX - hitOffsetX) + (xIdx1 + 1) * map.blockWidth + 1;
				case 3:
					
					return xIdx1 * map.blockWidth - (posX + hitOffsetX) - 1;
				default:
					return 0;
			}
		}
		else
		{
			// The second probe point is tested only when the first tile is not solid, so an event
			// on it is flagged only here.
			if(0 != (blockId2 & 0x0080) )
			{
				blocked	= true;
				if(  (blockId2 & 0x007f) != 0x007f && 1 == game.world.blockStatus[blockId2 & 0x007f])
				{
					eventTriggered = true;
					eventMapId = blockId2 & 0x007f;
				}
				switch(dir)
				{
					case 0:
						
						return -(posY - hitHeight) + (yIdx2 + 1) * map.blockHeight + 1;
					case 1:
						
						return yIdx2 * map.blockHeight - posY - 1;
					case 2:
						
						return -(posX - hitOffsetX) + (xIdx2 + 1) * map.blockWidth + 1;
					case 3:
						
						return xIdx2 * map.blockWidth - (posX + hitOffsetX) - 1;
					default:
						return 0;
				}
			}
			else//	collision check ok do move
			{
				
				
				// No solid tile: test the actors on other sides at the shifted box.
				Enumeration e = game.playerTable.elements();
				while(e.hasMoreElements())
				{
					Actor other	= (Actor)e.nextElement();
					if(other.side != this.side && other.visible)
					{
						if(2 == other.kind || 8 == other.kind || 7 == other.kind)
						{
							// Patrollers, traders and kind-8 actors stop everyone except
							// patrollers and traders; an actor with a zero-size box never blocks.
							if(2 != kind && 7 != kind && (0 != other.hitWidth || 0 != other.hitHeight)
									&& TextUtil.rectsOverlap(
									posX - hitOffsetX + turnX1, posY - hitHeight + turnY1, hitWidth, hitHeight,
									other.posX - other.hitOffsetX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight))
							{
								eventTarget	= other;
								return 0;
							}
						}
						else if(other.kind == 3)
						{
							if(3 == kind)
							{
								blocked = true;
							}
							// The kind-3 actor's box is shifted 10 px vertically or 20 px
							// horizontally back along the direction of travel, so contact counts
							// slightly before the boxes touch.
							int onX = 0;
							int onY = 0;
							switch(dir)
							{
								case 0:
									
									onY = 10;
									break;
									
								case 1:
									
									onY = -10;
									break;
									
								case 2:
									
									onX = 20;
									break;
									
								case 3:
									
									onX = -20;
									break;
							}
							if(TextUtil.rectsOverlap(
									posX - hitOffsetX + turnX1, posY - hitHeight + turnY1, hitWidth, hitHeight,
									other.posX - other.hitOffsetX + onX, other.posY - other.hitHeight + onY,
									other.hitWidth, other.hitHeight))
							{
								// Pressing into a kind-3 actor counts frames; with hitLimit 5 the
								// sixth consecutive contact probe starts an attack. Any unblocked
								// probe resets the count at the end.
								lastAttacker = other;
								attackCount++;
								if(attackCount > hitLimit)
								{
									setState(2);
									attackCount	= 0;
								}
								
								return 0;
							}
						}
						else if(other.kind == 1)
						{
							if(TextUtil.rectsOverlap(
									posX - hitOffsetX + turnX1, posY - hitHeight + turnY1, hitWidth, hitHeight,
									other.posX - other.hitOffsetX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight))
							{
								// Touching the player ends any automatic walk of this actor.
								moving = false;
								
								return 0;
							}
						}
					}
				}
			}
		}
		
		// Reached only when nothing stopped the move, so the full speed is allowed.
		attackCount	= 0;
		blocked		= false;
		return speed;
	}
	
	// when blocked, try to slide around the obstacle
	public int resolveDir(int dir)
	{
		// Each sidestep test is a full probeBlock call, with the same side effects on blocked,
		// attackCount and events. Vertical moves try the column to the left (side -1) before the
		// right; horizontal moves try the row below (side 1) before the row above. If neither is
		// free the original direction is kept.
		if(false == blocked)
			return dir;
		
		switch(dir)
		{
			case 0:
				
				if(0 != probeBlock(dir, -speed, -1))
				{
					return 2;
				}
				else if(0 != probeBlock(dir, -speed, 1))
				{
					return 3;
				}
				break;
			case 1:
				
				if(0 != probeBlock(dir, speed, -1))
				{
					return 2;
				}
				else if(0 != probeBlock(dir, speed, 1))
				{
					return 3;
				}
				break;
			case 2:
				
				if(0 != probeBlock(dir, -speed, 1))
				{
					return 1;
				}
				else if(0 != probeBlock(dir, -speed, -1))
				{
					return 0;
				}
				break;
			case 3:
				
				if(0 != probeBlock(dir, speed, 1))
				{
					return 1;
				}
				else if(0 != probeBlock(dir, speed, -1))
				{
					return 0;
				}
				break;
		}
		
		return dir;
	}
	
	/**
	 * Chooses a sidestep without probing: a kind-3 actor steps sideways toward the player; others
	 * always sidestep right when moving vertically and up when moving horizontally.
	 */
	public int resolveSlideDir(int dir)
	{
		if(false == blocked)
			return dir;
		
		switch(dir)
		{
			case 0:
				if(3 == kind)
				{
					if(posX < game.player.posX)
					{
						return 3;
					}
					else
					{
						return 2;
					}
				}
				else
				{
					return 3;
				}
			case 1:
				if(3 == kind)
				{
					if(posX < game.player.posX)
					{
						return 3;
					}
					else
					{
						return 2;
					}
				}
				else
				{
					return 3;
				}
			case 2:
				if(3 == kind)
				{
					if(posY < game.player.posY)
					{
						return 0;
					}
					else
					{
						return 1;
					}
				}
				else
				{
					return 0;
				}
			case 3:
				if(3 == kind)
				{
					if(posY < game.player.posY)
					{
						return 0;
					}
					else
					{
						return 1;
					}
				}
				else
				{
					return 0;
				}
		}
		
		return dir;
	}
	
	/**
	 * Leaves originX/originY alone; updateCamera or restart derive them.
	 */
	public void setPos(int x, int y)
	{
		posX = x;
		posY = y;
	}
	
	/**
	 * Places the camera so this actor sits at the screen centre, clamped to the map. For example,
	 * posX = mapWidth - 50 gives originX 190 and camX mapWidth - 240.
	 */
	public void updateCamera()
	{
		// Marks this as the camera-followed actor, so moveToward steps it through moveStep.
		following	= true;
		
		if(posX >= 120 && posX <= TileMap.mapWidth - 120)
		{
			originX	= 120;
			TileMap.camX = posX - originX;
		}
		else
		{
			originX = posX;
			TileMap.camX	= 0;
			if(posX > TileMap.mapWidth - 120)
			{
				originX	= 240 - Math.abs(TileMap.mapWidth - posX);
				TileMap.camX	= TileMap.mapWidth - 240;
			}
		}
		
		if(posY >= 160 && posY <= TileMap.mapHeight - 160)
		{
			originY	= 160;
			TileMap.camY = posY - originY;
		}
		else
		{
			originY = posY;
			TileMap.camY	= 0;
			if(posY > TileMap.mapHeight - 160)
			{
				originY	= 320 - Math.abs(TileMap.mapHeight - posY);
				TileMap.camY	= TileMap.mapHeight - 320;
			}
		}
		
		// The final clamps keep the camera inside [0, map size - view size].
		TileMap.camX	= (TileMap.camX < 0 ? 0 : TileMap.camX);
		TileMap.camX	= (TileMap.camX > TileMap.mapWidth - TileMap.mapViewWidth ? TileMap.mapWidth - TileMap.mapViewWidth : TileMap.camX);
		TileMap.camY	= (TileMap.camY < 0 ? 0 : TileMap.camY);
		TileMap.camY	= (TileMap.camY > TileMap.mapHeight - TileMap.mapViewHeight ? TileMap.mapHeight - TileMap.mapViewHeight : TileMap.camY);
		
		// A map smaller than the screen is centred with a negative camera offset. With mapHeight
		// 300, camY is -10, so posY 0 is drawn at y 10.
		if(TileMap.mapHeight < 320)
		{
			TileMap.camY	= -(320 - TileMap.mapHeight) / 2;
			originY	= posY - TileMap.camY;
			if(1 == kind)
				System.out.println("y~~~~~~~~~~~~~~: " + originY);
		}
		if(TileMap.mapWidth < 240)
		{
			TileMap.camX	= -(240 - TileMap.mapWidth) / 2;
			originX	= posX - TileMap.camX;
			if(1 == kind)
				System.out.println("x~~~~~~~~~~~~~~: " + originX);
		}
	}
	
	/**
	 * The inverse of restart's origin = pos - cam, used after moveStep changed origin or camera.
	 */
	public void syncToCamera()
	{
		posX	= originX + TileMap.camX;
		posY	= originY + TileMap.camY;
	}
	
	/**
	 * Enemy behaviour for kind 3, paused while a script runs and in the hurt, blinking or gone
	 * states.
	 */
	public void updateAi()
	{
		if(game.script.isRunning())
			return;
			
		if(3 != kind)
			return;
		
		if(3 == state || 4 == state || 5 == state)
			return;
		
		switch(aiState)
		{
			case 0:
				waitTimer++;
				// The wait threshold is 10 plus a random term drawn again every frame, so the wait
				// length varies.
				if(waitTimer > 10 + TextUtil.randomBelow(10))
				{
					waitTimer = 0;
					if(1 == wanderType)
					{
						// Random signs for each axis give a target anywhere in the square of
						// half-size wanderRange around home.
						int random_x = 1;
						int random_y = 1;
						if(1 == TextUtil.randomBelow(2))
						{
							random_x = -1;
						}
						if(1 == TextUtil.randomBelow(2))
						{
							random_y = -1;
						}
						forceTarget(homeX + random_x * TextUtil.randomBelow(wanderRange), homeY + random_y * TextUtil.randomBelow(wanderRange));
					}
					// The player inside the square of half-size wanderRange starts a chase, which
					// overrides any wander target set just before.
					if(Math.abs(posX - game.player.posX) < wanderRange
					   && Math.abs(posY - game.player.posY) < wanderRange)
					{
						waitTimer = 0;
						aiState = 1;
						forceTarget(game.player.posX, game.player.posY);
					}
				}
				break;
				
			case 1:
				// While chasing, the target is reset to the player's position each frame; leaving
				// the range sends the actor home.
				if(Math.abs(posX - game.player.posX) < wanderRange
				   && Math.abs(posY - game.player.posY) < wanderRange)
				{
					forceTarget(game.player.posX, game.player.posY);
				}
				else
				{
					aiState		= 0;
					forceTarget(homeX, homeY);
				}
				// close to the player: stop and face towards the player
				if(TextUtil.rectsOverlap(
						posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
						game.player.posX - game.player.hitOffsetX - 20, game.player.posY - game.player.hitHeight - 10, 
						game.player.hitWidth + 40, game.player.hitHeight + 20))
				{
					moving = false;
					aiState		= 2;
					// Each test shifts the player's box 10 px vertically or 20 px horizontally;
					// the first shifted box that overlaps the enemy's box sets the facing, tested
					// in the order up, down, left, right.
					if(TextUtil.rectsOverlap(
							posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
							game.player.posX - game.player.hitOffsetX, game.player.posY - game.player.hitHeight + 10,
							game.player.hitWidth, game.player.hitHeight))
					{
						setAnimDir(0);
					}
					else if(TextUtil.rectsOverlap(
							posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
							game.player.posX - game.player.hitOffsetX, game.player.posY - game.player.hitHeight - 10,
							game.player.hitWidth, game.player.hitHeight))
					{
						setAnimDir(1);
					}
					else if(TextUtil.rectsOverlap(
							posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
							game.player.posX - game.player.hitOffsetX + 20, game.player.posY - game.player.hitHeight,
							game.player.hitWidth, game.player.hitHeight))
					{
						setAnimDir(2);
					}
					else if(TextUtil.rectsOverlap(
							posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
							game.player.posX - game.player.hitOffsetX - 20, game.player.posY - game.player.hitHeight,
							game.player.hitWidth, game.player.hitHeight))
					{
						setAnimDir(3);
					}
				}
				break;
				
			case 2:
				int onX = 0;
				int onY = 0;
				switch(dir)
				{
					case 0:
						
						onY = 10;
						break;
						
					case 1:
						
						onY = -10;
						break;
						
					case 2:
						
						onX = 20;
						break;
						
					case 3:
						
						onX = -20;
						break;
				}
				
				// Contact is tested with the same shift that probeBlock uses for kind-3 actors.
				// Staying in contact for more than hitLimit frames starts an attack; losing
				// contact returns to chasing.
				if(TextUtil.rectsOverlap(
						posX - hitOffsetX, posY - hitHeight, hitWidth, hitHeight,
						game.player.posX - game.player.hitOffsetX + onX, game.player.posY - game.player.hitHeight + onY,
						game.player.hitWidth, game.player.hitHeight))
				{
					attackCount++;
					if(attackCount > hitLimit)
					{
						lastAttacker = game.player;
						setState(2);
						attackCount	= 0;
					}
				}
				else
				{
					attackCount = 0;
					aiState		= 1;
				}
				
				break;
		}
	}
	
	/**
	 * Path walking for kind 2: wait a random time, then walk to the next point of the route;
	 * waiting pauses while TextUtil.busy is set.
	 */
	public void updatePatrol()
	{
		if(2 != kind)
			return;
			
		switch(aiState)
		{
			case 0:
				if(0 != patrolRoute && !TextUtil.busy)
				{
					waitTimer++;
				}
				if(waitTimer > 10 + TextUtil.randomBelow(10))
				{
					waitTimer	= 0;
					aiState		= 1;
					// Pre-increments and wraps: index 2 on a 3-point route becomes 3 % 3 = 0.
					patrolIndex	= ++patrolIndex%game.world.mapPaths[patrolRoute].length;
					setTarget(game.world.mapPaths[patrolRoute][patrolIndex][0], game.world.mapPaths[patrolRoute][patrolIndex][1]);
				}
				break;
				
			case 1:
				// The leg is over once moveToward has cleared moving on arrival.
				if(!moving)
				{
					aiState		= 0;
				}
				break;
		}
	}
	
	/**
	 * Per-frame work for the current state, followed by the hit cooldown.
	 */
	public void updateState()
	{
		switch(state)
		{
			case 0:
			case 1:
				
				if(1 == kind)
				{
					// The count is capped at hitLimit, so a later contact probe against a kind-3
					// actor exceeds it at once and attacks, unless an unblocked probe reset it to
					// 0 first.
					attackCount++;
					if(attackCount > hitLimit)
					{
						attackCount	= hitLimit;
					}
				}
				
				break;
			case 2:
				
				// The attack ends at the animation's last frame; hit tests below still run on that
				// frame.
				if(isLastFrame())
				{
					setState(0);
					if(3 == kind)
						aiState		= 0;
				}
				
				if(3 == kind)
				{
					// An attacking enemy damages the player on every frame their rectangles
					// overlap, unless the player is in the hurt state. The attack rectangle comes
					// from the inherited bounds array, moved down by its own height.
					if( 3 != game.player.state 
							&& TextUtil.rectsOverlap(
							game.player.originX - game.player.drawOffsetX, game.player.originY, game.player.bodyWidth, game.player.bodyHeight,
							bounds[0], bounds[1] + bounds[3],
							bounds[2], bounds[3]))
					{
						game.player.lastAttacker = this;
						game.player.takeDamage();
						System.out.println("PT_PLAYER hurt");
					}
				}
				else if(1 == kind)
				{
					for(Enumeration e = game.playerTable.elements(); e.hasMoreElements(); )
					{
						Actor other = (Actor)e.nextElement();
						if(other.side != side && other.visible && 
								(3 != other.state && 5 != other.state)
								&& TextUtil.rectsOverlap(
								other.originX - other.drawOffsetX, other.originY,
								other.bodyWidth, other.bodyHeight,
								bounds[0], bounds[1] + bounds[3],
								bounds[2], bounds[3]))
						{
							// The player does not damage enemies here; it puts them into the hurt
							// state, where takeDamage runs later. Enemies already hurt or gone are
							// skipped.
							other.setState(3);
							other.lastAttacker = this;
							System.out.println("PT_ENEMY hurt");
						}
					}
				}
				
				break;
				
			case 3:
				
				System.out.println("PS_HURT");
				if(3 != kind)
				{
					// Damage lands when hurtFrames drops below 0, on the fourth update in this
					// state. The damage is applied even when canBeHit is false; in that case the
					// actor goes idle instead of back to its previous state.
					if( --hurtFrames < 0 )
					{
						hurtFrames	= 3;
						takeDamage();
						System.out.println("dealWithDamage hurt");
						if(canBeHit)
						{
							hitCooldown	= 0;
							canBeHit	= false;
							setState(prevState);
						}
						else
						{
							setState(0);
						}
						
					}
				}
				else
				{
					if(--hurtFrames < 0)
					{
						hurtFrames	= 3;
						takeDamage();
						setState(prevState);
					}
				}
				
				break;
				
			case 4:
				
				// blink before disappearing
				blinkTimer++;
				// Visible one frame in three; after 21 frames the actor switches to state 5.
				if(blinkTimer%3 == 1)
				{
					visible	= true;
				}
				else
				{
					visible	= false;
				}
				if(blinkTimer > 20)
				{
					visible		= false;
					blinkTimer	= 0;
					setState(5);
				} 
				
				break;
				
			case 5:
				
				visible	= false;
				
				break;
		}
		
		if(!canBeHit)
		{
			hitCooldown++;
			// canBeHit returns 31 frames after it was cleared.
			if(hitCooldown > 30)
			{
				canBeHit	= true;
			}
		}
		
	}
	
	/**
	 * lastAttacker must be set before this runs, since its roll is read first. Damage is the roll
	 * minus this actor's defense, at least 1: a roll of 12 against defense 15 takes 1 HP and shows
	 * 1.
	 */
	public void takeDamage()
	{
		int damage = lastAttacker.rollAttack() - this.getDefense();
		if(damage > 0)
		{
			hp -= damage;
		}
		else
		{
			--hp;
			damage = 1;
		}
		
		if(null == lastAttacker)
			this.playEffect(dir);
		else
			this.playEffect(lastAttacker.dir);
		
		showDamage(damage);
	}
	
	/**
	 * A player at 0 HP or less switches the screen to the lose view and starts the scrolling text;
	 * any other actor starts blinking out. The gone state (5) is skipped so it isn't re-entered.
	 */
	public void checkDeath()
	{
		if(5 == state)
			return;
		
		if(hp <= 0)
		{
			if(1 == kind)
			{
				hp				= 0;
				game.screenMode	= GameScreen.SCREEN_LOSE;
				game.loseShown	= true;
				
				game.computeTextPos();
				game.eventType	= 9;
				game.helpText	= game.messages[game.eventType];
				TextUtil.initScroll(game.helpText, game.helpX, game.helpY, GameScreen.LINE_HEIGHT);
			}
			else
			{
				setState(4);
			}
		}
	}
	
	/**
	 * Per-frame driver; the order matters. Screen coordinates are rebuilt from posX/posY unless
	 * this actor drives the camera (y roll off, no walk), because slide and moveToward snaps
	 * change only the world position.
	 */
	public void restart()
	{
		if( (!following || map.isYInRoll) || moving )
		{
			originX	= posX - TileMap.camX;
			originY	= posY - TileMap.camY;
		}
		
		if(moving)
			moveToward(targetX, targetY);
			
		// Screen culling sets visibility first; updateState later in the same frame overrides it
		// for blinking or gone actors.
		if(originX < -20 || originX > 260 || originY < 0 || originY > 420)
			visible	= false;
		else
			visible	= true;
			
		checkDeath();
		updateAi();
		updatePatrol();
		updateState();
		recoverHp();
		// Kind-8 actors are static images and are not animated.
		if(8 != kind)
			update(0, 0);				// Update frame
		toggleBubble();
	}
	
	public void render(Graphics g)
	{
		if(!visible)
			return;
		
		// Render to graphics context given.
		if( 8 == kind && useSpriteBody )
			SpriteRenderer.queueImage(spriteName, originX, originY, Graphics.HCENTER | Graphics.BOTTOM, 0, originY);
		else
			super.paint();							//paint this actor
		
		drawBubble();
		
		this.drawEffects();
		
		this.drawDamage(g);							//damage num
	}
	
	/**
	 * Chooses the hit-effect action by direction, a third of the body height above the feet. A dir
	 * outside 0..3 keeps the previous action but still shows the effect.
	 */
	public void playEffect(int dir)
	{
		effectShown	= true;
		switch(dir)
		{
			case 0:
				attackEffect.setAction(0);
				effectOffsetX	= 0;
				effectOffsetY	= -bodyHeight/3;
				
				break;
			case 1:
				attackEffect.setAction(1);
				effectOffsetX	= 0;
				effectOffsetY	= -bodyHeight/3;
				
				break;
			case 2:
				attackEffect.setAction(2);
				effectOffsetX	= 0;
				effectOffsetY	= -bodyHeight/3;
				
				break;
			case 3:
				attackEffect.setAction(3);
				effectOffsetX	= 0;
				effectOffsetY	= -bodyHeight/3;
				
				break;
		}
	}
	
	public void drawEffects()
	{
		// Each effect is painted, then advanced, and turned off after it reaches its last frame.
		if(null != attackEffect && effectShown)
		{
			attackEffect.originX	= originX + effectOffsetX;
			attackEffect.originY	= originY + effectOffsetY;
			attackEffect.paint();
			attackEffect.restart();
			if(attackEffect.isLastFrame())
			{
				effectShown	= false;
			}
		}
		
		if(null != guardEffect && hasEffect)
		{
			guardEffect.originX	= originX;
			guardEffect.originY	= originY;
			guardEffect.paint();
			guardEffect.restart();
			if(guardEffect.isLastFrame())
			{
				hasEffect	= false;
			}
		}
	}
	
	/**
	 * Restarts the rising number at its base position with the new value.
	 */
	public void showDamage(int e)
	{
		showDamage = true;
		damageTimer= 0;
		damageValue= e;
	}
	
	public void drawDamage(Graphics g)
	{
		if(showDamage)
		{
			String numImgPng = null;
			int numWidth = 0;
			// Enemies and the player use different digit strips and cell widths.
			if(3 == kind)
			{
				numImgPng = "enemyNum1";
				numWidth	= 9;
			}
			else if(1 == kind)
			{
				numImgPng = "actorNum1";
				numWidth	= 8;
			}
			
			Image numImg = SpriteRenderer.getCachedImage(numImgPng);
			SpriteRenderer.drawNumber(g, damageValue, numImgPng, originX + drawOffsetX, originY - bodyHeight - numImg.getHeight() - damageTimer, numWidth);
			// Also queues the cell at offset numWidth*10 of the same strip, two cells to the left
			// of the number's x.
			SpriteRenderer.queueImageRegion(numImgPng, originX - numWidth*2, originY - bodyHeight - numImg.getHeight() - damageTimer, numWidth*10, 0, numWidth, numImg.getHeight(), Graphics.TOP | Graphics.LEFT, 0, 1000);
			
			// Draws at timer 0, 2, 4, 6, 8 and 10, then hides, so a number shows for six frames.
			damageTimer	+= 2;
			if(damageTimer > 10)
			{
				showDamage	= false;
			}
		}
	}
	
	/**
	 * Replaces any earlier text and shows the bubble at once.
	 */
	public void setBubble(String text)
	{
		bubbleLines.removeAllElements();
		bubbleLines.addElement(text);
		bubbleVisible = true;
	}
	
	/**
	 * Builds the bubble from the four cells of the bob image: cell 0 left cap, cell 1 repeated
	 * four times as the body, cell 2 right cap, cell 3 the pointer. It sits 80 px above the feet.
	 * An actor right of screen centre gets the bubble shifted 140 px left, with the pointer on the
	 * right end taken from the cell's lower row.
	 */
	public void drawBubble()
	{
		bobImage	= SpriteRenderer.getCachedImage("bob");
		bobWidth = bobImage.getWidth();
		bobHeight	= bobImage.getHeight();
		bobCharWidth = bobWidth/4;
		
		int flip = 1;
		
		int bx	= originX;
		if(bx > 120)
		{
			bx = originX - 120 - 20;
			flip	= 0;
		}
		int by	= originY - 80;
		
		int cols	= 4;
		
		// The image metrics are refreshed before this check, so they stay current even while no
		// bubble is shown.
		if(bubbleLines.size() == 0 || !bubbleVisible)
			return;
		
		SpriteRenderer.addImageItem("bob", bx, by, 0, 0, bobCharWidth, bobHeight, 0, 0, 1000);
		SpriteRenderer.addImageItem("bob", bx + bobCharWidth * (cols + 1), by, bobCharWidth * 2, 0, bobCharWidth, bobHeight, 0, 0, 1000);
		// Draw the bubble.
		for(int i = 0; i < cols; ++i)
		{
			// Top of bubble.
			SpriteRenderer.addImageItem("bob", bx + bobCharWidth * (i + 1), by, bobCharWidth, 0, bobCharWidth, bobHeight, 0, 0, 1000);
		}
		// Draw the bubble pointer.
		if(flip != 0)
		{
			SpriteRenderer.addImageItem("bob", bx, by + bobCharWidth, bobCharWidth * 3, 0, bobCharWidth, bobCharWidth, 0, 0, 1001);
		}
		else
		{
			SpriteRenderer.addImageItem("bob", bx + bobCharWidth * (cols + 1), by + bobCharWidth, bobCharWidth * 3, bobCharWidth, bobCharWidth, bobCharWidth, 0, 0, 1001);
		}
		
		SpriteRenderer.addTextItem(((String)(bubbleLines.firstElement())), bx + bobCharWidth, by + 2, bobCharWidth * 4, 0, 1002);
		
	}
	
	/**
	 * Flips bubble visibility after 31 to about 40 frames, with the random threshold drawn again
	 * every frame.
	 */
	public void toggleBubble()
	{
		bubbleTimer++;
		if(bubbleTimer > 30 + (TextUtil.randomBelow(10)))
		{
			bubbleTimer = 0;
			bubbleVisible = !bubbleVisible;
		}
	}
	
	/**
	 * Averages each equipment range with integer division: min 3 and max 6 add 4, then baseAttack
	 * is added.
	 */
	public int getAttackPower()
	{
		int result	= 0;
		for(int i = 0; i < equips.length; i++)
		{
			if(null != equips[i])
			{
				result	+= (equips[i].minAttack + equips[i].maxAttack) / 2;
			}
		}
		
		result	+= baseAttack;
		return result;
	}
	
	/**
	 * Same sum as getAttackPower, but with a random value in each equipment's range; takeDamage
	 * uses it.
	 */
	public int rollAttack()
	{
		int result	= 0;
		for(int i = 0; i < equips.length; i++)
		{
			if(null != equips[i])
			{
				result	+= TextUtil.randomRange(equips[i].minAttack, equips[i].maxAttack);
			}
		}
		
		result	+= baseAttack;
		
		return result;
	}
	
	public int getDefense()
	{
		int result	= 0;
		for(int i = 0; i < equips.length; i++)
		{
			if(null != equips[i])
			{
				result	+= equips[i].defense;
			}
		}
		
		result	+= baseDefense;
		return result;
	}
	
	/**
	 * Never reports less than the current hp: base 50 plus equipment 10 with hp 70 gives 70.
	 */
	public int getMaxHp()
	{
		int result	= 0;
		for(int i = 0; i < equips.length; i++)
		{
			if(null != equips[i])
			{
				result	+= equips[i].hpBonus;
			}
		}
		
		result	+= baseHp;
		result	= ( result < hp ? hp : result );
		return result;
	}
	
	/**
	 * Counts only equipment; there is no base luck.
	 */
	public int getLuck()
	{
		int result	= 0;
		for(int i = 0; i < equips.length; i++)
		{
			if(null != equips[i])
			{
				result	+= equips[i].luck;
			}
		}
		
		return result;
	}
	
	/**
	 * Player only, on every 100th frame of GameScreen.playFrames. It heals 2% of maxHp plus 5 plus
	 * hpRegen, capped at maxHp: maxHp 200 and hpRegen 3 heal 4 + 5 + 3 = 12.
	 */
	public void recoverHp()
	{
		if(1 != kind)
			return;
		if(hp == maxHp)
			return;
		int recover = 0;
		if(GameScreen.playFrames%100 == 0)
		{
			recover = (2 * maxHp)/100 + 5 + hpRegen;
			hp			= (hp + recover > maxHp ? maxHp : hp + recover);
			System.out.println("recoverHp: " + recover);
		}
	}
	/**
	 * The write order must match load exactly. An IOException is printed and stops the writes,
	 * leaving a partial record in the stream.
	 */
	public void save(DataOutputStream ds)
	{
		try
		{
			ds.writeInt(saveId);
			ds.writeInt(hp);
			ds.writeInt(maxHp);
			ds.writeInt(hpRegen);
			ds.writeInt(weaponLevel);
			ds.writeBoolean(hasEffect);
			
			System.out.println("savePlayer imgStr: " + spriteName);
			
			ds.writeUTF(spriteName);
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
	}
	
	/**
	 * Reads fields in the order save writes them. It releases the image cached for game.player's
	 * sprite (whichever actor that is), then caches the saved name; the animation data is not
	 * reloaded.
	 */
	public void load(DataInputStream ds)
	{
		try
		{
			saveId		= ds.readInt();
			hp			= ds.readInt();
			maxHp		= ds.readInt();
			hpRegen		= ds.readInt();
			weaponLevel	= ds.readInt();
			hasEffect	= ds.readBoolean();
			
			String imgStr	= ds.readUTF();
			if(null != game.player)
			{
				SpriteRenderer.releaseImage(game.player.spriteName);
			}
			spriteName	= imgStr;
			SpriteRenderer.getCachedImage(imgStr);
			
			System.out.println("loadPlayer imgStr: " + imgStr);
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
	}
}
