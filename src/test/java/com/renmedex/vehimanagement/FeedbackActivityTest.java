/*
 * Drives the feedback screen under Robolectric against the stub server, after logging in as the
 * ordinary user. One test submits a valid form, then checks the stored suggest row and that the
 * screen finishes. The other commits three invalid forms on one activity, checks each dialog
 * message, then checks that nothing was stored. fill types the content and phone before each
 * commit.
 */
package com.renmedex.vehimanagement;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends ServerTest {

    // 9. feedback: the type (the checked button's place), text and phone go into table suggest, then the screen closes
    @Test
    public void feedbackIsStoredInSuggest() throws Exception {
        loginAs(USER);
        // setup() takes the activity through create, start and resume, so its views can be found
        // at once.
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((RadioGroup) a.findViewById(R.id.feedback_rarioGroup)).check(R.id.feedback_type1);
        fill(a, "希望能在'首页'显示车辆位置", "13800000004");
        a.OnBtnCommitCilced(null);
        // The answer comes back asynchronously, so the test waits for the success toast before it
        // queries the table.
        waitFor(() -> "提交成功，感谢您的宝贵意见".equals(ShadowToast.getTextOfLatestToast()));
        List<Object[]> rows = StubServer.query("select guest, sg_type, content, phone from suggest where crtime is not null");
        // Guest 4 is the logged-in user's employee id, and the single quotes inside the text must
        // arrive unchanged.
        assertArrayEquals(new Object[]{4, 1, "希望能在'首页'显示车辆位置", "13800000004"}, rows.get(0));
        // The close is delayed, so two seconds of main-looper time pass before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    // the phone and the text (at least 10 characters) are asked for before anything is sent
    @Test
    public void phoneAndTextAreChecked() throws Exception {
        loginAs(USER);
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Each case fails one check. The third text has 3 characters, below the 10 required.
        String[][] cases = {{"希望能在首页显示车辆位置", "", "请输入您的联系方式"}, {"", "13800000004", "请留下您的宝贵意见和建议吧"},
                {"太慢了", "13800000004", "你的意见和建议太短了"}};
        for (String[] c : cases) {
            fill(a, c[0], c[1]);
            a.OnBtnCommitCilced(null);
            assertEquals(c[2], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.transparent_message)).getText().toString());
        }
        // The pause and idle let any late request land, so an empty table shows that none of the
        // three cases was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, StubServer.query("select * from suggest").size());
    }

    private static void fill(FeedbackActivity a, String content, String phone) {
        ((EditText) a.findViewById(R.id.feedback_edit_content)).setText(content);
        ((EditText) a.findViewById(R.id.feedback_edit_phone)).setText(phone);
    }
}
