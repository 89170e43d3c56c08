/*
 * Runs the login flow under Robolectric against StubServer and prints what each page shows. It
 * types the phone and pwd properties into LoginActivity, clicks login and waits for either a
 * started activity or a toast. On success it builds MainActivity from that Intent and prints the
 * heading of each of three home grids with the text of every tile.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the server stand-in, shows LoginActivity, logs in with -Dphone and -Dpwd and shows the
 * home page. Run: mvn -q test -Dtest=AppHost -Dphone=13800000002 -Dpwd=disp1234
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        StubServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View page = (View) login.findViewById(R.id.btn_login).getParent();
        System.out.println("login page: " + texts(page));

        ((EditText) login.findViewById(R.id.edit_user)).setText(System.getProperty("phone", ""));
        ((EditText) login.findViewById(R.id.edit_loginpwd)).setText(System.getProperty("pwd", ""));
        login.findViewById(R.id.btn_login).performClick();
        final Intent[] next = new Intent[1];
        // A toast means the login was refused, so the wait ends on either outcome.
        ServerTest.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > 0);
        if (next[0] == null) {
            System.out.println("login failed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The user name and role are read from static fields of loginFragment.
        System.out.println("home of " + loginFragment.uname + " (" + loginFragment.pri_ch + "):");
        for (int id : new int[]{R.id.recyleView_use, R.id.recyleView_sdBook, R.id.recyleView_report}) {
            RecyclerView grid = main.findViewById(id);
            ViewGroup section = (ViewGroup) grid.getParent();
            String tiles = "";
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                // Each item gets its own view holder of view type 0, bound to position i, so every
                // item in the adapter is read.
                RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
                grid.getAdapter().bindViewHolder(tile, i);
                tiles += texts(tile.itemView);
            }
            // The heading is the view just before the grid in its parent.
            System.out.println("  " + ((TextView) section.getChildAt(section.indexOfChild(grid) - 1)).getText() + ": " + tiles);
        }
    }

    // the texts (or hints of empty fields) of the visible TextViews under v
    private static String texts(View v) {
        // A hidden view and everything under it add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            return (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]") + " ";
        }
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
