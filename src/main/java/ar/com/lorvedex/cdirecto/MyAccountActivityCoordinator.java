/*
 * Shows a two-page swipe view. FragmentPagerAdapter calls getItem only when the fragment manager
 * does not already hold the page at that position, so each page object is made once and reused
 * after that.
 */
package ar.com.lorvedex.cdirecto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * My account: pages the profile (MyAccountActivity) and the plan usage with its upgrade
 * (MyAccountFeaturesActivity), with their titles on the pager's title strip.
 */
public class MyAccountActivityCoordinator extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById below searches it for the pager.
        setContentView(R.layout.activity_my_account_coordinator);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the features page, so getCount must stay at 2 to
                // match.
                return position == 0 ? new MyAccountActivity() : new MyAccountFeaturesActivity();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles use the same 0-or-other split as getItem.
                return getString(position == 0 ? R.string.my_profile_title : R.string.my_plan_title);
            }
        });
    }
}
