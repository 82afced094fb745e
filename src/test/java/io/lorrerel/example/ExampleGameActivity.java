/*
 * Chains the library's steps through callbacks, each started from the one before. When setup
 * succeeds, three channels are added and a guest login starts. A successful login prints both
 * lists and starts a purchase. Every purchase outcome opens the void dialog. The chain ends, and
 * done becomes true, when the void dialog reports or when setup or login fails or is cancelled.
 */
package io.lorrerel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.channel.google.signin.LorreRelGoogleSignin;
import io.lorrerel.channel.googleplay.LorreRelGooglePlay;
import io.lorrerel.channel.naver.LorreRelNaver;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelPurchaseInfo;
import io.lorrerel.common.LorreRelPurchaseListener;
import io.lorrerel.common.LorreRelVoidBuilder;

/**
 * A game's Activity doing the host's part: setup, channels, guest login, the linked list, the
 * product list, a purchase and the void dialog, printing each result.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Polled by ExampleRun to end the run. Each end of the callback chain sets it.
     */
    public boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The purchase listener is handed over once here. purchase(...) in login() passes none of
        // its own.
        LorreRel.getInstance().setup(this, new LorreRelPurchaseListener<LorreRelPurchaseInfo>() {
            @Override
            public void onSuccess(LorreRelPurchaseInfo info) {
                print("purchase: onSuccess " + info);
                // All three outcomes open the void dialog, so the run goes on to its last step
                // whatever the store answers.
                showVoidDialog();
            }

            @Override
            public void onFailure(LorreRelError error) {
                print("purchase: onFailure " + error);
                showVoidDialog();
            }

            @Override
            public void onCancel() {
                // ExampleRun sets no next purchase on the store, which then answers USER_CANCELED.
                print("purchase: onCancel (the store stand-in answers unpaid)");
                showVoidDialog();
            }
        }, new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                print("setup: onSuccess");
                // Channels are added only once setup has succeeded. The login below uses GUEST,
                // which is not among them.
                LorreRelChannel.getInstance().addChannel(ExampleGameActivity.this, LorreRelChannelType.GOOGLE, new LorreRelGoogleSignin());
                LorreRelChannel.getInstance().addChannel(ExampleGameActivity.this, LorreRelChannelType.NAVER, new LorreRelNaver());
                LorreRelChannel.getInstance().addChannel(ExampleGameActivity.this, LorreRelChannelType.GOOGLEPLAY, new LorreRelGooglePlay());
                login();
            }

            @Override
            public void onFailure(LorreRelError error) {
                print("setup: onFailure " + error);
                done = true;
            }
        });
    }

    private void login() {
        LorreRelChannel.getInstance().login(this, LorreRelChannelType.GUEST, new LorreRelChannelListener<LorreRelUserInfo>() {
            @Override
            public void onSuccess(LorreRelUserInfo userInfo) {
                print("login GUEST: onSuccess " + userInfo);
                // Both lists are read at once inside the login callback, after setup and login
                // have both succeeded.
                print("linked list: " + LorreRelChannel.getInstance().getLinkedList());
                print("product list: " + LorreRel.getInstance().getPurchaseDetailList());
                LorreRel.getInstance().purchase("sword", "unique-1", "server-1", "player-1", "etc");
            }

            @Override
            public void onCancel() {
                print("login GUEST: onCancel");
                done = true;
            }

            @Override
            public void onFailure(LorreRelError error) {
                print("login GUEST: onFailure " + error);
                done = true;
            }
        });
    }

    private void showVoidDialog() {
        LorreRel.getInstance().showVoidDialog(this, new LorreRelVoidBuilder(), new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                print("void dialog: onSuccess (no voided purchases left)");
                done = true;
            }

            @Override
            public void onFailure(LorreRelError error) {
                print("void dialog: onFailure " + error);
                done = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from this Activity come back only here, so each one is
        // passed to the channel layer and then to LorreRel.
        LorreRelChannel.getInstance().onActivityResult(this, requestCode, resultCode, data);
        LorreRel.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private static void print(String line) {
        // The prefix picks the example's lines out of the test output.
        System.out.println("[example] " + line);
    }
}
