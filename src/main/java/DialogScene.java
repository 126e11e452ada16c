/*
 * Runs a full-screen scripted conversation. After a short black pause it loads lines from a
 * resource, reveals them one character per frame in two rows of ten, and then hands control back
 * to the engine's play state. Each frame, drawScene advances the state machine with the key set
 * since the last frame and clears that key so it acts only once, then draws. Keys -5, '5' and -6
 * advance the text and -7 skips to the exit. Two timed exit phases end by stopping sound and
 * switching engine.screenState.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScene 
{
	/* 公共成员变量 */
	private GameScreen engine;			//引擎

	/* 内部变量 */
	private int	state;		//对话的状态
	private int	keyCode;	//用户按键
	private int	frameTimer;	//时间记录
	private int lineCount;
	private int lineIndex;
	private int charCount;
	private int	charOffset;
	private int	charsPerStep;
	/**
	 * Parallel to lines: 0 picks a portrait from engine.selectedHero, 1 to 15 pick another
	 * speaker's portrait, and any other value shows none.
	 */
	private int[] iconTypes;		//说话人物的类型数组
	private String[] lines;		//对话内容数组
	
	Image skipImage = null;

	/* 对话的状态 */
	final static private int SCREEN_INIT	= 0;
	final static private int SCREEN_TALK	= 100;
	final static private int SCREEN_EXIT1	= 200;	//退出，前半段
	final static private int SCREEN_EXIT2	= 300;	//退出，后半段
	
	public DialogScene( GameScreen engine )
	{
		this.engine = engine;
		state = SCREEN_INIT;
		frameTimer = 0;
		
		engine.playSound(true, 0);
		try {
			skipImage = Image.createImage("/tiaoguo.png");
		} catch (IOException e) {
		}
	}
	
	//绘制对话
	public void drawScene( Graphics g )
	{
		advanceState();
		keyCode = 0;	//按键消失
		drawState( g );
    }
    
    //接收用户的按键
    public void setKeyCode(int keyCode)
    {
    	this.keyCode = keyCode;
    }
    
    private void advanceState()
    {
		/* 状态的转移
		 */
		switch ( state )
		{
			case SCREEN_INIT:	//初始化
			{
				// frameTimer counts calls from 0, so the script loads on the ninth frame.
				if ( frameTimer > 7 )
				{
					//读取对话
					loadScript( engine.readResource("/Quest/movie.txt") );
					
					//切换状态
					state = SCREEN_TALK;
				}
			}
			break;
			
			case SCREEN_TALK:	//播放对话
			{
				if ( keyCode == -5 || keyCode == '5' || keyCode == -6 )
				{
					// Each press does one step: finish the line and move on, turn to the next
					// 20-character page, or fill the page being typed at once, which drawDialog
					// then trims to what remains. For example, a 25-character line shows 20
					// characters, then 5 from offset 20, then advances.
					if ( charCount >= lines[lineIndex].length() - charOffset )	//已全部显示
					{
						lineIndex++;
						
						if ( lineIndex < lineCount )	//下一行
						{
							charCount = 0;
							charOffset = 0;
						}
						else	//退出
						{
							// Set to -1 because frameTimer is incremented at the end of this call,
							// so the exit phase counts from 0.
							frameTimer = -1;
							state = SCREEN_EXIT1;
							skipImage = null;
						}
					}
					else if ( charCount >= charsPerStep*2 )	//本段显示完毕
					{
						charOffset += (charsPerStep*2);
						charCount = 0;
					}
					else
					{
						charCount = charsPerStep*2;
					}
				}
				else if(keyCode == -7)	//跳过对话
				{
					frameTimer = -1;
					state = SCREEN_EXIT1;
					skipImage = null;
				}
			}
			break;
			
			case SCREEN_EXIT1:	//退出
			{
				// Passes on the ninth call after entry.
				if ( frameTimer > 7 )
				{
					state = SCREEN_EXIT2;
					frameTimer = -1;
				}
			}
			break;
			
			case SCREEN_EXIT2:	//退出
			{
				// Passes on the third call after entry, then returns control to the engine.
				if ( frameTimer > 1 )
				{
					//对话结束
					engine.stopSound();
					
					//切换状态
					engine.screenState = engine.statePlay;
				}
			}
			break;
		}
		
		++frameTimer;
		// Wraps the counter so it never overflows.
		if ( frameTimer > 99999 ) frameTimer = 0;
	}
	
	//绘制对话场景
	private void drawState( Graphics g )
	{
		//设置系统默认的字型
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ));
		
		//黑屏的遮罩
		engine.fillRect( g, 0x000000, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
		
		// The backdrop strips are placed 74 pixels apart from centerX-148. In every state except
		// SCREEN_TALK, the black fill below covers them.
		for(int i = 0; i < 4; i++)
		{
			engine.drawSprite( g, "ui", 964 + i,
					ScreenUtils.centerX - 148 + i*74, ScreenUtils.centerY - 46, Graphics.TOP|Graphics.LEFT );
		}
		engine.drawSprite( g, "npc", 562,
				ScreenUtils.centerX - 42, ScreenUtils.centerY + 10, Graphics.BOTTOM|Graphics.HCENTER);
		engine.drawSprite( g, "npc", 590,
				ScreenUtils.centerX - 2, ScreenUtils.centerY + 27, Graphics.BOTTOM|Graphics.HCENTER);
		
		//根据状态，进行不同的绘制
		switch ( state )
		{
			case SCREEN_INIT:		//初始化
			{
				engine.fillRect( g, 0x000000, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
			}
			break;
			
			case SCREEN_TALK:		//对话
			{
				drawDialog( g );
			}
			break;
			
			case SCREEN_EXIT1:		//结束，执行前半效果
			{
				engine.fillRect( g, 0x000000, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
			}
			break;
			
			case SCREEN_EXIT2:		//结束，执行后半效果
			{
				engine.fillRect( g, 0x000000, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
			}
			break;
		}
    }
    
    /**
     * Expects ASCII digits: two for the line count, then from byte 4 each line as a two-digit icon
     * type, one separator byte, the text, and a CR followed by one more byte. For example, a count
     * of '0','3' gives 3 lines.
     */
    private void loadScript(byte[] script)
    {
    	try
    	{
			int i = 0;
			int pos = 4;	//读取位置
			
			lineCount = (script[i]-48)*10 + (script[i+1]-48);
			lineIndex = 0;
			charCount = 0;
			charOffset = 0;
			charsPerStep = 10;
			iconTypes = new int[lineCount];
			lines = new String[lineCount];
			
			for ( i = 0; i < lineCount; ++i )
			{
				iconTypes[i] = (script[pos]-48)*10 + (script[pos+1]-48);
				pos += 3;	//跳过人物类型的头
				
				int length = 0;	//文本的长度
				int j;			//循环变量
				
				// Searches at most 300 bytes for the CR; length then skips the text and the
				// two-byte line ending.
				for ( j = 0; j < 300; ++j )	//获取字符串的长度（注意安全）
				{
					if ( script[pos+j]==0x0D)
					{
						try {
							lines[i] = new String(script, pos, j, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						length += 2;
						break;
					}
					else
					{
						++length;
					}
				}
				
				pos +=length;
			}
    	}
    	catch (Exception e)
    	{
    		// Any exception is printed and loading stops; entries not yet read stay null.
    		e.printStackTrace();
    	}
    	
    }
	
	
    private void drawDialog(Graphics g)
    {
    	if (iconTypes[lineIndex] == 0)
    		engine.drawSprite( g, "npc", 270 + engine.selectedHero, 0, ScreenUtils.screenHeight - 57, Graphics.BOTTOM|Graphics.LEFT );
    	else if(iconTypes[lineIndex] < 16)
    		engine.drawSprite( g, "npc", 271 + iconTypes[lineIndex], ScreenUtils.screenWidth, ScreenUtils.screenHeight - 57, Graphics.BOTTOM|Graphics.RIGHT );
    	
    	// Middle tiles go every 4 pixels between the two end caps. For example, screenWidth 240
    	// gives (240-8)/4 = 58 tiles, placed from x 4 to 232.
    	int tileCount = (ScreenUtils.screenWidth - 4 * 2)/4;
    	engine.drawSprite( g, "ui", 902, 0, ScreenUtils.screenHeight, Graphics.BOTTOM|Graphics.LEFT );
    	for (int i = 0; i < tileCount; i++)
    		engine.drawSprite( g, "ui", 903, 4 + i*4, ScreenUtils.screenHeight, Graphics.BOTTOM|Graphics.LEFT );
    	engine.drawSprite( g, "ui", 904, ScreenUtils.screenWidth, ScreenUtils.screenHeight, Graphics.BOTTOM|Graphics.RIGHT );
    	
    	g.drawImage(skipImage, ScreenUtils.screenWidth - 4, ScreenUtils.screenHeight - 9 - 4, Graphics.TOP|Graphics.RIGHT);
    	// The clip shows only a 24 by 10 window of sprite 988, which is drawn 37 pixels further
    	// left. The clip is reset to the full screen right after, so later drawing is not cut.
    	g.setClip(4, ScreenUtils.screenHeight - 9 - 4, 24, 10);
    	engine.drawSprite( g, "ui", 988, 4 - 37, ScreenUtils.screenHeight - 9 - 4, Graphics.TOP|Graphics.LEFT );
    	g.setClip(0 , 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
    	
		String upperLine = "";	//上面一行字
		String lowerLine = "";	//下面一行字

		// Typing adds one character per frame until the page holds 20 characters or the line runs
		// out.
		if ( charCount >= lines[lineIndex].length() - charOffset )	//已全部显示
		{
			charCount = lines[lineIndex].length() - charOffset;
		}
		else if ( charCount < charsPerStep*2 )						//还未显示完
		{
			charCount++;
		}

		/* 获取对话框中 上下显示的字符串
		*/
		if ( charCount <= charsPerStep )
		{
			upperLine = lines[lineIndex].substring( charOffset, charOffset+charCount );
		}
		else
		{
			upperLine = lines[lineIndex].substring( charOffset, charOffset+charsPerStep );
			lowerLine = lines[lineIndex].substring( charOffset+charsPerStep, charOffset+charCount);
		}
		//绘制字符串
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ));	//设置字体
		g.setColor(0xFFFFFF);
		g.drawString( upperLine, 4 + 1, ScreenUtils.screenHeight - 39 - 18, Graphics.TOP|Graphics.LEFT );
		g.drawString( lowerLine, 4 + 1, ScreenUtils.screenHeight - 22 - 18, Graphics.TOP|Graphics.LEFT );
    }
}
