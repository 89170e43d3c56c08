/*
 * Login screen: a two-page pager that holds a login fragment and a register fragment, with the
 * buttons in their layouts routed to those fragments. Each fragment gets its layout id as an
 * argument. A static context and handler let other classes show toasts and bring the pager back to
 * the login page.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static fields, set in onCreate, so they refer to the most recently created LoginActivity.
     */
    public static Context m_context;
    public static Handler m_handler;

    private ViewPager mPager;
    private loginFragment mLoginPage;
    private registerFragment mRegisterPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        m_context = this;
        // Created on the main thread, so messages sent from elsewhere are handled there.
        m_handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 1010) {    //注册完成，回到登录页面
                    mPager.setCurrentItem(0);
                }
            }
        };

        mLoginPage = new loginFragment();
        mLoginPage.setArguments(pageArgs(R.layout.login_page));
        mRegisterPage = new registerFragment();
        mRegisterPage.setArguments(pageArgs(R.layout.register_page));

        mPager = findViewById(R.id.login_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem is only called when the fragment manager holds no page for that
                // position.
                return position == 0 ? mLoginPage : mRegisterPage;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "登录" : "注册";
            }
        });
    }

    private static Bundle pageArgs(int resId) {
        Bundle bundle = new Bundle();
        bundle.putInt(loginFragment.RES_ID, resId);
        return bundle;
    }

    /**
     * Called from the layouts' onClick attributes, which need a public method that takes a View.
     */
    public void onLoginClicked(View v) {
        mLoginPage.onLoginClick();
    }

    public void onRegisterClicked(View v) {
        mRegisterPage.onClickRegister();
    }

    public static void showToast(String msg) {
        Toast.makeText(m_context, msg, Toast.LENGTH_LONG).show();
    }
}
