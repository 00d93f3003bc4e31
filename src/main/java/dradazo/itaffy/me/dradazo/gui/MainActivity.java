/*
 * Entry screen after setup. If no user phone is stored, it opens host setup and closes; otherwise
 * it shows a pager with two or three pages, the last being ManageFragment. Page changes mark the
 * first-page tutorial flag when page 0 shows and post "EVENT_ON_PAGE_SELECTED" to the pages on the
 * bus. Results of requests started by the activity itself are passed on to every page.
 */
package dradazo.itaffy.me.dradazo.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dinsafe.magictrlair.matigard.R;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;
import dradazo.itaffy.me.dradazo.fragment.ManageFragment;
import dradazo.itaffy.me.dradazo.gui.setting.GeneralSettingActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;

/**
 * The main screen: its pages, the device-setting page (ManageFragment) last. Until the alarm
 * host is set up, it opens the host setup instead.
 */
public class MainActivity extends FragmentActivity {
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.share().addActivity(this);
        if (DeviceUtils.getUserPhone(this).isEmpty()) {
            startActivity(new Intent(this, GeneralSettingActivity.class));
            finish();
            // Returning here leaves viewPager null, which is why onResume checks it.
            return;
        }
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // the administrator (6-character password) has one page more
        final int pageCount = DeviceUtils.getUserPwd(this).length() == 6 ? 3 : 2;
        // A limit at least the page count minus one keeps every page alive, so all pages stay
        // registered on the bus.
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Fragment getItem(int position) {
                // With 3 pages, positions 0 and 1 get a MainBaseFragment and position 2 gets the
                // ManageFragment.
                return position == pageCount - 1 ? ManageFragment.newInstance() : new MainBaseFragment();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                firstPageShown();
                EventBus.getDefault().post(new BusEvent("EVENT_ON_PAGE_SELECTED", null));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewPager != null) {
            firstPageShown();
        }
    }

    private void firstPageShown() {
        if (viewPager.getCurrentItem() == 0) {
            // Also set from onResume, so the flag is stored whether page 0 was shown at start or
            // reached by swiping.
            AppStorage.setFlag(AppConstants.FLAG_FIRST_PAGE_TUTORIAL, true);
        }
    }

    public void pushViewController(Class<?> activityClass, Bundle bundle, boolean animated) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void presentViewController(Class<?> activityClass, Bundle bundle, boolean animated) {
        pushViewController(activityClass, bundle, animated);
    }

    /** Hands the results of requests started from here on to the pages. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentActivity stores a fragment's index in the high 16 bits of requests that fragment
        // started and routes those results itself; only requests started from the activity have
        // zero there, and each page gets them all, so a page must check requestCode.
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
