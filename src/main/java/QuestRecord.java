/**
 * A plain data holder for one shop item or gift entry.
 */
class QuestRecord 
{
	public int index;
	public String title; 
	public String text;
	public String label;
	public String url;
	public int spaceCoinPrice;
	public int moneyPrice; 
	public String description;	/**<任务的描述*/
	public int rewardType;				/**<任务的奖励*/
}
