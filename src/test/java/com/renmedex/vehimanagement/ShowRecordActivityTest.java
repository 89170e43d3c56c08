package com.renmedex.vehimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowRecordActivityTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        try (Connection c = StubServer.db()) {
            String sql = "insert into refueling (vehicle, ntime, otp, station, cost, price_per, km, operator, states) values (?, ?, 1, ?, ?, 7.5, ?, 1, ?)";
            StubServer.prep(c, sql, 1, "2024-05-01 08:30:00", "城东加油站", 300, 52100, "已归档").executeUpdate();
            StubServer.prep(c, sql, 2, "2024-05-03 17:45:00", "城西加油站", 260, 31200, "待审核").executeUpdate();
        }
    }

    // 台账明细 → 加油记录: the list the ledger menu opens shows the refuelings, newest first, with their state
    @Test
    public void refuelingListShowsRecords() throws Exception {
        StandingBookActivity book = Robolectric.buildActivity(StandingBookActivity.class,
                new Intent().putExtra("Mode", 1)).setup().get();
        RecyclerView menu = book.findViewById(R.id.sdBook_recyclerView);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(book).getNextStartedActivity();

        ShowRecordActivity activity = Robolectric.buildActivity(ShowRecordActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.show_record_recyclerView);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals("加油记录", ((TextView) activity.findViewById(R.id.show_record_title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("待审核", ((TextView) first.findViewById(R.id.base_recycler_state)).getText().toString());
        LinearLayout cells = first.findViewById(R.id.base_recycler_linear);
        assertEquals("豫F67890", ((TextView) cells.getChildAt(0).findViewById(R.id.child_item_text2)).getText().toString());
        assertEquals("2024-05-03 17:45", ((TextView) cells.getChildAt(1).findViewById(R.id.child_item_text2)).getText().toString());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("已归档", ((TextView) second.findViewById(R.id.base_recycler_state)).getText().toString());
        assertTrue(((TextView) ((LinearLayout) second.findViewById(R.id.base_recycler_linear)).getChildAt(0)
                .findViewById(R.id.child_item_text2)).getText().toString().equals("豫F12345"));
    }
}
