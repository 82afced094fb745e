// Stand-in for Google Play Games Services v1 AchievementBuffer (play-services-games, not served).
package com.google.android.gms.games.achievement;

import java.util.List;

/**
 * The achievements of one load, by index. release() drops them.
 */
public class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements == null ? 0 : achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements = null;
    }
}
