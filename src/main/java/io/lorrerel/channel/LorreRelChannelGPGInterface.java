/*
 * Extends the base sign-in channel with Play Games achievements and leaderboards. Screens open
 * from the given activity, and doLoadAchievements answers through a channel listener.
 */
package io.lorrerel.channel;

import android.app.Activity;

/**
 * The Google Play Games channel: sign-in plus achievements and leaderboards.
 */
public interface LorreRelChannelGPGInterface extends LorreRelChannelInterface {
    void doLoadAchievements(Activity activity, LorreRelChannelListener listener);

    void doAchievement(Activity activity);

    void doAchievementUnlock(Activity activity, String id);

    void doAchievementIncrement(Activity activity, String id, int count);

    void doLeaderboard(Activity activity);

    void doLeaderboardSubmitScore(Activity activity, String id, int score);
}
