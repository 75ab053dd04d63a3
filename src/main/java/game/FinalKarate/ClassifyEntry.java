/*
 * Plain record of a long scores total, an integer level and a name string.
 */
package game.FinalKarate;

public class ClassifyEntry
{
	public long scores;
	public int level;
	public String name;
}
