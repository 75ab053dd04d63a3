package game.FinalKarate;

public final class BuildConfig
{
	public final static boolean DEBUG = true;
}
