/*
 * The MIDlet entry point: it builds and shows the game canvas at construction. quit calls
 * destroyApp, which reports the application as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//游戏入口
public class TNTJlet extends MIDlet 
{
	
	Display	display;		//游戏的显示器
	GameCanvas	canvas;		//游戏的画布
	
	public TNTJlet()
	{
		super();
		
		//获取游戏的显示器
		display = Display.getDisplay( this );
		
		//创建游戏的画布
		canvas = new GameCanvas( this );
		
		//显示游戏的画布
		display.setCurrent( canvas );
	}
	
	protected void startApp()
	{
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) 
	{
		//销毁当前的TNTJlet
		notifyDestroyed();
	}
	
	public void quit()
	{
		destroyApp(true);
	}
}
