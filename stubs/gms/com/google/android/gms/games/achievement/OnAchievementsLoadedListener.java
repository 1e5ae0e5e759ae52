// Stand-in for the games client's listener for loaded achievements.
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener
{
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
