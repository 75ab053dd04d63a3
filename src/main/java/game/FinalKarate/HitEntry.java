package game.FinalKarate;

/**
 * curFrame starts at 0; px and py start at 0 too.
 */
public class HitEntry
{
	public int px, py;
	public int curFrame = 0;
}
