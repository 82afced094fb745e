/*
 * Tests Google and Naver social login through ChannelTestBase. Google sign-in screens are answered
 * by hub(), while Naver's fake OAuthLogin is set up in advance with an account, a cancel or a
 * failure. The tests check the member id, profile, social provider and last login type after
 * success. They check that cancel reaches onCancel and that failures map to 2003. They check that
 * creating a Google linking from a guest member is refused with 2004 when the Google account
 * already belongs to another member, and that logout also signs out of the channel's SDK.
 */
package io.lorrerel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends ChannelTestBase {
    @Test
    public void googleLoginGivesMemberAndCachedAccountSkipsTheIntent() throws Exception {
        Result r = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, "g1");
        await(r);
        LorreRelUserInfo u = user(r);
        assertEquals("g1", u.getUserId());
        assertEquals("g1@gmail.com", u.getEmail());
        assertNotEquals("", u.getMemberid());
        assertEquals("google", LorreRel.getInstance().getSocialProvider());
        assertTrue(ch().isLinked(LorreRelChannelType.GOOGLE));

        // The Google account is still signed in, so this login returns the same member without
        // starting the sign-in screen, as the null check below shows.
        Result again = login(LorreRelChannelType.GOOGLE);
        await(again);
        assertEquals(u.getMemberid(), user(again).getMemberid());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void googleCancelAndFailedSignIn() throws Exception {
        Result c = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, null);
        await(c);
        c.assertCalled("onCancel");

        Result f = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, "");
        await(f);
        f.assertFailure(2003);
        // The failure's message is the status code of the failed sign-in set by hub.
        assertEquals("12500", f.error.getMessage());
    }

    @Test
    public void naverLoginGivesProfileAndMember() {
        // The fake Naver SDK answers the next login with this account, so no screen has to be
        // answered.
        OAuthLogin.setAccount("n7", "Nana", "nana@naver.com");
        Result r = login(LorreRelChannelType.NAVER);
        await(r);
        LorreRelUserInfo u = user(r);
        assertEquals("n7 Nana nana@naver.com", u.getUserId() + " " + u.getName() + " " + u.getEmail());
        assertNotEquals("", u.getMemberid());
        assertEquals("naver", LorreRel.getInstance().getSocialProvider());
        assertEquals(LorreRelChannelType.NAVER, ch().getLastLoginType());
    }

    @Test
    public void naverCancelAndFailure() {
        OAuthLogin.setNextLoginCancel();
        Result c = login(LorreRelChannelType.NAVER);
        await(c);
        c.assertCalled("onCancel");

        OAuthLogin.setNextLoginFailure(OAuthErrorCode.SERVER_ERROR_ACCESS_DENIED, "denied");
        Result f = login(LorreRelChannelType.NAVER);
        await(f);
        f.assertFailure(2003);
        // The message combines the Naver error code and the description set above.
        assertEquals("errorCode : access_denied, errorDesc : denied", f.error.getMessage());

        // Even after the Naver login itself succeeds, a failing follow-up request still ends in
        // 2003.
        OAuthLogin.setNextRequestFailure();
        Result p = login(LorreRelChannelType.NAVER);
        await(p);
        p.assertFailure(2003);
    }

    @Test
    public void createLinkingGoogleFromGuest() throws Exception {
        // g1 is bound to a first member, which then logs out so that a guest login creates a
        // second member.
        Result owner = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, "g1");
        await(owner);
        Result out = new Result();
        ch().logout(activity, out);
        await(out);
        Result guest = login(LorreRelChannelType.GUEST);
        await(guest);
        String member = user(guest).getMemberid();

        // g1 belongs to the first member: refused, and the channel is signed out again
        Result taken = new Result();
        ch().createLinking(activity, LorreRelChannelType.GOOGLE, taken);
        hub(LorreRelChannelType.GOOGLE, "g1");
        await(taken);
        // The refusal is 2004, and the Google sign-in is undone, so no account is left signed in.
        taken.assertFailure(2004);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        Result linked = new Result();
        ch().createLinking(activity, LorreRelChannelType.GOOGLE, linked);
        hub(LorreRelChannelType.GOOGLE, "g2");
        await(linked);
        assertEquals(member, user(linked).getMemberid());
        assertEquals(LorreRelChannelType.GOOGLE, ch().getLastLoginType());
        // After the linking the stored guest member id is gone or empty, and the member is now
        // reached through Google.
        assertEquals("", LorreRelSharedPref.get(activity, "name_gamepotcommon", "key_guestmemberid", ""));
        // Logging in with Google now returns the former guest's member.
        Result again = login(LorreRelChannelType.GOOGLE);
        await(again);
        assertEquals(member, user(again).getMemberid());
    }

    @Test
    public void logoutOfSocialLoginSignsOutOfTheChannel() throws Exception {
        Result g = login(LorreRelChannelType.GOOGLE);
        hub(LorreRelChannelType.GOOGLE, "g1");
        await(g);
        Result out = new Result();
        ch().logout(activity, out);
        await(out);
        out.assertCalled("onSuccess");
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        // Logout clears the Google sign-in and resets the last login type to NONE.
        assertEquals(LorreRelChannelType.NONE, ch().getLastLoginType());

        await(login(LorreRelChannelType.NAVER));
        Result outNaver = new Result();
        ch().logout(activity, outNaver);
        await(outNaver);
        outNaver.assertCalled("onSuccess");
        // Logging out of Naver puts the Naver SDK back into the NEED_LOGIN state.
        assertEquals(OAuthLoginState.NEED_LOGIN, OAuthLogin.getInstance().getState(activity));
    }
}
