/*
 * Main screen: a three-tab pager with home, message and personal pages; after it is set up, push
 * is initialised and an app update is checked for. getDateStr is a static date helper for other
 * screens.
 */
package com.renmedex.vehimanagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so that other classes can switch tabs; it is set on each onCreate.
     */
    public static ViewPager m_pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Fragment[] pages = {new MainFragment(), new MessageFragment(), new meinfoFragment()};
        final String[] titles = {"首页", "消息", "我的"};
        m_pager = findViewById(R.id.main_pager);
        m_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        new PushUtility(this).initiPush();
        PushUtility.updatePush(this);
        UpdateApp.checkUpdate(this, false);
    }

    /**
     * The date (yyyy-MM-dd) moved by days, with the time of day when withTime is set.
     */
    public static String getDateStr(String date, int days, boolean withTime) {
        // The pattern parses only the leading date, so a text with a time still parses and the
        // time is dropped, while unparsable text comes back unchanged. Days may be negative, and
        // overflow rolls into the next month: the 30th of a 31-day month plus 3 days is the 2nd.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            return date;
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return DateFormatUtils.long2Str(calendar.getTimeInMillis(), withTime);
    }
}
