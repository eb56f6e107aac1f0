/*
 * Entry point of the application. It builds the one game canvas, shows it, and forwards the
 * platform's pause and start events to that canvas. The static instance and canvas fields let
 * other classes reach them, and quit shuts down TextUtil before it reports the application as
 * destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GMidlet extends MIDlet
{
	/**
	 * MIDlet 实例
	 */
	static GMidlet instance = null;
	
	static GameScreen gameCanvas = null;
	
	/**
	 * MIDlet 构造函数
	 */
	public GMidlet()
	{
		instance = this;
		// The constructor runs before the platform calls startApp, so the resumeGame call in
		// startApp always finds a canvas.
		gameCanvas = new GameScreen();
		if (gameCanvas != null) 
			Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/**----------------------------------------------------------
	 * 应用程序被销毁时调用
	 * @param unconditional - 不为假时程序最终被销毁，否则程序不一定被销毁
	 *----------------------------------------------------------*/
	protected void destroyApp(boolean unconditional) {}
	
	/**----------------------------------------------------------
	 * 应用程序被暂停时调用
	 *----------------------------------------------------------*/
	protected void pauseApp()
	{
		if (TextUtil.debugFlag)
		{
			System.out.println("pauseApp...");
		}
		// The game pauses first, and only then does notifyPaused report the paused state to the
		// platform.
		gameCanvas.pauseGame();
		notifyPaused();
	}

	/**----------------------------------------------------------
	 * 应用程序开始时调用
	 *----------------------------------------------------------*/
	protected void startApp() 
	{
		if (TextUtil.debugFlag)
		{
			System.out.println("startApp...");
		}
		if (gameCanvas != null) 
		{
			gameCanvas.resumeGame();
		}
	}
	
	/**----------------------------------------------------------
	 * 退出游戏
	 *----------------------------------------------------------*/
	public static void quit()
	{
		TextUtil.requestStop();
		
		// quit must be called only while instance is set, because it clears instance after use.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
