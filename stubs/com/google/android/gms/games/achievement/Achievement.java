// Stand-in for Google Play Games Services v1 Achievement (play-services-games, not served).
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();

    String getName();

    int getState();

    int getCurrentSteps();
}
