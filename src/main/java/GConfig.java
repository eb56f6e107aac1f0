/*
 * Shared game constants: the small plain system font, its line height and the width of one Chinese
 * character, plus the background-music resource paths.
 */
import javax.microedition.lcdui.Font;

/**
 * 游戏数据配置类
 */
public interface GConfig
{
    /**字体相关信息*/
    public final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static int chineseCharWidth = font.stringWidth("一");
    public final static int fontHeight = font.getHeight();
    
	/**游戏中用到的BGM*/
	public static final String[] bgmFiles = new String[]{"/back01.mid", "/back02.mid", "/back03.mid"};

}
