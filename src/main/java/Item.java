/**
 * 物品定义，由 TileMap 从对象索引读取
 */
public final class Item
{
	public int ID = -1;
	public int type = -1;
	public String name = null;
	public String des = null;
	public String imageName = null;
	public int level = 0;
	public int value = 0;
	
	// equipment
	public int addDef = 0;
	public int addAtk = 0;
	public int addAtkSpd = 0;
	public int addMaxHP = 0;
	public int addMaxMP = 0;
	public int addCri = 0;
	public int addHpRecover = 0;
	public int addMpRecover = 0;
	// goods
	public int addHP = 0;
	public int addMP = 0;
	public int addExtra = 0;
	
	// combine list and materials
	public int combineId = -1;
	public int[] partIDs = null;
	public int[] partNums = null;
	
	// read by Actor when the item is equipped
	public int minAttack = 0;
	public int maxAttack = 0;
	public int defense = 0;
	public int hpBonus = 0;
	public int luck = 0;
}
