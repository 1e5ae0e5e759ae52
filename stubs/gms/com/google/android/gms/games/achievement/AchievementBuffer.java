// Stand-in for the games client's AchievementBuffer: the achievements as they were when loaded, released
// by close().
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> achievements;

	public AchievementBuffer(Collection<Achievement> achievements)
	{
		this.achievements = new ArrayList<Achievement>(achievements);
	}

	public int getCount()
	{
		return achievements.size();
	}

	public Achievement get(int index)
	{
		return achievements.get(index);
	}

	public void close()
	{
		achievements.clear();
	}
}
