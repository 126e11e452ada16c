import javax.microedition.lcdui.Graphics;

public class AreaHint 
{
	/* 外部变量 */
	private GameScreen	engine;		/**< 引擎 */

	/* 名字和位置信息 */
	protected int		centerX;		/**< icon显示中点 */
	protected int		baseY;			/**< icon显示底 */
	private int			effectId;		/**< 提示图标的SID */
	private int			animTick;
	protected int		areaIndex;		/**< 区域名的SID */
	protected String	areaName;
	protected int		leftX;			/**< 感应域左坐标 */
	protected int		rightX;			/**< 感应域右坐标 */
	protected int		topY;			/**< 感应域上坐标 */
	protected int		anchorY;		/**< 感应域下坐标 */
	protected boolean	active;			/**< 可用 */
	protected boolean	isLast;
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
			if(active == true)
			{
				engine.drawSprite(g, "npc", effectId, x, y,  Graphics.BOTTOM|Graphics.HCENTER);
				
				//根据提示类型绘制提示图标
				if(hintType == 1)
				{
					if((effectId == 562) && (ScreenUtils.frame == 0))
						ScreenUtils.lastKey = 0;
					else
						ScreenUtils.lastKey = 1;
					
					// areaIndex counts from 1, so the bounds row is areaIndex-1. The icon is
					// raised 10 pixels above the top of the area.
					engine.drawSprite(g, "effect", 1101, x, y - areaBounds[areaIndex - 1][1] - 10, Graphics.BOTTOM|Graphics.HCENTER);
					
					//切换
					if(ScreenUtils.lastKey == 0)
					{
						if(ScreenUtils.frame == 0)
							ScreenUtils.frame = 0;
					}
					else if(ScreenUtils.lastKey == 1)
					{
						if(ScreenUtils.frame == 0)
						{
							ScreenUtils.frame = 1;
							ScreenUtils.lastKey = -1;
						}
					}
				}
				else if(hintType == 2)
				{
					if((effectId == 596) && (ScreenUtils.tick == 0))
						ScreenUtils.lastAction = 0;
					else
						ScreenUtils.lastAction = 1;
					
					engine.drawSprite(g, "effect", 1102, x, y - areaBounds[areaIndex - 1][1] - 10, Graphics.BOTTOM|Graphics.HCENTER);
					
					//切换
					if(ScreenUtils.lastAction == 0)
					{
						if(ScreenUtils.tick == 0)
							ScreenUtils.tick = 0;
					}
					else if(ScreenUtils.lastAction == 1)
					{
						if(ScreenUtils.tick == 0)
						{
							ScreenUtils.tick = 1;
							ScreenUtils.lastAction = -1;
						}
					}
				}
			}
		}
	}
	
	/* 判断当前区域是否与给定的类型和难度匹配 */
	private boolean matchesHint(int progress, int difficulty,byte type)
	{
		// Only area 18 at difficulty 2 and area 16 at difficulty 4 match, each limited by the
		// type.
		switch ( type )
		{
			case 0:
				if (difficulty == 2)
				{
					if(areaIndex==18)
						return true;
				}
				else if (difficulty == 4 )
				{
					if ( areaIndex == 16 )
						return true;
				}
				break;
				
			case 1:
				if (difficulty == 4 )
					if ( areaIndex == 16 )
						return true;
				break;
			case 2:
				if (difficulty == 2 )
					if(areaIndex==18)
						return true;
				break;
		}
		return false;
	}

	private boolean isCurrentArea(int currentAreaIndex)
	{
		if ( ( areaIndex == currentAreaIndex )&&(active) )
			return true;
		return false;
	}

	protected void setArea( String name, int x, int y, int index, boolean enable )
	{
		areaIndex = index;  /**< 区域名的SID */
		areaName = name;

		centerX = x;		/**< 显示中点 */
		baseY = y;			/**< 显示底部 */
		
		// Icon ids go up in steps of 2 from 560; area 1 gives 562.
		effectId = 560 + 2 * areaIndex;	/**< 提示图标的SID */
		if ( areaIndex%2 == 0 )
			animTick = 0;
		else
			animTick =1;

		/* 设置状态 */
		active = enable;

		/* 设置感应域*/
		leftX = x - areaBounds[areaIndex-1][0]/2;
		rightX = x + areaBounds[areaIndex-1][0]/2;
		topY = y - areaBounds[areaIndex-1][1];
		anchorY = y;			/**< 底 */

		if ( leftX < 0 ) leftX = 0;
		if ( topY < 0 ) topY = 0;
		
		// Area 23 is the last one.
		if(areaIndex == 23)
			isLast = true;
		else
			isLast = false;
	}

	/**
	 * Hint type 2 wins when matchesHint is true. Otherwise, early on (progress below 2), the
	 * current area shows hint 1 except for areas 13 and 14. Later, only the area given by
	 * hintProgress shows it, and only when hintIndex is 1.
	 */
	protected void updateHint(int maxRole, int difficulty, int progress,int currentAreaIndex, int hintIndex, int hintProgress, byte type)
	{
		/* 更新提示的数据 */
		if ( active )
		{
			if ( matchesHint(maxRole, difficulty,type) )
			{
				hintType = 2;
			}
			else if ( progress < 2 )
			{
				if(currentAreaIndex > 12 && currentAreaIndex < 15)
					hintType = 0;
				else if ( isCurrentArea(currentAreaIndex) )	//当前地区
					hintType = 1;
				else
					hintType = 0;
			}
			else
			{
				if ( hintIndex ==1 )
				{
					if ( isCurrentArea(hintProgress) )	//如果是在该地区则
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
