// Stand-in for Google Play Games Services v1 AchievementsClient (play-services-games, not served).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlocks and steps are kept in Games' static state. An incremented achievement stays revealed:
 * the stand-in does not know its total steps.
 */
public class AchievementsClient {
    // Action of the stand-in achievements screen intent.
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.standin.SHOW_ACHIEVEMENTS";

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        synchronized (Games.class) {
            entry(id).state = Achievement.STATE_UNLOCKED;
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (Games.class) {
            entry(id).steps += numSteps;
        }
    }

    /**
     * Answers a snapshot of every achievement that was unlocked or incremented.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // forceReload is ignored here, and the snapshot always shows the current in-memory state.
        // In the real client, true asks it to drop locally cached data and fetch from the server.
        List<Achievement> list = new ArrayList<Achievement>();
        synchronized (Games.class) {
            for (Entry e : Games.achievements.values()) {
                String name = Games.achievementNames.get(e.id);
                list.add(new Entry(e.id, name != null ? name : e.id, e.state, e.steps));
            }
        }
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list)));
    }

    private static Entry entry(String id) {
        Entry e = Games.achievements.get(id);
        if (e == null) {
            e = new Entry(id, id, Achievement.STATE_REVEALED, 0);
            Games.achievements.put(id, e);
        }
        return e;
    }

    static class Entry implements Achievement {
        final String id;
        final String name;
        int state;
        int steps;

        Entry(String id, String name, int state, int steps) {
            this.id = id;
            this.name = name;
            this.state = state;
            this.steps = steps;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentSteps() {
            return steps;
        }
    }
}
