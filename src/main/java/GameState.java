import java.util.Vector;

/**
 * 排行榜与联网状态
 */
public final class GameState
{
	/**玩家姓名和手机号（InputScreen 填写，上传排行时发送）*/
	public static String playerName = "";
	public static String phoneNumber = "";
	
	public static int gameId = 1;
	public static int proId = 1;
	public static int cMode = 0;
	/**上传的积分*/
	public static int integral = 0;
	public static int pageSize = 10;
	public static int page = 1;
	public static int pageCount = 1;
	
	/**排行榜各行：String[]{姓名, 积分}*/
	public static Vector highScores = new Vector();
	public static String rankText = "";
	/**
	 * 0 ok, 1 no connection or no OK answer, 2 a failed answer, 3 bad encoding.
	 */
	public static int netStatus = 0;
}
