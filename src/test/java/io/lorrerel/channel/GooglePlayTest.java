/*
 * Tests the Google Play Games channel with sign-in screens answered through ChannelTestBase.hub
 * and a fake Games that records achievement names, steps and scores. Play Games calls work after a
 * Google Play login or after enableGPG(true). With enableGPG, a guest login also opens the Play
 * Games sign-in, and cancelling it still completes the guest login. The last test shows that once
 * the last login is a guest without GPG enabled, every achievement, score and screen call does
 * nothing.
 */
package io.lorrerel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import io.lorrerel.common.LorreRel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest extends ChannelTestBase {
    /**
     * Request code of the Play Games screens; screen() checks it and returns the started intent's
     * action.
     */
    private static final int GPG_SCREEN = 49751;

    private String gpgLogin() throws Exception {
        Result r = login(LorreRelChannelType.GOOGLEPLAY);
        hub(LorreRelChannelType.GOOGLEPLAY, "p1");
        await(r);
        return user(r).getMemberid();
    }

    private String screen() {
        return started(GPG_SCREEN).intent.getAction();
    }

    @Test
    public void googlePlayLoginGivesMemberEvenOverAPlainGoogleAccount() throws Exception {
        Result g = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, "g1");
        await(g);
        String member = gpgLogin();
        assertNotEquals("", member);
        // The Google Play login gives a member other than the plain Google account's, even though
        // both go through the same sign-in screen.
        assertNotEquals(user(g).getMemberid(), member);
        assertEquals("googleplay", LorreRel.getInstance().getSocialProvider());
        assertEquals(LorreRelChannelType.GOOGLEPLAY, ch().getLastLoginType());
    }

    @Test
    public void enableGpgGuestLoginSignsInToPlayGamesAndSurvivesCancel() throws Exception {
        ch().enableGPG(true);
        // enableGPG makes the guest login start the Play Games sign-in screen, answered below with
        // a cancel.
        Result cancelled = login(LorreRelChannelType.GUEST);
        hub(LorreRelChannelType.GOOGLEPLAY, null);
        await(cancelled);
        String member = user(cancelled).getMemberid();

        Result signed = login(LorreRelChannelType.GUEST);
        hub(LorreRelChannelType.GOOGLEPLAY, "p2");
        await(signed);
        // Signing in to Play Games on the second guest login keeps the same guest member and
        // leaves GUEST as the last login type.
        assertEquals(member, user(signed).getMemberid());
        assertEquals("p2", GoogleSignIn.getLastSignedInAccount(activity).getId());
        assertEquals(LorreRelChannelType.GUEST, ch().getLastLoginType());
    }

    @Test
    public void showScreensSignInFirstWhenNeeded() throws Exception {
        ch().enableGPG(true);
        // Not yet signed in, so the sign-in screen comes first; the achievements screen starts
        // only after hub answers it.
        ch().showAchievement(activity);
        hub(LorreRelChannelType.GOOGLEPLAY, "p1");
        assertEquals("com.google.android.gms.games.standin.SHOW_ACHIEVEMENTS", screen());
        // Already signed in, so the leaderboard screen starts directly, with no second hub.
        ch().showLeaderboard(activity);
        assertEquals("com.google.android.gms.games.standin.SHOW_LEADERBOARDS", screen());
    }

    @Test
    public void unlockAndIncrementShowInLoadAchievements() throws Exception {
        gpgLogin();
        Games.setAchievementName("a2", "Steps");
        ch().unlockAchievement(activity, "a1");
        ch().incrementAchievement(activity, "a2", 3);
        // The negative increment leaves a2 at 3 steps. a1 has no set name, so its id is used as
        // its name.
        ch().incrementAchievement(activity, "a2", -2);
        Result r = new Result();
        ch().loadAchievements(activity, r);
        await(r);
        r.assertCalled("onSuccess");
        assertEquals("[{\"id\":\"a1\",\"name\":\"a1\",\"state\":0,\"steps\":0},{\"id\":\"a2\",\"name\":\"Steps\",\"state\":1,\"steps\":3}]", r.data.toString());
    }

    @Test
    public void submitScoreRecordsItAndDropsNegative() throws Exception {
        gpgLogin();
        // A negative score is dropped, so nothing is recorded for "lb".
        ch().submitScoreLeaderboard(activity, "lb", -5);
        assertNull(Games.getScore("lb"));
        ch().submitScoreLeaderboard(activity, "lb", 120);
        assertEquals(Long.valueOf(120), Games.getScore("lb"));
    }

    @Test
    public void gpgCallsDoNothingUnlessGooglePlayLoginOrEnabled() throws Exception {
        gpgLogin();
        // A guest login after the Google Play login, with GPG not enabled, makes each call below
        // do nothing.
        await(login(LorreRelChannelType.GUEST));
        ch().unlockAchievement(activity, "a1");
        ch().incrementAchievement(activity, "a2", 1);
        ch().submitScoreLeaderboard(activity, "lb", 5);
        ch().showAchievement(activity);
        ch().showLeaderboard(activity);
        Result r = new Result();
        ch().loadAchievements(activity, r);
        settle();
        assertNull(r.called);
        assertNull(Games.getScore("lb"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Once GPG is enabled the load answers, with an empty list because none of the calls above
        // was recorded.
        ch().enableGPG(true);
        ch().loadAchievements(activity, r);
        await(r);
        assertEquals("[]", r.data.toString());
    }
}
