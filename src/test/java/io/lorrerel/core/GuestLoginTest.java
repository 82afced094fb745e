package io.lorrerel.core;

import static org.junit.Assert.assertEquals;

import io.lorrerel.TestSupport;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest extends TestSupport {
    @Test
    public void guestLoginTwiceGivesTheSameMember() {
        Result first = new Result();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GUEST, first);
        await(first);
        first.assertCalled("onSuccess");
        String member = ((LorreRelUserInfo) first.data).getMemberid();
        assertEquals(LorreRelChannelType.GUEST, LorreRelChannel.getInstance().getLastLoginType());

        Result second = new Result();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GUEST, second);
        await(second);
        assertEquals(member, ((LorreRelUserInfo) second.data).getMemberid());
    }
}
