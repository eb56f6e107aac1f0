/*
 * Loads a binary tile map from a classpath resource into tile layers, a blocking grid, object
 * placements and paths, then draws the visible part of the layers and moves a shared camera over
 * the map. loadMap clears the previous map and reads the sections in a fixed order: header, tiles,
 * blocks, objects and paths, each section after a skipped one-byte and four-byte prefix. A
 * separate object index file is read once into a name-to-offset table and one byte blob. Object,
 * item, trade and combine records are decoded from that blob through one shared cursor, so the
 * index must be loaded before any map whose objects refer to it. Camera position and map pixel
 * size are static, so every instance shares them, and drawMap, scrollToward and centerCamera all
 * read them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ══════════════════════════════════════════════════════════════
//  TileMap — 瓦片地图系统
//  ①瓦片地图分层绘制，贴图由SpriteRenderer缓存
//  ②blocks阻碍区域矩阵，isOpen控制每种区域是否开启
//  ③scrollToward()平滑移动摄像机，先X轴后Y轴
//  ④地图对象、物品、交易表从对象索引文件中读取
// ══════════════════════════════════════════════════════════════
public final class TileMap {

    //图片
    private Image[] images = null;
    /**
     * Parallel to images: imgs[i] is the name the image was fetched under, minus its last four
     * characters, and is the key used to release it in clear() and to queue region draws in
     * drawMap.
     */
    private String[] imgs = null; //图片名

    /**
     * For each tileset image, the pixel x (tilesX) and y (tilesY) of every tile in it, indexed by
     * tile number, so a map byte leads straight to a source position.
     */
    private int[][] tilesX;
    private int[][] tilesY;

    // map specific
    private byte[][][] maps = null;
    /**
     * drawMap uses this to pick both the tileset image and its coordinate tables for layer u.
     */
    private int[] mapsLayerImgIdx = null; //每层map对应的图片索引

    /**
     * Map size in pixels from the header; static, so each map load overwrites it for all
     * instances, and the camera is clamped against it.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    //tile的宽度
    public int tileWidth = 0;
    public int tileHeight = 0;
    //地图的行数
    private int rowNum = 0;
    //地图的列数
    private int colNum = 0;

    // block specific
    //区域
    public byte[][] blocks = null;
    //每种阻碍区域的定义
    public byte[] blockStatus = null;

    //每种阻碍区域是否开启
    public boolean[] isOpen = null;

    //区域的宽度
    public int blockWidth = 0;
    //区域的高度
    public int blockHeight = 0;
    //区域的行数
    public int blockRowNum = 0;
    //区域的列数
    public int blockColNum = 0;

    //路径
	public int mapPaths[][][];
	//地图NPC
	public int mapNPCs[][] = null;
    //摄像机位置
    public static int camX = 0;
    /**
     * Top-left of the view in map pixels, shared by all instances; drawMap turns it into visible
     * rows and columns, and scrollToward and centerCamera keep it inside the map.
     */
    public static int camY = 0;
    //mapViewWidth
    static int mapViewWidth = 240;
    //mapViewHeight
    static int mapViewHeight = 320;
    /**
     * Scroll speed is higher when TextUtil.debugFlag is set.
     */
    public int spdrates = (TextUtil.debugFlag ? 7 : 5);
    //画布宽度
    static int canvasWidth;
    //画布高度
    static int canvasHeight;
    /**
     * Only printed in loadMap's success and failure messages.
     */
    int state_map = 0;
    //地图可见等级（CMD_MAP_VISIBLE）
    int visibleLevel = 0;
    GameScreen game = null;

    //地图对象脚本
    private static Hashtable map_object_hash = null;
    /**
     * Concatenated bytes of all records listed in the object index; the offsets in map_object_hash
     * point into this array.
     */
    private byte[] map_object_bytes = null;
    /**
     * Read cursor into map_object_bytes shared by every load method: each one sets it from the
     * hash and the read helpers advance it, so two records cannot be decoded at once.
     */
    private int map_object_offset = 0;

    //x 是否已经对齐了
    boolean isXInPos = false;
    //y轴是否在滚动
    boolean isYInRoll = false;

    /**
     * Stores the canvas size in static fields, so the instance constructed last decides it for
     * all.
     */
    public TileMap(int w, int h, GameScreen game) {
        TileMap.canvasWidth = w;
        TileMap.canvasHeight = h;
        this.game = game;
    }

    //读取地图数据
    public void loadMap(String name) {
        try {
            // The previous map is released first, so a failed load leaves fields null or only
            // partly filled rather than holding the old map; exceptions are printed here and not
            // passed on.
            clear();
            // The leading slash makes the name absolute on the classpath.
            if (loadMapFile("/" + name)) {
                System.out.println("load map data stage~" + state_map + "...success");
            } else {
                System.out.println("load map data stage~" + state_map + "...failure");//失败
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sections must be read in this order because each reader consumes exactly its own bytes and
     * the next starts where it stops. Returns false only on a header mismatch; read errors
     * propagate as IOException.
     */
    public boolean loadMapFile(String mapName) throws IOException {
        DataInputStream dis = new DataInputStream(openResource(mapName));
        //读取页眉
        if (!checkHeader(dis)) {
            return false;
        }
        //读取小砖块
        readTileInfo(dis);
        //读取大区域
        readBlockInfo(dis);
        //读地图对象
        readMapObjects(dis);
        //读路径
        readPaths(dis);
        dis.close();
        return true;
    }

    /**
     * Reads eight bytes: the first five must equal the magic bytes and the next three the version
     * bytes. On a mismatch it closes the stream itself, so loadMapFile can return without closing
     * it.
     */
    private boolean checkHeader(DataInputStream dis) throws IOException {
        //所有地图文件应该有一个页眉(JCMAP + 版本号)
        byte[] CMAP = new byte[] {'J', 'C', 'M', 'A', 'P'};
        byte[] VER = new byte[] {'1', '4', '0'};
        byte[] header = new byte[8];
        dis.readFully(header);
        for (int i = 0; i < CMAP.length; i++) {
            if (CMAP[i] != header[i]) {
                dis.close();
                return false;
            }
        }
        //版本
        for (int i = 0; i < VER.length; i++) {
            if (VER[i] != header[i + 5]) {
                dis.close();
                return false;
            }
        }
        //跳过四个字节
        dis.readInt();
        //地图宽
        mapWidth = dis.readShort();
        //地图高
        mapHeight = dis.readShort();
        System.out.println("MAP_H=" + mapHeight + " MAP_W=" + mapWidth);
        return true;
    }

    //释放地图图片和数据
    public void clear() {
        // Each image is released through SpriteRenderer under its name in imgs before its
        // reference is dropped.
        if (null != images) {
            for (int i = 0; i < images.length; i++) {
                SpriteRenderer.releaseImage(imgs[i]);
                images[i] = null;
            }
            images = null;
        }
        images = null;
        tilesX = null;
        tilesY = null;
        maps = null;
        mapsLayerImgIdx = null;
        blocks = null;
        blockStatus = null;
        isOpen = null;
        mapPaths = null;
        mapNPCs = null;
        System.gc();
    }

    //层、图信息
    private void readTileInfo(DataInputStream dis) {
        try {
            // Section prefix of one byte and one int, both skipped, as at the start of every
            // section.
            dis.readByte();
            dis.readInt();
            //底图中贴图的宽度
            tileWidth = dis.readByte();
            //底图中贴图的高度
            tileHeight = dis.readByte();
            //地图列数
            colNum = dis.readShort();
            //地图行数
            rowNum = dis.readShort();
            int bitType = dis.readByte();
            // Only byte tiles can be read, so any other type fails the load: the sections after
            // this one cannot be found.
            if (0 != bitType) {
                System.out.println("tile data is not byte!!!!!!");
                throw new IOException("tile data is not byte");
            }
            //读地图时，打开贴图
            int imageCount = dis.readByte();
            // The image count is a signed byte, so a file can list at most 127 tilesets.
            images = new Image[imageCount];
            imgs = new String[images.length];
            tilesX = new int[images.length][];//贴图文件x数组
            tilesY = new int[images.length][];//贴图文件y数组
            //初始化贴图
            for (int i = 0; i < images.length; i++) {
                imgs[i] = dis.readUTF();
                imgs[i] = imgs[i].substring(0, imgs[i].length() - 4); //去掉图片的后缀
                images[i] = SpriteRenderer.getCachedImage(imgs[i]);
                // Tiles are numbered row by row across the tileset. Example: a 128×64 image with
                // 16×16 tiles gives num 8 and tileCount 32, and tile 10 sits at x (10 % 8)·16 =
                // 32, y (10 / 8)·16 = 16.
                int num = images[i].getWidth() / tileWidth; //图片的宽度除于单块砖的宽度，得出横向有几块砖
                int tileCount = num * (images[i].getHeight() / tileHeight); //得出总共有几块砖
                tilesX[i] = new int[tileCount];
                tilesY[i] = new int[tileCount];
                for (int j = 0; j < tilesX[i].length; j++) {
                    tilesX[i][j] = (j % num) * tileWidth;
                    tilesY[i][j] = (j / num) * tileHeight;
                }
            }
            //初始化每层地图
            //maps[层][行][列]
            maps = new byte[dis.readByte()][rowNum][colNum];
            mapsLayerImgIdx = new int[maps.length];
            //读地图层
            for (int i = 0; i < maps.length; i++) {
                mapsLayerImgIdx[i] = dis.readByte();
                dis.readByte(); //未使用
				for (int j = 0; j < rowNum; j++) {
                    dis.readFully(maps[i][j]);
                }
            }
            System.out.println("readMapInfo...success");
        } catch (Throwable t) {
            // rethrow passes checked and unchecked throwables on unchanged, so an IOException here
            // reaches loadMapFile's caller as itself.
            throw rethrow(t);
        }
    }

    private void readBlockInfo(DataInputStream dis) throws IOException {
        dis.readByte();
        dis.readInt();
        //区域中有几种阻碍区域
        blockStatus = new byte[dis.readByte()];
        //每种阻碍区域是否开启
        isOpen = new boolean[blockStatus.length];
        //初始化，均开启
        for (int i = 0; i < isOpen.length; i++) {
            // Every kind of blocking area starts enabled; the file stores only the kinds, not
            // their on or off state.
            isOpen[i] = true;
        }

        //读出阻碍区域
        dis.readFully(blockStatus);
        //区域的宽度
        blockWidth = dis.readByte();
        //区域的高度
        blockHeight = dis.readByte();
        //区域的列数
        blockColNum = dis.readShort();
        //区域的行数
        blockRowNum = dis.readShort();
        //blocks[行][列]
        blocks = new byte[blockRowNum][blockColNum];
        //逐行读取区域
        for (int i = 0; i < blocks.length; i++) {
            // The block grid has its own cell size, row count and column count, independent of the
            // tile grid.
            dis.readFully(blocks[i]);
        }
        System.out.println("readBlockInfo...success");
    }

    private void readMapObjects(DataInputStream dis) throws IOException {
        dis.readByte();
        dis.readInt();
		// The object count is a signed byte; mapNPCs is allocated only when it is positive, so a
		// map with no objects leaves it null.
		byte objCount = dis.readByte();
		if (objCount > 0) {
            mapNPCs = new int[objCount][6];
        }
        for (int i = 0; i < objCount; i++) {
			// Record layout: player id byte, script name, x and y shorts, touchBlock byte, station
			// byte, direction byte, then a byte, a short and an int that are skipped. Columns of
			// mapNPCs are 0 id, 1 station, 2 x, 3 y, 4 touchBlock, 5 direction.
			mapNPCs[i][0] = dis.readByte();
			String objName = dis.readUTF();	//脚本名
			mapNPCs[i][2] = dis.readShort();
			mapNPCs[i][3] = dis.readShort();
			mapNPCs[i][4] = dis.readByte();
			mapNPCs[i][1] = dis.readByte();
			mapNPCs[i][5] = dis.readByte();
			dis.readByte();
			dis.readShort();
			dis.readInt();

			// Each object is created as soon as its record is read, which needs map_object_hash
			// from loadObjectIndex and the GameScreen given to the constructor.
			GameObjectCreate(objName,mapNPCs[i][4],mapNPCs[i][0],mapNPCs[i][1],mapNPCs[i][2], mapNPCs[i][3],mapNPCs[i][5]);
        }
        System.out.println("readMapObject...success");
    }

    private void readPaths(DataInputStream dis) throws IOException {
		dis.readByte();
        dis.readInt();
        // Path count byte, then for each path a point count byte and three shorts per point,
        // stored as mapPaths[path][point][0..2].
        mapPaths = new int[dis.readByte()][][];
        for (int i = 0; i < mapPaths.length; i++) {
            mapPaths[i] = new int[dis.readByte()][3];
            for (int j = 0; j < mapPaths[i].length; j++) {
                mapPaths[i][j][0] = dis.readShort();
                mapPaths[i][j][1] = dis.readShort();
				mapPaths[i][j][2] = dis.readShort();
				System.out.println("i: " + i);
				System.out.println("map_paths[i][j][0]: " + mapPaths[i][j][0]);
				System.out.println("map_paths[i][j][1]: " + mapPaths[i][j][1]);
            }
        }
    }

    /**
    * 地图的绘制，只绘制摄像机范围内的砖块。
    */
    public void drawMap(Graphics g, int transX, int transY) {
        if (null == mapsLayerImgIdx) {
            return;
        }
        //计算摄像机范围内的起止行列，屏幕外的砖没必要画
        int screenRowStart = camY / tileHeight;
        // Example: camY 100, tileHeight 16 and a 320-pixel view give rows 6 up to 27 exclusive.
        // The +1 covers a partly visible last row, and endRow is then clamped to rowNum.
        int screenRowEnd = (camY + mapViewHeight) / tileHeight + 1;
        int screenColStart = camX / tileWidth;
        int screenColEnd = (camX + mapViewWidth) / tileWidth + 1;
        //限制在数组边界内，避免数组越界
        int startRow = screenRowStart < 0 ? 0 : screenRowStart;
        int endRow = screenRowEnd > rowNum ? rowNum : screenRowEnd;
        int startCol = screenColStart < 0 ? 0 : screenColStart;
        int endCol = screenColEnd > colNum ? colNum : screenColEnd;
        //游戏的绘制是按层来画的。
        for (int u = 0; u < maps.length; u++) {
            // Each layer picks its tileset through mapsLayerImgIdx, so several layers may share
            // one image and its coordinate tables.
            int layerIdx = mapsLayerImgIdx[u];
            String imgName = imgs[layerIdx];
            int[] tileX = tilesX[layerIdx];
            int[] tileY = tilesY[layerIdx];
            byte[][] currentLayer = maps[u];
            // transX and transY shift the whole map on screen; ys and xs are the screen position
            // of the first visible cell.
            int ys = startRow * tileHeight - transY;
            int xs = startCol * tileWidth - transX;
            //逐行绘制
            for (int i = startRow; i < endRow; i++) {
                //逐列绘制
                int xd = xs;
                for (int j = startCol; j < endCol; j++) {
                    byte idx = currentLayer[i][j];
                    // A negative byte marks an empty cell; since tiles are signed bytes, only tile
                    // numbers 0 to 127 can be drawn.
                    if (idx < 0) {
                        xd += tileWidth;
                        continue;
                    }
                    //判定画哪种砖块,相对应的tiles图片中的座标。
                    if (2 == u) {
						SpriteRenderer.queueImageRegion(imgName,xd,ys,tileX[idx], tileY[idx], tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, 0, canvasHeight);

                    } else {
                        // Clipping to one cell and offsetting the whole tileset image by the
                        // tile's source position leaves only that tile visible.
                        g.setClip(xd, ys, tileWidth, tileHeight);
                        g.drawImage(images[layerIdx], xd - tileX[idx], ys - tileY[idx], 0);
                    }
                    xd += tileWidth;
                }
                ys += tileHeight;
            }
        }
        // Resets the clip to a 240×320 rectangle so drawing after this call is not confined to the
        // last tile.
        g.setClip(0, 0, 240, 320);
    }

    public Vector loadCombineList(String combineList) {
        // Returns null when the name is absent, the record type is not 10, or decoding throws.
        Integer offset = (Integer)map_object_hash.get(combineList);
        if (offset == null) {
            return null;
        }

        this.map_object_offset = offset.intValue();

        try {
            int obj_type = readByte();
            int obj_id = readByte();
            switch(obj_type) {
            case 10: /* Combine List */
                // The record's second byte divided by 3 gives the entry count, so 9 gives 3. Each
                // entry is an int combine id and two comma-separated lists: the part ids and how
                // many of each part.
                int itemCount = obj_id/3;
                System.out.println("num: " + itemCount);
                Vector item = new Vector();
                for(int i=0; i<itemCount; i++) {
                    int itemId = readInt();
                    String partNeed = readString();
                    String countNeed = readString();
                    int [] parts = TextUtil.splitToInts(partNeed, ",");
                    int [] counts = TextUtil.splitToInts(countNeed, ",");
                    Item itemDef = new Item();
                    itemDef.combineId = itemId;
                    itemDef.partIDs = parts;
                    itemDef.partNums = counts;
                    item.addElement(itemDef);
                }

                return item;

             default :
                 return null;
            }


        } catch (Exception e) {
            System.out.println("combineList load error:");
            e.printStackTrace();
        }

        return null;
    }


    public Vector[] loadTradeList(int shopId) {
        String tradeListString = "tradeList" + shopId;
        Integer offset = (Integer)map_object_hash.get(tradeListString);

        if (offset == null) {
            return null;
        }

        this.map_object_offset = offset.intValue();

        try {
            int obj_type = readByte();
            readByte();
            switch(obj_type) {
            case 9: /* Trade List */
                Vector []tradeLists = new Vector[2];
                tradeLists[0] = new Vector();
                tradeLists[1] = new Vector();
                // Both lists are read before the loop because loadItem moves the shared cursor to
                // each item's own record.
                String itemNeed = readString();
                String countNeed = readString();
                int [] items = TextUtil.splitToInts(itemNeed, ",");
                int [] counts = TextUtil.splitToInts(countNeed, ",");

                // Element 0 gets Item objects (null for ids missing from the index) and element 1
                // the matching counts as Integer, paired by position, so counts must be at least
                // as long as items.
                for(int i=0; i<items.length; i++) {
                    tradeLists[0].addElement(loadItem(items[i]));
                    tradeLists[1].addElement(new Integer(counts[i]) );
                }

                return tradeLists;

            default :
                return null;
            }


        } catch (Exception e) {
            System.out.println("tradeList load error:");
            e.printStackTrace();
        }

        return null;
    }

    public Item loadItem(int itemId) {
        String itemString = "item" + itemId;
        Integer offset = (Integer)map_object_hash.get(itemString);
        if (offset == null) {
            return null;
        }

        this.map_object_offset = offset.intValue();
        Item item = new Item();
        try {
            // Type 4 is equipment with a level and stat bonuses, 5 goods with HP, MP and extra
            // values, 6 material with an image name. For any other type the Item is still
            // returned, holding only default values.
            int obj_type = readByte();
            int obj_id = readByte();

            switch(obj_type) {
            case 4: /* equipment */
                item.ID = itemId;
                item.type = obj_type;
                item.name = readString();
                item.level = readInt();
                item.des = readString();
                item.imageName = readString();
                item.value = readInt();
                item.addDef = readInt();
                item.addAtk = readInt();
                item.addAtkSpd = readInt();
                item.addMaxHP = readInt();
                item.addMaxMP = readInt();
                item.addCri = readInt();
                item.addHpRecover = readInt();
                item.addMpRecover = readInt();
                break;

             case 5: /* Goods */

                item.ID = itemId;
                item.type = obj_type;
                item.name = readString();
                item.des = readString();
                item.value = readInt();
                item.addHP = readInt();
                item.addMP = readInt();
                item.addExtra = readInt();
                break;

            case 6: /* Material */
                item.ID = itemId;
                item.type = obj_type;
                item.name = readString();
                item.des = readString();
                item.imageName = readString();
                item.value = readInt();
                // For materials the second header byte decides whether a part-id list follows; a
                // value above 4 means one is read.
                if (obj_id > 4) {
                   System.out.println("read part id");
                   item.partIDs = TextUtil.splitToInts(readString(), ",");
                }
                break;

            default :
                break;
            }

            return item;
        } catch(Exception e) {
            System.out.println("obj load error:"+ itemId);
            e.printStackTrace();
            return null;
        }
    }



    public boolean GameObjectCreate(String objName,int touchBlock,int playerID,int station,int playerX, int playerY,int dirType) {
        Integer offset = (Integer)map_object_hash.get(objName);
        if (offset == null) {
            return false;
        }

        this.map_object_offset = offset.intValue();

        try {
            // A record starts with a type byte and a second byte that is skipped; the type picks
            // both the field layout that follows and the actor set-up. Unlisted types create
            // nothing but still return true.
            int obj_type = readByte();
		System.out.println("map game_obj_create type: " + obj_type);
            readByte();
            String name1 = null;
            String name2 = null;
            int stationID = -1;
            int hp = -1;
            int speed = -1;

            switch(obj_type) {
		case 1: {
                    //游戏角色
                    name1 = readString();
                    hp = readInt();
                    int atkValue = readInt();
                    int defValue = readInt();
                    int armorValue = readInt();
                    int speedValue = readInt();
                    int widthValue = readInt();
                    int heightValue = readInt();
                    game.addPlayer(playerID, obj_type, station, null, name1);
                    // addPlayer registers the actor under playerID, and getPlayer then fetches it
                    // for set-up, so the two calls must stay in this order.
                    Actor actor = game.getPlayer(playerID);
					actor.setPos(playerX, playerY);
					actor.updateCamera();
					actor.maxHp = hp;
					actor.hp = hp;
					actor.baseHp = hp;
					actor.baseAttack = atkValue;
					actor.baseDefense = defValue;
					actor.hitLimit = armorValue;
					actor.speed = speedValue;
					actor.hitWidth = widthValue;
					// The hit box is centred on the position by an offset of half its width, so
					// width 30 gives 15; body size comes from partRects[0], taking [2]−[0] as
					// width and [3]−[1] as height.
					actor.hitOffsetX = actor.hitWidth/2;
					actor.hitHeight = heightValue;
					actor.bodyWidth = actor.partRects[0][2] - actor.partRects[0][0];
					actor.drawOffsetX = actor.bodyWidth/2;
					actor.bodyHeight = actor.partRects[0][3] - actor.partRects[0][1];
					actor.state = 0;
                break;
                }

                case 2: /* NPC */
                    //游戏NPC
                    name1 = readString();
                    int speed1 = readInt();
                    int width1 = readInt();
                    int height1 = readInt();

                    game.addPlayer(playerID, obj_type, station, null, name1);
                    Actor actor1 = game.getPlayer(playerID);
					actor1.setPos(playerX, playerY);
					// For NPCs and merchants the touchBlock value from the map record is stored as
					// the patrol route.
					actor1.patrolRoute = touchBlock;
					actor1.speed = speed1;
					actor1.hitWidth = width1;
					actor1.hitOffsetX = actor1.hitWidth/2;
					actor1.hitHeight = height1;
					actor1.hp = 100;
					actor1.baseHp = 100;
					// An NPC with zero width and height gets extraY 10000. A name ending in
					// "u48" overrides this with 0.
					if (0 == actor1.hitWidth && 0 == actor1.hitHeight) {
						actor1.extraY = 10000;
					}
					if (name1.endsWith("u48")) {
					    actor1.extraY = 0;
					}
                break;

		case 3: {
                //游戏敌人
                name1 = readString();
                int maxHp1 = readInt();
                int Atk1 = readInt();
                int Def1 = readInt();
                int armor1 = readInt();
                int speed4 = readInt();
                // Enemy records also carry wander type, range and step, three item slots and hit
                // size; the spawn point becomes the home position.
                stationID = readInt();
                int steps = readInt();
                int jitter = readInt();
                int weapon1 = readInt();
                int weapon2 = readInt();
                int weapon3 = readInt();
                int actWidth1 = readInt();
                int actHeight1 = readInt();

                game.addPlayer(playerID, obj_type, station, null, name1);
                Actor actor2 = game.getPlayer(playerID);
				actor2.setPos(playerX, playerY);
                actor2.homeX = playerX;
				actor2.homeY = playerY;
				actor2.maxHp = maxHp1;
				actor2.hp =  maxHp1;
				actor2.baseHp = maxHp1;
				actor2.baseAttack = Atk1;
				actor2.baseDefense = Def1;
				actor2.hitLimit = armor1;
				actor2.speed = speed4;

				actor2.wanderType = stationID;
				actor2.wanderRange = steps;
				actor2.patrolStep = jitter;
				actor2.itemSlot1 = weapon1;		// Weapon
				actor2.itemSlot2 = weapon2;		// Weapon
				actor2.itemSlot3 = weapon3;		// Weapon
				actor2.hitWidth = actWidth1;
				actor2.hitOffsetX = actor2.hitWidth/2;
				actor2.hitHeight = actHeight1;
				actor2.bodyWidth = actor2.partRects[0][2] - actor2.partRects[0][0];
				actor2.drawOffsetX = actor2.bodyWidth/2;
				actor2.bodyHeight = actor2.partRects[0][3] - actor2.partRects[0][1];
				// Direction 0 keeps the default facing; values from 1 upward are passed to
				// changeDir shifted down by one.
				if (0 != dirType) {
				    actor2.changeDir(dirType -1, 0);
				}
				break;
				}
		    case 8: {
				name1 = readString();
				int width2 = readInt();
				int height2 = readInt();

				// Unlike the other types, this passes the name as the fourth argument to addPlayer
				// and name2, still null, as the fifth.
				game.addPlayer(playerID, obj_type, station, name1, name2);
				Actor actor3 = game.getPlayer(playerID);
				actor3.setPos(playerX, playerY);
				actor3.hitWidth = width2;
				actor3.hitOffsetX = actor3.hitWidth/2;
				actor3.hitHeight = height2;
				actor3.hp = 100;
				actor3.baseHp = 100;
				break;
			}
		    case 7: {
				//商人
				name1 = readString(); 				//playerImageName
				 name2 = readString(); 				// shopName
				int shopId = readInt();
				int width2 = readInt();
				int height2 = readInt();
				game.addPlayer(playerID, obj_type, station, null, name1);
				Actor actor4 = game.getPlayer(playerID);
				actor4.setPos(playerX, playerY);
				actor4.patrolRoute = touchBlock;
				actor4.speed = speed;
				actor4.hitWidth = width2;
				actor4.hitOffsetX = actor4.hitWidth/2;
				actor4.hitHeight = height2;
				actor4.hp = 100;
				actor4.baseHp = 100;
				// shopId indexes game.tradeLists directly, so that array must already hold an
				// entry for it when the map loads.
				actor4.shopItems = game.tradeLists[shopId];
				actor4.shopId = shopId;
				actor4.shopName = name2;
                break;
		    }
        }
        }catch(Exception e) {
            // Any exception, including one thrown during actor set-up, prints the object name and
            // returns false.
            System.out.println("obj load error:"+ objName);
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public boolean loadObjectIndex(String objIndexFile) throws IOException {
        // The table is static and built once; later calls return true without reading the file.
        if (null != map_object_hash) {
            return true;
        }

        DataInputStream dis = new DataInputStream(openResource(objIndexFile));
        int bytesLength = 0;
        // The count is stored as one byte and widened to 0..255, so a byte of −1 becomes 255.
        int objNums = dis.readByte();
        System.out.println("objNums: " + objNums);
        if (objNums<0) {
            objNums = 256 + objNums;
        }
        System.out.println("objNums: " + objNums);
        map_object_hash = new Hashtable();
        // Each entry is a name, its offset into the blob and its length. The lengths are summed to
        // size the blob, which follows the whole table in the file.
        for(int i=0; i<objNums; i++) {
            String objName = dis.readUTF();
            int offset = dis.readInt();
            bytesLength += dis.readInt();
            map_object_hash.put(objName, new Integer(offset));
        }

        this.map_object_bytes = new byte[bytesLength];
        dis.readFully(this.map_object_bytes);
        dis.close();

        // Decoding the combine list needs map_object_bytes, so it can only run after the blob has
        // been read.
        GameScreen.itemDefs = loadCombineList("combine");
        return true;

    }

    /**
     * Returns the signed byte at the cursor and advances it by one; an offset past the blob throws
     * ArrayIndexOutOfBoundsException.
     */
    private final byte readByte(){
        return map_object_bytes[this.map_object_offset++];
    }

    /**
     * Big-endian: the high byte keeps its sign and the low byte is masked. Bytes 0x01, 0x2C give
     * 300, and 0xFF, 0xFE give −2.
     */
    private final short readShort(){
        short s1 = map_object_bytes[this.map_object_offset++];
        short s2 = map_object_bytes[this.map_object_offset++];
        return (short)((s1 << 8) | (s2 & 0xff));
    }

    /**
     * Big-endian, with each byte masked before shifting so sign bits do not spread; 0x00 0x00 0x01
     * 0x00 gives 256.
     */
    private final int readInt(){
        int i1 = map_object_bytes[this.map_object_offset++] & 0xff;
        int i2 = map_object_bytes[this.map_object_offset++] & 0xff;
        int i3 = map_object_bytes[this.map_object_offset++] & 0xff;
        int i4 = map_object_bytes[this.map_object_offset++] & 0xff;
        return i1 << 24 | i2 << 16 | i3 << 8 | i4;
    }

    /**
     * Length-prefixed string: a short length, then that many bytes decoded by GScript.readUtf from
     * just after the length. The cursor ends past the text.
     */
    private final String readString(){
        int len = readShort();
        this.map_object_offset += len;
        return GScript.readUtf(map_object_bytes, this.map_object_offset - len, len);
    }

    //打开某个地图文件
    private static final InputStream openResource(String path) {
        // Resolves the path through the class loader of String; loadMap supplies the leading
        // slash.
        return "".getClass().getResourceAsStream(path);
    }
    //摄像机平滑移向目标点，先X轴后Y轴，到位时返回true
    public boolean scrollToward(int wantToX, int wantToY, int spdrate) {
		// Moves at most spdrate pixels per call on one axis, and moves Y only once X has settled.
		// The target sits 120 pixels right of and 160 below the view's top-left corner, within
		// coordError either side.
		int coordError = 10;

        // This method never clears isXInPos, so after X settles every later call moves only Y.
        if (!isXInPos) {
		    // Example: wantToX 500 and spdrate 5 aim at camX 380. From camX 300 it steps up by 5
		    // while below 370 and settles once within 370 to 390. Reaching the map's right edge
		    // also counts as settled.
		    if (camX < wantToX - 120 - coordError) {
                camX += spdrate;
                if (camX > mapWidth - mapViewWidth) {
                    camX = mapWidth - mapViewWidth;
			        isXInPos = true;
                }
			} else if (camX > wantToX - 120 + coordError) {
				camX -= spdrate;
				if (camX < 0) {
					camX = 0;
			        isXInPos = true;
				}
			} else {
			    isXInPos = true;
			}
	    }

		if (isXInPos) {
			// Returns true only when Y settles, either inside the tolerance or clamped at the top
			// or bottom edge, and clears isYInRoll at that point.
			if (camY < wantToY - 160 - coordError) {
                camY += spdrate;
                if (camY > mapHeight - mapViewHeight) {
                    camY = mapHeight - mapViewHeight;
			        isYInRoll = false;
                    return true;
                }
			} else if (camY > wantToY - 160 + coordError) {
				camY -= spdrate;
				if (camY < 0) {
					camY = 0;
			        isYInRoll = false;
					return true;
						}
				} else {
				isYInRoll = false;
				return true;
			}
		}
        return false;
	}

	public void centerCamera(int wantToX,int wantToY) {
		// Puts the target 120 pixels from the left and 160 from the top of the view, then clamps
		// into the map; wantToX 100 gives −20, which is clamped to 0.
		camX = wantToX - 120;
		camY = wantToY - 160;
		camX = camX < 0 ? 0 : camX;
		camX = camX > mapWidth - mapViewWidth ? mapWidth - mapViewWidth : camX;
		camY = camY < 0 ? 0 : camY;
		camY = camY > mapHeight - mapViewHeight ? mapHeight - mapViewHeight : camY;
	}

    /**
     * The generic cast lets a checked throwable leave without being declared. The method never
     * returns; its RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
