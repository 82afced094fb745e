// Stand-in for Google Play Games Services v1 (play-services-games, not served): achievements and leaderboard scores kept in memory.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point for the clients. The whole stand-in state (achievements, names, best scores) lives
 * here, is static, and is cleared by reset().
 */
public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope(Scopes.GAMES_LITE);

    // Achievements that were unlocked or incremented, in the order they were first touched.
    static final Map<String, AchievementsClient.Entry> achievements = new LinkedHashMap<String, AchievementsClient.Entry>();
    // Names a test gave to achievement ids.
    static final Map<String, String> achievementNames = new HashMap<String, String>();
    // Best score per leaderboard id.
    static final Map<String, Long> scores = new HashMap<String, Long>();

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    // ---- test only ----

    public static synchronized void reset() {
        achievements.clear();
        achievementNames.clear();
        scores.clear();
    }

    /** The name load() answers for this achievement id (the id itself by default). */
    public static synchronized void setAchievementName(String achievementId, String name) {
        achievementNames.put(achievementId, name);
    }

    /** The best score submitted to this leaderboard, or null when none was. */
    public static synchronized Long getScore(String leaderboardId) {
        return scores.get(leaderboardId);
    }
}
