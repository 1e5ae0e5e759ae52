// Stand-in for the games client's Achievement: one achievement's state at a moment (the client replaces it
// when it changes). A standard achievement is only unlocked; an incremental one counts steps up to its total.
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String id;
	private final int type;
	private final int totalSteps;
	private final int currentSteps;
	private final boolean unlocked;

	public Achievement(String id, int type, int totalSteps, int currentSteps, boolean unlocked)
	{
		this.id = id;
		this.type = type;
		this.totalSteps = totalSteps;
		this.currentSteps = currentSteps;
		this.unlocked = unlocked;
	}

	public String getAchievementId()
	{
		return id;
	}

	public int getType()
	{
		return type;
	}

	public int getTotalSteps()
	{
		return totalSteps;
	}

	public int getCurrentSteps()
	{
		return currentSteps;
	}

	public boolean isUnlocked()
	{
		return unlocked;
	}
}
