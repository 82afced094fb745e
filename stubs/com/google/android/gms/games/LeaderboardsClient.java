// Stand-in for Google Play Games Services v1 LeaderboardsClient (play-services-games, not served).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Scores are kept in Games' static state; a leaderboard keeps the best (highest) score.
 */
public class LeaderboardsClient {
    // Action of the stand-in leaderboards screen intent.
    private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.standin.SHOW_LEADERBOARDS";

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (Games.class) {
            Long best = Games.scores.get(leaderboardId);
            if (best == null || score > best) {
                Games.scores.put(leaderboardId, score);
            }
        }
    }
}
