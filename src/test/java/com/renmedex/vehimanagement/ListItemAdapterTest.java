/*
 * Exercises the views that the form screens' list adapters build for their input items. Typed
 * text, dialog picks, image uploads, switches and values the screen writes must reach their item
 * objects and the screen's info object. This class does not use the shared base class: it starts
 * and resets the stub server itself before each test. The package-visible helpers item, value and
 * pick build a row through the adapter and act on the item's content view. waitFor polls a
 * condition while running main-thread work, because data from the server arrives asynchronously.
 */
package com.renmedex.vehimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListItemAdapterTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void typedAndPickedValuesReachTheRecordAndTheButtonOnlyRunsItsListener() throws Exception {
        CommonRecordActivity a = refuelingForm();
        ListView list = (ListView) a.findViewById(R.id.common_record_list);
        // mInfo is private in the activity, so it is read by reflection. The assertions then show
        // that the views write straight into this object.
        RefuelingInfo info = ReflectionHelpers.getField(a, "mInfo");

        ((EditText) value(list, 3)).setText("中石化");
        assertEquals("中石化", info.getStation());

        // Choice 1 is the second vehicle the server returns. The row keeps the shown plate and its
        // data id, here 2, and both are copied into the info object.
        pick(value(list, 0), 1);
        assertEquals("豫F67890", ((TextView) item(list, 0).getContentView()).getText().toString());
        assertEquals("2", item(list, 0).getDataID());
        assertEquals("豫F67890", info.getVehi());
        assertEquals("2", info.getVehi_id());

        // the Button item has ItemId 0 (= Vehicle): a click must run the save listener and change nothing
        value(list, 9).performClick();
        // This toast comes from the save listener's own check, which shows that the click ran the
        // save and did not open the vehicle picker.
        assertEquals("请选择油料的类型！", ShadowToast.getTextOfLatestToast());
        assertEquals("豫F67890", info.getVehi());
    }

    @Test
    public void anImageItemReportsTheNameTheServerGaveTheUpload() throws Exception {
        CommonRecordActivity a = refuelingForm();
        ListView list = (ListView) a.findViewById(R.id.common_record_list);
        final RefuelingInfo info = ReflectionHelpers.getField(a, "mInfo");
        // Both permissions are granted up front so that the image item's picker flow is not held
        // back by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(a.getCacheDir(), "ticket.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 8x8 PNG, so this file decodes to a bitmap, unlike the text file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        File notes = new File(a.getCacheDir(), "ticket.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("92# 7.50".getBytes("UTF-8"));
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: a file that is no image decodes to null

        // The text file goes first and is ignored. Only the photo that follows it is uploaded.
        for (File picked : new File[]{notes, photo}) { // a file that is not an image is passed over
            value(list, 8).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 从相册选择
            ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, album.intent.getAction());
            // Returns the picked file as the result, the way a gallery would.
            shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }

        // The upload finishes asynchronously, and the image name is filled in only once the server
        // answers.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !info.getImg().isEmpty();
            }
        });
        // The stored name matches exactly one image row, so the item holds the server's name and
        // not the local file name.
        assertEquals(1, StubServer.query("select name from image_store where name=?", info.getImg()).size());
    }

    @Test
    public void theSwitchReportsTrueAndFalse() throws Exception {
        TaskApplyActivity a = Robolectric.buildActivity(TaskApplyActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.task_apply_list);
        int rows = list.getAdapter().getCount();

        // Position 7 is the switch. Turning it on inserts one row after it, at position 8. Turning
        // it off removes that row again and restores the old count.
        value(list, 7).performClick();
        assertEquals(rows + 1, list.getAdapter().getCount());
        assertEquals("自驾人", item(list, 8).getLable());

        value(list, 7).performClick();
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void aShowValueTheScreenWroteSurvivesTheRowBeingMadeAgain() throws Exception {
        DriverRegActivity a = Robolectric.buildActivity(DriverRegActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.driver_reg_list);
        // Builds row 1 once, so the read at the end is of a row made for the second time.
        value(list, 1);

        pick(value(list, 0), 0); // 张伟: DriverRegActivity writes his department into the Show item's view
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) item(list, 1).getContentView()).getText().length() > 0;
            }
        });
        String dept = ((TextView) item(list, 1).getContentView()).getText().toString();

        // value builds the row again with no convert view. The text must still equal what the
        // screen wrote, which proves that the item keeps the value and not only the old view.
        assertEquals(dept, ((TextView) value(list, 1)).getText().toString());
    }

    private static CommonRecordActivity refuelingForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonRecordActivity.class)
                .putExtra("info", new RefuelingInfo("加油登记"));
        return Robolectric.buildActivity(CommonRecordActivity.class, intent).setup().get();
    }

    /**
     * Every adapter entry is cast to InputItem, and the cast fails for any other kind of entry.
     */
    static InputItem item(ListView list, int position) {
        return (InputItem) list.getAdapter().getItem(position);
    }

    // makes the row, as the list does, and gives its value view
    static View value(ListView list, int position) {
        // getView with a null convert view makes a fresh row and attaches it to the item as its
        // content view, which is read next.
        list.getAdapter().getView(position, null, list);
        return item(list, position).getContentView();
    }

    // taps a Select item and picks the given choice of its list once the server's rows are in
    static void pick(View select, int choice) throws Exception {
        select.performClick();
        // The choices sit in a dialog, and its list is found by walking the dialog's view tree.
        final ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return choices.getAdapter().getCount() > 0;
            }
        });
        // The chosen row is built and clicked through the adapter instead of being looked up on
        // screen.
        choices.getAdapter().getView(choice, null, choices).performClick();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        // The loop condition also ends at once for a leaf view that is not a ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten-second deadline. Each pass runs queued main-thread work, then sleeps 10 ms so worker
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
