/*
 * Serializable state of one fighter: animation index and frame, pixel position, timing values,
 * human flag, color, energy, name and the CPU personality probabilities. setSkillLevel derives the
 * three probabilities from the skill level, and the constructor calls it, so a new player ends up
 * with 1, 0 and 98 rather than the values assigned just before. copyFrom copies every field of
 * another player, sharing its name string.
 */
package game.FinalKarate;

import java.io.Serializable;

public class Player implements Serializable
{
	/**
	 * Serialization checks this ID against the stream when reading objects back.
	 */
	private static final long serialVersionUID = 397371220182356024L;

	public int animationIndex;
	public int frameNumber;
	public byte flipped;
	public int px, py;// pixel position
	public boolean stopped;
	public boolean reverseFrame;
	public int targetPlayer;
	public long startUpTime, wakeupTime;
	public boolean canHit;
	public boolean human;
	public int color;
	public int skillLevel;
    // CPU player parameters, define its personality
	public int defenceProb;        // defence probability
	public int attackAsDefenceProb;// attack as defence
	public int dontAttackProb;     // don't attack
	public int energy;
	public String name;

	public Player(final String _name)
	{
		// These three values are replaced by setSkillLevel(0) below, which yields 1, 0 and 98.
		defenceProb = 10;
		attackAsDefenceProb = 2;
		dontAttackProb = 90;
		targetPlayer = -1;
		canHit = true;
		setSkillLevel(0);
		energy = 100;
		name = _name;
	}

	public void copyFrom(final Player p)
	{
		this.animationIndex = p.animationIndex;
		this.frameNumber = p.frameNumber;
		this.px = p.px;
		this.py = p.py;
		this.stopped = p.stopped;
		this.reverseFrame = p.reverseFrame;
		this.flipped = p.flipped;
		this.targetPlayer = p.targetPlayer;
		this.startUpTime = p.startUpTime;
		this.wakeupTime = p.wakeupTime;
		this.canHit = p.canHit;
		this.human = p.human;
		this.color = p.color;
		this.skillLevel = p.skillLevel;
		this.defenceProb = p.defenceProb;
		this.attackAsDefenceProb = p.attackAsDefenceProb;
		this.dontAttackProb = p.dontAttackProb;
		this.energy = p.energy;
		this.name = p.name;
	}
	
	/**
	 * Below 99 the probabilities scale with level, e.g. level 30 gives defence 11,
	 * attack-as-defence 7, dont-attack 83; level 99 and above fixes them at 100, 100 and 0.
	 */
	public void setSkillLevel(final int level)
	{
		skillLevel = level;
		if (skillLevel < 99)
		{
			this.defenceProb = skillLevel / 3 + 1;
			this.attackAsDefenceProb = skillLevel / 4;
			this.dontAttackProb = 98 - skillLevel / 2;
		}
		else
		{
			this.defenceProb = 100;
			this.attackAsDefenceProb = 100;
			this.dontAttackProb = 0;
		}
	}
}
