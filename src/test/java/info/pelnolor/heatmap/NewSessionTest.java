/*
 * Drives the new-session form from the home screen's New button through network scanning, network
 * selection, the hand/GPS choice, starting a run and picking a background image. Networks are put
 * in range with inRange and reach the form only after the scan clock runs, which is why opening is
 * followed by idle(1000). Checks read the session rows that the form writes to sess and sess_wc,
 * keyed by activity.sessionId. The background tests answer the camera or gallery request with a
 * result and then wait for the scaled image to appear under bg/.
 */
package info.pelnolor.heatmap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import info.pelnolor.heatmap.fragment.NewSessionFragment;
import info.pelnolor.heatmap.fragment.RunHandFragment;
import info.pelnolor.heatmap.model.HeatmapSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewSessionTest extends AppTest {

    /** Opens the new-session screen with two networks in range and lets the clock scan them. */
    private void openWithNetworks() {
        // Two networks with different MACs and levels give the selection dialog two entries in a
        // known order.
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50), network("Lab", "aa:aa:aa:aa:aa:02", -70));
        click(R.id.main_btn_new);
        idle(1000);
    }

    private int storedNetworks() {
        return count("select count(*) from sess_wc where idsess=?", activity.sessionId);
    }

    @Test
    public void formWaitsForTheFirstScan() {
        click(R.id.main_btn_new);
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.main_scanning).getVisibility());
        assertEquals(View.GONE, view(R.id.main_ll_rest).getVisibility());

        // The second network has an empty name and MAC, and the expected network count of 1 shows
        // that such an entry is not kept.
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50), network("", "", -40));
        // 6000 ms is allowed so that at least one scan runs after the networks are put in range.
        idle(6000);
        assertEquals(1, activity.networks.size());
        assertEquals(View.GONE, view(R.id.main_scanning).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.main_ll_rest).getVisibility());
    }

    @Test
    public void tickingANetworkStoresItAndUntickingRemovesIt() {
        openWithNetworks();
        click(R.id.main_select_wifi);
        ListView list = dialog().getListView();
        assertEquals(2, list.getCount());
        // A dialog entry is the network name followed by its MAC in square brackets.
        assertEquals("Office [aa:aa:aa:aa:aa:01]", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Each tick writes a sess_wc row at once, before the dialog is confirmed.
        clickDialogItem(0);
        clickDialogItem(1);
        assertEquals(2, storedNetworks());
        // Clicking the first entry again unticks Office, so only Lab's row with MAC ending 02
        // remains.
        clickDialogItem(0);
        assertEquals(1, storedNetworks());
        assertEquals(1, count("select count(*) from sess_wc where idsess=? and mac=?", activity.sessionId, "aa:aa:aa:aa:aa:02"));
    }

    @Test
    public void gpsRadioRevertsToHand() {
        openWithNetworks();
        // Choosing GPS is refused: the hand radio is checked again and a message dialog explains
        // why.
        click(R.id.new_radio_gps);
        assertTrue(((RadioButton) view(R.id.new_radio_hand)).isChecked());
        assertFalse(((RadioButton) view(R.id.new_radio_gps)).isChecked());
        assertEquals(activity.getString(R.string.main_new_gps_text_tmp), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(R.id.new_radio_hand);
        assertEquals(View.VISIBLE, view(R.id.main_ll_hand).getVisibility());
        assertFalse(activity.useGps);
    }

    @Test
    public void startNeedsANetworkThenOpensTheHandRun() {
        openWithNetworks();
        ((EditText) view(R.id.new_et_title)).setText("Second floor");
        click(R.id.new_btn_start);
        assertEquals(activity.getString(R.string.main_new_select_wifi_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(screen() instanceof NewSessionFragment);
        assertEquals("Second floor", activity.database.getSession(activity.sessionId).name);
        dialog().dismiss();

        click(R.id.main_select_wifi);
        // Both networks are ticked, in reverse order, before the dialog is confirmed with its
        // positive button.
        clickDialogItem(1);
        clickDialogItem(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(R.id.new_btn_start);

        assertTrue(screen() instanceof RunHandFragment);
        HeatmapSettings session = activity.database.getSession(activity.sessionId);
        // After starting, the session's active channel is the session's first stored channel.
        assertEquals(activity.database.getFirstWifiChannelId(activity.sessionId), session.activeWifiChannel);
        assertEquals(1, count("select started from sess where _id=?", activity.sessionId));
        // Starting also marks this session as the enabled one.
        assertEquals(activity.sessionId, activity.database.getEnabledSessionId());
        assertFalse(session.usesGps());
    }

    private static void writeImage(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The image is filled with one colour and written as JPEG whatever the file name says.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private File background() {
        // The scaled background is stored as bg- plus the session id under the app's files
        // directory, so it is only known once a session exists.
        return new File(activity.getFilesDir(), "bg/bg-" + activity.sessionId + ".png");
    }

    private void assertBackgroundFits(int width, int height) throws Exception {
        // Waits until the file exists and the working overlay is hidden, so the file is complete
        // before its size is read.
        waitFor(() -> background().exists() && view(R.id.linear_layout_working).getVisibility() == View.GONE);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reading bounds only gives width and height without decoding the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(background().getPath(), o);
        assertEquals(width, o.outWidth);
        assertEquals(height, o.outHeight);
    }

    /** A cancelled picker leaves the form usable and saves nothing, not even an older photo. */
    private void assertCancelLeavesNoBackground(Intent request) throws Exception {
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The short sleep and idle(0) give any background work started by the result time to
        // finish before the checks.
        Thread.sleep(300);
        idle(0);
        assertEquals(View.GONE, view(R.id.linear_layout_working).getVisibility());
        assertFalse(background().exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoBecomesTheBackground() throws Exception {
        openWithNetworks();
        click(R.id.new_btn_pick_background);
        clickDialogItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a URI from the app's own file provider rather than to a raw file
        // path.
        assertEquals("info.pelnolor.heatmap.fileprovider", output.getAuthority());

        // The photo file is written before the cancel, so the cancel check proves that an existing
        // photo is ignored when the user backs out.
        writeImage(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_photo.jpg"), 4100, 2100);
        assertCancelLeavesNoBackground(camera);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The 4100 by 2100 photo is scaled by 2000/4100, giving 2000 by about 1024.4, which
        // becomes 1024.
        assertBackgroundFits(2000, 1024);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageBecomesTheBackground() throws Exception {
        openWithNetworks();
        click(R.id.new_btn_pick_background);
        clickDialogItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Here the cancel comes before any image exists, and the picked image is then passed back
        // as a file URI in the result data.
        assertCancelLeavesNoBackground(pick);
        File image = new File(activity.getCacheDir(), "plan.jpg");
        writeImage(image, 1500, 2500);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // 1500 by 2500 scaled by 0.8 gives 1200 by 2000, so in both tests the longer side ends at
        // 2000 with the aspect ratio kept.
        assertBackgroundFits(1200, 2000);
    }
}
