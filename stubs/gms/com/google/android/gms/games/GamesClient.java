// Stand-in for the services library's GamesClient: achievements a test defined, changed by increments and
// unlocks; submitted scores kept per leaderboard; intents for the achievements and leaderboard screens;
// sign-out reported to its listener. Loads and sign-out answer on the main looper.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamesClient extends GooglePlayServicesClient
{
	public static final int STATUS_OK = 0;
	/** Answered to a load while the client is not connected. */
	static final int STATUS_NOT_CONNECTED = 1;

	/** The achievements by id, in the order a test defined them. */
	public static Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	/** The scores submitted to each leaderboard, oldest first. */
	public static Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

	/** Test setup: an achievement the player has, with its progress so far. */
	public static void defineAchievement(String id, int type, int totalSteps, int currentSteps)
	{
		achievements.put(id, new Achievement(id, type, totalSteps, currentSteps, false));
	}

	public static class Builder extends ClientBuilder<Builder, GamesClient>
	{
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			super(new GamesClient(context, callbacks, failedListener));
		}

		/** Where popups would show; this stand-in shows none. */
		public Builder setGravityForPopups(int gravity)
		{
			return this;
		}
	}

	private GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		super(context, callbacks, failedListener);
	}

	/**
	 * The intent holds only a bare action (plus the leaderboard id as an extra for a leaderboard),
	 * unlike the library's, which opens the game services' own achievements or leaderboard screen.
	 */
	public Intent getAchievementsIntent()
	{
		return new Intent("show.achievements");
	}

	public Intent getLeaderboardIntent(String leaderboardId)
	{
		return new Intent("show.leaderboard").putExtra("leaderboardId", leaderboardId);
	}

	public void submitScore(String leaderboardId, long score)
	{
		if (!scores.containsKey(leaderboardId))
		{
			scores.put(leaderboardId, new ArrayList<Long>());
		}
		scores.get(leaderboardId).add(score);
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				listener.onAchievementsLoaded(isConnected() ? STATUS_OK : STATUS_NOT_CONNECTED,
						new AchievementBuffer(achievements.values()));
			}
		});
	}

	/** Steps never go down; an incremental achievement unlocks when its steps reach the total. */
	public void incrementAchievement(String id, int numSteps)
	{
		Achievement a = achievements.get(id);
		if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL && numSteps > 0)
		{
			int steps = Math.min(a.getTotalSteps(), a.getCurrentSteps() + numSteps);
			achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), steps, steps == a.getTotalSteps()));
		}
	}

	public void unlockAchievement(String id)
	{
		Achievement a = achievements.get(id);
		if (a != null)
		{
			achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), a.getTotalSteps(), true));
		}
	}

	public void signOut(final OnSignOutCompleteListener listener)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				listener.onSignOutComplete();
			}
		});
	}
}
