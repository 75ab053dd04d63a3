/*
 * Holds an Animation reference and a Frame reference side by side, with no behavior.
 */
package game.FinalKarate;

class AnimFrame
{
	public Animation anim;
	public Frame frame;
}
