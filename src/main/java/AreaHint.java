import javax.microedition.lcdui.Graphics;

public class AreaHint 
{
	/* 外部变量 */
	private GameScreen	engine;		/**< 引擎 */

	/* 名字和位置信息 */
	protected int		centerX;		/**< icon显示中点 */
	protected int		baseY;			/**< icon显示底 */
	private int			spriteId;		/**< 提示图标的SID */
	private int			animTick;
	protected int		npcId;		/**< 区域名的SID */
	protected String	npcName;
	protected int		leftX;			/**< 感应域左坐标 */
	protected int		rightX;			/**< 感应域右坐标 */
	protected int		topY;			/**< 感应域上坐标 */
	protected int		bottomY;		/**< 感应域下坐标 */
	protected boolean	active;			/**< 可用 */
	protected boolean	blocksMovement;
	/* 提示类型 */
	public int hintType;
	
	/* 感应范围信息 */
	private byte[][]	areaBounds;		/**< 信息的宽高 */
	
	public AreaHint(GameScreen engine)
	{
		this.engine = engine;
		
		// The file must hold at least 46 bytes: a width and height byte for each of the 23 areas.
		byte[] areas = engine.readResource("/txt/bunitarea.dat");
		//感应范围
		areaBounds = new byte[23][2];
		//读取
		for(int i = 0; i < 23; i++)
		{
			areaBounds[i][0] = areas[2*i];
			areaBounds[i][1] = areas[2*i+1];
		}
	}
	
	//绘制区域图标与提示
	protected void drawHint(Graphics g, int deltaX, int deltaY, int clipLeft, int clipRight , int clipTop, int clipBottom)
	{		
		/* 绘制区域图标 */
		if(clipTop < baseY)
		if (clipBottom>= baseY)
		if (clipLeft < centerX)
		if (clipRight > centerX)
		{
			int x = centerX - deltaX;
			int y = baseY - deltaY;
			if(active)
			{
				engine.drawSprite(g, "npc", spriteId, x, y,  Graphics.BOTTOM|Graphics.HCENTER);
				
				//根据提示类型绘制提示图标
				if(hintType == 1)
				{
					if((spriteId == 562) && (ScreenUtils.questHintShown == 0))
						ScreenUtils.questHintState = 0;
					else
						ScreenUtils.questHintState = 1;
					
					// npcId counts from 1, so the bounds row is npcId-1. The icon is
					// raised 10 pixels above the top of the area.
					engine.drawSprite(g, "effect", 1101, x, y - areaBounds[npcId - 1][1] - 10, Graphics.BOTTOM|Graphics.HCENTER);
					
					//切换
					if(ScreenUtils.questHintState == 0)
					{
						if(ScreenUtils.questHintShown == 0)
							ScreenUtils.questHintShown = 0;
					}
					else if(ScreenUtils.questHintState == 1)
					{
						if(ScreenUtils.questHintShown == 0)
						{
							ScreenUtils.questHintShown = 1;
							ScreenUtils.questHintState = -1;
						}
					}
				}
				else if(hintType == 2)
				{
					if((spriteId == 596) && (ScreenUtils.tutorialHintShown == 0))
						ScreenUtils.tutorialHintState = 0;
					else
						ScreenUtils.tutorialHintState = 1;
					
					engine.drawSprite(g, "effect", 1102, x, y - areaBounds[npcId - 1][1] - 10, Graphics.BOTTOM|Graphics.HCENTER);
					
					//切换
					if(ScreenUtils.tutorialHintState == 0)
					{
						if(ScreenUtils.tutorialHintShown == 0)
							ScreenUtils.tutorialHintShown = 0;
					}
					else if(ScreenUtils.tutorialHintState == 1)
					{
						if(ScreenUtils.tutorialHintShown == 0)
						{
							ScreenUtils.tutorialHintShown = 1;
							ScreenUtils.tutorialHintState = -1;
						}
					}
				}
			}
		}
	}
	
	/* 判断当前区域是否与给定的任务序号和服务标志匹配 */
	private boolean matchesHint(int difficultyLevel, int questIndex,byte serviceUseFlags)
	{
		// Only area 18 at questIndex 2 and area 16 at questIndex 4 match, each limited by the
		// serviceUseFlags.
		switch ( serviceUseFlags )
		{
			case 0:
				if (questIndex == 2)
				{
					if(npcId==18)
						return true;
				}
				else if (questIndex == 4 )
				{
					if ( npcId == 16 )
						return true;
				}
				break;
				
			case 1:
				if (questIndex == 4 )
					if ( npcId == 16 )
						return true;
				break;
			case 2:
				if (questIndex == 2 )
					if(npcId==18)
						return true;
				break;
		}
		return false;
	}

	private boolean isActiveNpc(int wantedNpcId)
	{
		if ( ( npcId == wantedNpcId )&&(active) )
			return true;
		return false;
	}

	protected void setArea( String name, int x, int y, int index, boolean enable )
	{
		npcId = index;  /**< 区域名的SID */
		npcName = name;

		centerX = x;		/**< 显示中点 */
		baseY = y;			/**< 显示底部 */
		
		// Icon ids go up in steps of 2 from 560; area 1 gives 562.
		spriteId = 560 + 2 * npcId;	/**< 提示图标的SID */
		if ( npcId%2 == 0 )
			animTick = 0;
		else
			animTick =1;

		/* 设置状态 */
		active = enable;

		/* 设置感应域*/
		leftX = x - areaBounds[npcId-1][0]/2;
		rightX = x + areaBounds[npcId-1][0]/2;
		topY = y - areaBounds[npcId-1][1];
		bottomY = y;			/**< 底 */

		if ( leftX < 0 ) leftX = 0;
		if ( topY < 0 ) topY = 0;
		
		// Area 23 is the last one.
		if(npcId == 23)
			blocksMovement = true;
		else
			blocksMovement = false;
	}

	/**
	 * Hint type 2 wins when matchesHint is true. Otherwise, while questStatus is below 2, the
	 * area given by questLocation shows hint 1 unless it is 13 or 14. Later, only the area given
	 * by questReportNpc shows it, and only when questRewardMode is 1.
	 */
	protected void updateHint(int difficultyLevel, int questIndex, int questStatus,int questLocation, int questRewardMode, int questReportNpc, byte serviceUseFlags)
	{
		/* 更新提示的数据 */
		if ( active )
		{
			if ( matchesHint(difficultyLevel, questIndex,serviceUseFlags) )
			{
				hintType = 2;
			}
			else if ( questStatus < 2 )
			{
				if(questLocation > 12 && questLocation < 15)
					hintType = 0;
				else if ( isActiveNpc(questLocation) )	//任务地点
					hintType = 1;
				else
					hintType = 0;
			}
			else
			{
				if ( questRewardMode ==1 )
				{
					if ( isActiveNpc(questReportNpc) )	//如果是在该地区则
						hintType = 1;
					else
						hintType = 0;
				}
				else
					hintType = 0;
			}
			
			if(animTick > 999999)
				animTick = 0;
			else
				animTick++;
		}
	}
}
