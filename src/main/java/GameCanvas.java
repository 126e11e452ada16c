import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏画布
public class GameCanvas extends Canvas implements Runnable
{

	private TNTJlet 		midlet;	//主程序
	private GameScreen game;	//游戏界面
	
	private volatile boolean	paused;	//游戏是否已经被暂停   
	private Image				buffer;	//the frame the loop thread draws
	
	public static GameCanvas instance = null;
	
	public GameCanvas(TNTJlet m)
	{
		midlet = m;
		setFullScreenMode(true);
	    // The height is fixed at 320 whatever the real screen height is.
	    ScreenUtils.init(getWidth(), 320);
	    instance = this;
	  //创建引擎
		game = new GameScreen( );
 		new Thread(this).start();
	}
	
	//绘制游戏界面
	public void paint(Graphics g)
	{
		g.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// A paint call's Graphics is valid only during the call, so the loop thread draws each
		// frame from game.paint into an off-screen image, made at the first paint and copied here.
		if ( game.graphics==null)
		{
			buffer = Image.createImage( getWidth(), getHeight() );
			game.graphics = buffer.getGraphics();
		}
		game.graphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
		g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
		
		if ( paused )	//游戏暂停界面
		{
			// 黑屏的遮罩
			g.setColor( 0x000000 );
			g.fillRect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);

			// "按确认键继续"
			g.setColor( 0xffffff );
			g.drawString("按确认键继续", ScreenUtils.screenWidth/2,
					ScreenUtils.screenHeight/2 - g.getFont().getHeight(),
					Graphics.TOP | Graphics.HCENTER );
		}
	}

	//当按键按下时，调用此函数	
	public void keyPressed(int keyCode)
	{
		// While paused, only key -5 resumes the game; every other key is ignored.
		if ( paused )
		{
			if ( keyCode == -5 )
			{
				//游戏继续
				game.resumeGame();
				paused = false;
			}
		}
		else
		{
			game.dispatchKey( -1000, keyCode );
		}
	}
	
	//当按键松开时，调用此函数
	public void keyReleased(int keyCode)
	{
			game.dispatchKey(-2000, keyCode);
	}
	
	//当切换到该画布时，调用此函数
	public void showNotify()
	{
	}
	
	//转移到其他画布时
	public void hideNotify()
	{
		paused = true;
		game.pauseGame();
	}
	
	public void exitGame()
	{
		midlet.quit();
	}
	
	//主游戏循环
	public void run() 
	{
		try
		{
	    	// While paused, it only repaints the pause screen every 100 ms. Otherwise it sleeps
	    	// for ScreenUtils.frameDelay milliseconds per frame. Any exception ends the loop for good.
	    	while (true) 
			{
				if ( !paused )
				{
	    			Thread.sleep( ScreenUtils.frameDelay );
		    		
		    		//游戏画面的绘制
		    		if ( game.graphics!=null )
		    		{
		    			game.paint();
		    		}
	        		repaint( 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight );
	        		serviceRepaints();	        			
				}
				else
				{
					repaint( 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight );
	        		serviceRepaints();
					Thread.sleep( 100 );	
				}
			}
	    }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
