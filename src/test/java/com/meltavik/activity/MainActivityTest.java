/*
 * Robolectric tests for MainActivity's own behaviour, each starting it through the package launch
 * intent and idling the main looper. They cover the sync dialog timing out, and tab icons and
 * colours with the sleep background shown from saved sleep states. They also cover the privacy
 * consent dialog across three launches, back-press order, and the tab bar colour set by broadcast.
 */
package com.meltavik.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.constant.Constant;
import com.meltavik.home.HomeFragment;
import com.meltavik.model.StateModel;
import com.meltavik.my.PrivacyPolicyActivity;
import com.meltavik.stubs.AppHost;
import com.meltavik.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling after setup runs the work the activity posted while starting, such as dialogs and
     * fragment loads.
     */
    private MainActivity start() {
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.idle();
        return main;
    }

    /**
     * Checks the custom tab view's title colour and the resource its icon was created from.
     */
    private void assertTab(TabLayout tabs, int i, int icon, int color) {
        View v = tabs.getTabAt(i).getCustomView();
        assertEquals(AppHost.app().getColor(color), ((TextView) v.findViewById(R.id.tab_title)).getCurrentTextColor());
        assertEquals(icon, shadowOf(((ImageView) v.findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId());
    }

    // a sync whose end never comes closes its dialog after 70 s
    @Test
    public void syncDialogClosesAfterTimeout() {
        start();
        // A start-sync broadcast alone opens the sync dialog.
        AppHost.app().sendBroadcast(new Intent(Constant.ACTION_START_SYNCING));
        AppHost.idle();
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        // Advances the main looper clock by 70 s without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(sync.isShowing());
    }

    @Test
    public void tabsSwitchIconColourAndSleepBackground() {
        // Stores the same address the saved states carry under data_address.
        SPUtils.put(AppHost.app(), "data_address", AppHost.BAND_ADDRESS);
        // Saves states 3, 5 and 4 one hour apart, starting at 23:00 yesterday.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, -1);
        night.set(Calendar.HOUR_OF_DAY, 23);
        for (int state : new int[]{3, 5, 4}) {
            StateModel s = new StateModel();
            s.setAddress(AppHost.BAND_ADDRESS);
            s.setState(state);
            s.setRecvTime(night.getTimeInMillis());
            s.save();
            night.add(Calendar.MINUTE, 60);
        }
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.main_tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.my),
                ((TextView) tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        assertTab(tabs, 0, R.mipmap.sport_selected, R.color.tabbar_color);
        View bg = main.findViewById(R.id.iv_sleep_bg);
        // Reselects tab 0 until the sleep background appears, because its data loads
        // asynchronously, for up to 5 s.
        assertTrue(AppHost.runUntil(() -> {
            tabs.getTabAt(1).select();
            tabs.getTabAt(0).select();
            return bg.getVisibility() == View.VISIBLE;
        }, 5000));
        tabs.getTabAt(2).select();
        AppHost.idle();
        assertTab(tabs, 2, R.mipmap.find_selected, R.color.tabbar_color);
        assertTab(tabs, 0, R.mipmap.sport, R.color.text_blue);
        assertTab(tabs, 1, R.mipmap.health, R.color.text_blue);
        // Leaving tab 0 hides the background. The selected tab uses its selected icon and
        // tabbar_color, and the others use text_blue.
        assertEquals(View.GONE, bg.getVisibility());
    }

    @Test
    public void privacyConsentAgreeDisagreeDetails() {
        // No privacy version is seeded here, so the consent dialog opens on launch.
        start();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.findViewById(R.id.tv_detail).performClick();
        Intent details = AppHost.nextActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), details.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, details).setup().get();
        assertEquals(policy.getString(R.string.privacy_policy_text),
                ((TextView) policy.findViewById(R.id.tv_privacy_policy)).getText().toString());

        // Disagreeing closes the dialog and leaves the version unset, so the next launch asks
        // again.
        first.findViewById(R.id.tv_disagree).performClick();
        assertFalse(first.isShowing());
        assertEquals("none", SPUtils.get(AppHost.app(), "privacy_policy_version", "none"));

        start();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        second.findViewById(R.id.tv_agree).performClick();
        assertFalse(second.isShowing());
        assertEquals("1.0", SPUtils.get(AppHost.app(), "privacy_policy_version", "none"));

        // After agreeing, a third launch opens no new dialog, so the latest is still the second.
        start();
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backPressFragmentFirstThenHomeAndTabBarColour() {
        MainActivity main = start();
        while (AppHost.nextActivity() != null) ;
        main.findViewById(R.id.iv_history_icon).performClick();
        AppHost.idle();
        assertNotNull(HomeFragment.getInstance().getSubView());
        // The first back press closes the fragment's sub view and starts no activity.
        main.onBackPressed();
        assertNull(HomeFragment.getInstance().getSubView());
        assertNull(AppHost.nextActivity());

        // The second back press starts the home screen instead of finishing the activity.
        main.onBackPressed();
        Intent home = AppHost.nextActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        // The action string is sent literally, and colorid gives the colour resource for the tab
        // bar background.
        main.sendBroadcast(new Intent("com.gj.meltavik.ACTION_UPDATE_TABBAR").putExtra("colorid", R.color.text_blue));
        AppHost.idle();
        TabLayout tabs = main.findViewById(R.id.main_tabLayout);
        assertEquals(main.getColor(R.color.text_blue), ((ColorDrawable) tabs.getBackground()).getColor());
    }
}
