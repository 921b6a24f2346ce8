package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.gvphone.ui.MainActivity;
import com.belrino.gvphone.ui.SettingActivity;
import com.belrino.gvphone.ui.WelcomeActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.url.loading.HSRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Google Voice level: the welcome page after sign-in, the setup guide, and settings leading to it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoiceLevelTest {
    private Google google;
    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
    }

    @Test
    public void theWelcomePageTicksWhatTheAccountsGoogleVoiceGives() throws Exception {
        Google.Account alice = google.addAccount("alice@gmail.com", "secret");
        alice.forwardingPhone = "+16505550123";
        alice.voiceNumber = "+14155550101";
        google.addAccount("carol@gmail.com", "pw");

        WelcomeActivity welcome = signIn((BelriNoActivity) Screens.launch(), "alice@gmail.com", "secret");
        assertEquals(lines(welcome, R.string.tip_item_22, R.string.tip_item_3, R.string.tip_item_1), ticked(welcome));
        assertEquals(GVoiceSettings.levelAdvanced, AccountUtils.getAccountLevel("alice@gmail.com"));
        welcome.findViewById(R.id.bt_starttouse).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        ChatLogin.logout();
        welcome = signIn((BelriNoActivity) Screens.start(new Intent(welcome, BelriNoActivity.class)), "carol@gmail.com", "pw");
        assertEquals(lines(welcome, R.string.tip_item_1), ticked(welcome));
        assertEquals(GVoiceSettings.levelPrimary, AccountUtils.getAccountLevel("carol@gmail.com"));
    }

    @Test
    public void theGuideTurnsItsPagesAndFinishSavesTheLevelVoiceGivesNow() throws Exception {
        Google.Account bob = google.addAccount("bob@gmail.com", "pw");
        bob.forwardingPhone = "+16505550123";
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.point(google); // the launch reloaded the config the guide reads again
        WelcomeActivity welcome = signIn(login, "bob@gmail.com", "pw");
        assertEquals(lines(welcome, R.string.tip_item_2, R.string.tip_item_1), ticked(welcome));

        welcome.findViewById(R.id.bt_set_get_voice).performClick();
        final GuideActivity guide = (GuideActivity) Screens.start(shadowOf(welcome).getNextStartedActivity());
        assertEquals(guide.getString(R.string.free_msg_setup), text(guide, R.id.tv_gtalk_title));
        // the guide loaded the settings again from the held config, which stays whole for the next load
        Map<?, ?> application = (Map<?, ?>) ((Map<?, ?>) HSRemoteConfig.sharedRemoteConfig().getData().get("Data")).get("Application");
        assertEquals(RemoteSettings.callRatingMinCallTime, ((Map<?, ?>) application.get("CallRatingAlert")).get("MinimumCallTime"));
        ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
        for (int page = 1; page < 4; page++) {
            guide.findViewById(R.id.tv_next).performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        assertEquals(guide.getString(R.string.Finish), text(guide, R.id.tv_next));
        assertEquals(R.drawable.monkey_android_help_dot_black,
                shadowOf(guide.findViewById(R.id.iv_gtalk_dot_on3).getBackground()).getCreatedFromResId());

        guide.findViewById(R.id.tv_next).performClick();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return guide.getString(R.string.not_set).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        bob.voiceNumber = "+14155550101";
        guide.findViewById(R.id.tv_next).performClick();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(guide).peekNextStartedActivity() != null;
            }
        });
        welcome = (WelcomeActivity) Screens.start(shadowOf(guide).getNextStartedActivity());
        assertEquals(lines(welcome, R.string.tip_item_22, R.string.tip_item_3, R.string.tip_item_1), ticked(welcome));
        assertEquals(GVoiceSettings.levelAdvanced, AccountUtils.getAccountLevel("bob@gmail.com"));
    }

    @Test
    public void settingsOffersTheNextStepAndItsGuideCanBeLeftForLater() throws Exception {
        google.addAccount("carol@gmail.com", "pw");
        WelcomeActivity welcome = signIn((BelriNoActivity) Screens.launch(), "carol@gmail.com", "pw");
        welcome.findViewById(R.id.bt_starttouse).performClick();
        MainActivity home = (MainActivity) Screens.start(shadowOf(welcome).getNextStartedActivity());
        home.findViewById(R.id.iv_Settings).performClick();
        SettingActivity settings = (SettingActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        assertEquals(settings.getString(R.string.free_call_setup), text(settings, R.id.tv_setting_setup));

        settings.findViewById(R.id.tv_setting_setup).performClick();
        GuideActivity guide = (GuideActivity) Screens.start(shadowOf(settings).getNextStartedActivity());
        assertEquals(guide.getString(R.string.free_call_setup), text(guide, R.id.tv_gtalk_title));
        guide.findViewById(R.id.tv_later).performClick();
        AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guide.getString(R.string.free_call_skip_tips), shadowOf(skip).getMessage().toString());
        skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void finishingTheGuideWhileOfflineLeavesItUsable() throws Exception {
        google.addAccount("carol@gmail.com", "pw");
        WelcomeActivity welcome = signIn((BelriNoActivity) Screens.launch(), "carol@gmail.com", "pw");
        welcome.findViewById(R.id.bt_set_get_voice).performClick();
        GuideActivity guide = (GuideActivity) Screens.start(shadowOf(welcome).getNextStartedActivity());
        for (int page = 1; page < 4; page++) guide.findViewById(R.id.tv_next).performClick();
        assertEquals(guide.getString(R.string.Finish), text(guide, R.id.tv_next));
        ChatLogin.logout();
        guide.findViewById(R.id.tv_next).performClick();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Signs in on the sign-in screen and opens the page it goes to, the welcome page for a first sign-in. */
    private static WelcomeActivity signIn(BelriNoActivity login, String account, String password) throws Exception {
        GoogleStandIns.signIn(login, account, password);
        return (WelcomeActivity) Screens.start(shadowOf(login).getNextStartedActivity());
    }

    /** The welcome page's lines that show a tick. */
    private static List<String> ticked(Activity welcome) {
        int[][] lines = {{R.id.iv_voice_first_grade, R.id.voice_first_grade}, {R.id.iv_voice_second_grade, R.id.voice_second_grade},
                {R.id.iv_voice_third_grade, R.id.voice_third_grade}};
        List<String> ticked = new ArrayList<String>();
        for (int[] line : lines) {
            ImageView tick = (ImageView) welcome.findViewById(line[0]);
            if (tick.getVisibility() == View.VISIBLE
                    && shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.monkey_android_help_right) {
                ticked.add(text(welcome, line[1]));
            }
        }
        return ticked;
    }

    private static List<String> lines(Activity activity, int... strings) {
        List<String> lines = new ArrayList<String>();
        for (int string : strings) lines.add(activity.getString(string));
        return lines;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
