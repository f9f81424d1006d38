/*
 * Lets the user record Wi-Fi signal quality at spots on a floor plan by holding a finger still,
 * and edit the recorded points. The overlay's touch listener stores the active finger's screen
 * position, a pinch changes zoom, and two-finger drags move the offset; computeWorldPoint turns
 * the screen position into plan coordinates. Each updateClock call advances a scan cycle:
 * onTouchDown arms it, updateClock waits for the finger to settle, checks the free-tier limit and
 * calls scanWifi, then finishScan writes the measurements or cancelScan drops them, and a
 * calm-down banner follows. Lifting the last finger selects the nearest stored point. Background
 * rotation runs on an AsyncTask, and a thumbnail is saved on leaving if the data changed.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.pelnolor.heatmap.R;
import info.pelnolor.heatmap.model.TimedPoint;
import info.pelnolor.heatmap.model.WifiNetwork;
import info.pelnolor.heatmap.view.RunHandView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RunHandFragment extends BaseFragment {

    /**
     * Rotates a bitmap a quarter turn on a worker thread and writes it over the session's
     * background file. The result is passed back through the outer background field, not the
     * return value, and onPostExecute hands control back on the UI thread.
     */
    public class RotateBackgroundTask extends AsyncTask<Bitmap, Void, Void> {

        private boolean clockwise = true;

        public RotateBackgroundTask(boolean clockwise) {
            this.clockwise = clockwise;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Bitmap... params) {

            Matrix matrix = new Matrix();
            // 270 degrees is a quarter turn the other way, so both directions use the same
            // rotation path.
            if (clockwise)
                matrix.postRotate(90);
            else
                matrix.postRotate(270);
            try {
                // The field is written here on the worker thread and read in onPostExecute. If
                // this or the write throws, the field is cleared and nothing is rotated.
                background = Bitmap.createBitmap(params[0], 0, 0, params[0].getWidth(), params[0].getHeight(), matrix, true);
                // Same path that rotateBackground and onCreateView read, so the next load sees the
                // rotated image.
                File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 85 has no effect here.
                    background.compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                }
            } catch (Exception e) {
                background = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs even when doInBackground failed, so the working banner and the
            // backgroundLoading flag are cleared in every case.
            onBackgroundRotated(clockwise);
        }
    }

    /**
     * Blocks a second premium dialog while one is open; updateClock can reach showPremiumDialog
     * again on each call while the limit is hit, and the dismiss listener clears this.
     */
    private boolean premiumShown = false;

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor is relative to the last gesture event, so repeated multiplies give
            // the total pinch; for example, zoom 4 times 1.5 gives 6, clamped to 5. The view only
            // picks up the new zoom when applyPan calls setScale.
            zoom *= detector.getScaleFactor();
            zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
            return true;
        }
    }

    AlertDialog.Builder premiumDialog;

    Button homeButton;
    Button wifiButton;
    Button rotateClockButton;
    Button rotateAnticlockButton;
    Button finishButton;
    LinearLayout workingLayout;
    LinearLayout scanningLayout;
    LinearLayout calmDownLayout;

    /**
     * True from the end of a scan until lastScanTime is more than 2000 ms old, while the calm-down
     * layout is showing; updateClock clears it.
     */
    private boolean calmingDown = false;

    // Point editing.
    LinearLayout pointButtons;
    Button removePointButton;
    Button closePointButton;

    // Thumbnail tracking.
    boolean thumbnailPending = false;

    // Time of the last scan, used for throttling.
    public long lastScanTime = 0;

    /**
     * Set by rotateBackground until onBackgroundRotated runs; while set, repeat rotation taps and
     * onTouchDown are ignored.
     */
    private boolean backgroundLoading = false;

    /**
     * The session's channel list from the database, loaded in onCreateView; it feeds the label,
     * the selection dialog and measureAllAt.
     */
    private ArrayList<WifiNetwork> scanResults;

    /**
     * scanning is set by onTouchDown and means a scan is waiting for the finger to hold still;
     * pausing is set once scanWifi has been called and holds until finishScan or cancelScan. While
     * pausing, updateClock stops counting stable frames and lifting the finger selects no point.
     */
    private boolean scanning = false;
    private boolean pausing = false;
    RunHandView runHandView;
    RelativeLayout heatMapOverlay;
    /**
     * Screen pixels per plan unit; computeWorldPoint divides by it.
     */
    private float zoom = 1.0f;
    private ScaleGestureDetector scaleDetector;
    /**
     * pointerCount is taken from each event and lowered on up events, so it counts the fingers
     * still down; lastPointerCount lets syncPointerState react once per change.
     */
    private int pointerCount = 0;
    private int lastPointerCount = 0;
    private int activePointerId = -1; // Track which finger is active
    TextView wifiText;
    /**
     * Channel id shown in the view and written to the database by setSelectedWifi.
     */
    private long selectedWifiId = 0;
    /**
     * Screen position of the active finger, updated by the touch listener.
     */
    float touchX = 0, touchY = 0;

    /**
     * Plan coordinates of touchX/touchY as last worked out by computeWorldPoint.
     */
    float pointX = 0, pointY = 0;

    // Selected point state.
    TimedPoint selectedPoint;

    /**
     * Plan position sampled on the previous updateClock call and the number of calls since arming;
     * together they decide when the finger is still enough to scan.
     */
    float lastPointX = 0, lastPointY = 0;
    int stableFrames = 0;

    /**
     * Selection shown as a highlight and by the point buttons; selectedPointId is what removePoint
     * deletes.
     */
    boolean hasSelectedPoint = false;
    float selectedX = 0, selectedY = 0;
    long selectedPointId = 0;

    float panX = 0, panY = 0;

    /**
     * Accumulated two-finger drag in screen pixels, subtracted in computeWorldPoint and passed to
     * setOffset.
     */
    float offsetX = 0, offsetY = 0;

    /**
     * Written by RotateBackgroundTask and read in onBackgroundRotated.
     */
    public Bitmap background;
    /**
     * Built by showWifiDialog in dialog order, so the position the user picks indexes wifiIds
     * directly in selectWifi.
     */
    public long[] wifiIds;
    public long[] dialogWifiIds;
    public CharSequence[] wifiLabels;

    /** Clear the selected point. */
    private void clearPoint() {
        // Only the flag, the coordinates and the button row are reset; selectedPointId and the
        // view highlight keep their values.
        hasSelectedPoint = false;
        selectedX = 0;
        selectedY = 0;
        updatePointButtons();
    }

    /** Mark that the floor changed. Thumbnail will be saved on finish/home. */
    private void requestThumbnail() {
        // Set by removePoint and measureAllAt; finishRun and goHome save a thumbnail only when it
        // is set.
        thumbnailPending = true;
    }

    /**
     * With exactly one finger down, refreshes the world point and shows the marker; otherwise
     * hides it. When the finger count changes and drops to zero outside a pending scan, the
     * nearest point at the last single-finger position is selected. ACTION_UP only lowers the
     * count, so that selection happens on the next call from updateClock; a change from 2 to 1
     * only redraws.
     */
    private void syncPointerState() {
        if (pointerCount == 1) {
            computeWorldPoint();
            runHandView.setMarker(true, pointX, pointY);
        } else {
            runHandView.setMarker(false, 0, 0);
        }
        // Comparing with lastPointerCount makes each change act once, even though updateClock
        // calls this again and again.
        if (lastPointerCount != pointerCount) {
            // Select point only when last finger leaves and not during scanning.
            if (pointerCount == 0 && !pausing)
                selectPointAt(pointX, pointY);
            lastPointerCount = pointerCount;
            refreshView(false);
        }
    }

    /**
     * Shows the SSID of the selected channel, the BSSID in brackets when the SSID is null or
     * empty, or "-" when both are missing; the label stays empty when the id is not in the list.
     */
    private void updateWifiLabel() {
        String name = "";
        if (scanResults != null && scanResults.size() > 0) {
            for (int i = 0; i < scanResults.size(); i++) {
                if (scanResults.get(i).getId() == selectedWifiId) {
                    name = scanResults.get(i).getSsid();
                    if (name == null) name = "";
                    if (name.length() == 0) {
                        if (scanResults.get(i).getBssid() != null)
                            name = "[" + scanResults.get(i).getBssid() + "]";
                        else
                            name = "-";
                    }
                    break;
                }
            }
        }
        wifiText.setText(name);
    }

    private void updatePointButtons() {
        if (hasSelectedPoint)
            pointButtons.setVisibility(View.VISIBLE);
        else
            pointButtons.setVisibility(View.GONE);
    }

    private void removePoint() {
        requestThumbnail();
        mainActivity.database.deleteItem(
                mainActivity.session.activeWifiChannel,
                selectedPointId);
        hasSelectedPoint = false;
        selectedPointId = 0;
        selectedX = 0;
        selectedY = 0;
        updatePointButtons();
        updateRunHandView();
        refreshView(true);
    }

    private void showWifiDialog() {
        // Nothing is shown when the session has no channels.
        if (scanResults.size() > 0) {
            int count = scanResults.size();
            wifiIds = new long[count];
            CharSequence[] labels = new CharSequence[count];
            // cnt moves in step with i, so the copy below keeps the list order and the arrays have
            // the same length as scanResults.
            int cnt = 0;
            for (int i = 0; i < count; i++) {
                wifiIds[cnt] = scanResults.get(i).getId();
                labels[cnt] = scanResults.get(i).getSsid() + " [" + scanResults.get(i).getBssid() + "]";
                cnt++;
            }
            dialogWifiIds = new long[cnt];
            wifiLabels = new CharSequence[cnt];
            // The entry matching the current channel is preselected; with no match the first entry
            // is.
            int index = 0;
            for (int i = 0; i < cnt; i++) {
                dialogWifiIds[i] = wifiIds[i];
                wifiLabels[i] = labels[i];
                if (dialogWifiIds[i] == selectedWifiId)
                    index = i;
            }
            AlertDialog.Builder searchDialog = new AlertDialog.Builder(getActivity());
            searchDialog.setTitle(R.string.main_select_wifi);
            searchDialog.setCancelable(true);
            searchDialog.setSingleChoiceItems(wifiLabels, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // item is the position in wifiLabels, which lines up with wifiIds.
                    selectWifi(item);
                    dialog.dismiss();
                }
            });
            searchDialog.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            searchDialog.show();
        }
    }

    private void selectWifi(int position) {
        // Positions outside the last built wifiIds are ignored.
        if (position >= 0 && position < wifiIds.length) {
            setSelectedWifi(wifiIds[position]);
            refreshView(true);
        }
    }

    /**
     * The value passed is a channel id taken from wifiIds.
     */
    private void setSelectedWifi(long ssid) {
        selectedWifiId = ssid;
        // Save current Wi-Fi immediately.
        mainActivity.database.setActiveWifiChannel(mainActivity.sessionId, selectedWifiId);

        // Refresh session data.
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);

        updateWifiLabel();
    }

    /** Find a point near world coordinates and show buttons if found. */
    private void selectPointAt(float wx, float wy) {
        selectedX = wx;
        selectedY = wy;

        // Hit test: the threshold is a tenth of the view width in world units.
        float threshold = (float) (runHandView.getWidth() / zoom / 10);
        selectedPoint = mainActivity.database.findNearestItem(
                mainActivity.session.activeWifiChannel,
                selectedX,
                selectedY,
                threshold);
        // An id of 0 counts as no hit.
        if (selectedPoint != null && selectedPoint.id > 0) {
            hasSelectedPoint = true;
            // removePoint passes this id to deleteItem.
            selectedPointId = selectedPoint.id;
            // The highlight snaps to the stored point rather than the touch position.
            selectedX = selectedPoint.x;
            selectedY = selectedPoint.y;
        } else {
            hasSelectedPoint = false;
            selectedPointId = 0;
            selectedX = 0;
            selectedY = 0;
        }

        updateRunHandView();
        updatePointButtons();
        refreshView(true);
    }

    private void finishRun() {
        // Runs before openView, which leaves this screen, so the view can still be drawn.
        if (thumbnailPending) {
            saveThumbnail(mainActivity.sessionId);
        }
        mainActivity.openView();
    }

    private void updateRunHandView() {
        runHandView.setHighlight(hasSelectedPoint,
                selectedX,
                selectedY);
    }

    /**
     * Inserts one row per session channel at the same plan position. Each channel's quality is
     * copied from the entry in mainActivity.networks with the same BSSID, or 0 when none matches;
     * for example, with three channels and only two seen, the third gets quality 0. Any exception
     * stops the remaining inserts without a message, but the view is still rebuilt.
     */
    public void measureAllAt(float wx, float wy) {
        try {
            if (scanResults.size() > 0) {
                for (WifiNetwork wn : scanResults) {
                    // Find quality from latest scan.
                    int quality = 0;
                    if (mainActivity.networks.size() > 0) {
                        for (WifiNetwork cw : mainActivity.networks) {
                            if (wn.getBssid().equals(cw.getBssid())) {
                                quality = cw.getQuality();
                                break;
                            }
                        }
                    }
                    requestThumbnail();
                    mainActivity.database.insertItem(
                            mainActivity.sessionId,
                            wn.getId(),
                            wx,
                            wy,
                            quality);
                }
            }
        } catch (Exception e) {

        }
        refreshView(true);
    }

    /**
     * Reads the stored background and hands it to RotateBackgroundTask; the working banner stays
     * up until onBackgroundRotated.
     */
    public void rotateBackground(boolean clockwise) {
        // Ignores taps while a rotation is in flight, until the rotation ends.
        if (backgroundLoading) return;
        backgroundLoading = true;

        workingLayout.setVisibility(View.VISIBLE);

        try {
            File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
            // Without a stored background, or on an exception, control falls through and clears
            // the wait below.
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                new RotateBackgroundTask(clockwise).execute(bitmap);
                return;
            }
        } catch (Exception e) {
        }
        // Nothing to rotate: end the wait here, as onBackgroundRotated would.
        workingLayout.setVisibility(View.GONE);
        backgroundLoading = false;
    }

    /**
     * When the task produced a bitmap, shows it and rotates the stored point positions using the
     * rotated image's width and height, so the points stay over the same parts of the plan.
     */
    public void onBackgroundRotated(boolean clockwise) {
        if (background != null) {
            runHandView.setImage(background);
            mainActivity.database.rotatePositions(mainActivity.sessionId, background.getWidth(), background.getHeight(), clockwise);
        }

        refreshView(true);

        runHandView.invalidate();

        workingLayout.setVisibility(View.GONE);

        backgroundLoading = false;
    }

    public void goHome() {
        if (thumbnailPending) {
            saveThumbnail(mainActivity.sessionId);
        }
        mainActivity.openHome();
    }

    /**
     * Pass true after the stored data changes, so samples and the heat overlay are reloaded; false
     * only sets the channel and redraws, which is enough for pan and zoom.
     */
    public void refreshView(boolean rebuild) {
        runHandView.setWifiChannel(mainActivity.sessionId, selectedWifiId);
        if (rebuild) {
            runHandView.reloadSamples();
            runHandView.rebuildOverlay();
        }
        runHandView.invalidate();
    }

    /**
     * Two-finger drag path: pushes zoom, last touch position and offset to the view, then updates
     * the marker state.
     */
    public void applyPan() {
        panX = touchX;
        panY = touchY;
        runHandView.setScale(zoom, panX, panY);
        runHandView.setOffset(offsetX, offsetY);
        refreshView(false);
        syncPointerState();
    }

    /** Called on single-finger move. */
    public void onSingleDrag() {
        syncPointerState();
        runHandView.invalidateThrottled();
    }

    public void showPremiumDialog() {
        if (premiumShown) return;
        mainActivity.getActivityContext();
        // Assigns the inherited context field to the activity.
        context = mainActivity;
        premiumDialog = new AlertDialog.Builder(mainActivity, R.style.MyDialogTheme);
        premiumDialog.setTitle(R.string.main_new_premium_title);
        premiumDialog.setMessage(R.string.main_new_premium_text);
        premiumDialog.setPositiveButton(R.string.main_new_premium_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mainActivity.openPremium();
            }
        });
        premiumDialog.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Clears the guard on any close, so the dialog can be shown again later.
            @Override
            public void onDismiss(DialogInterface dialog) {
                premiumShown = false;
            }
        });
        premiumShown = true;
        premiumDialog.create();
        premiumDialog.show();
    }

    /**
     * Inverse of the view transform: screen minus offset, divided by zoom. For example, touch 300,
     * offset 100 and zoom 2 give 100.
     */
    public void computeWorldPoint() {
        pointX = (touchX - offsetX) / zoom;
        pointY = (touchY - offsetY) / zoom;
    }

    // Save thumbnail for given sessionId.
    public void saveThumbnail(long sessionId) {
        File dir = new File(mainActivity.getFilesDir() + "/thumb");
        if (!dir.exists())
            dir.mkdirs();

        Bitmap result = Bitmap.createBitmap(runHandView.width, runHandView.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Lays the view out at its current bounds before drawing it off screen.
        runHandView.layout(runHandView.getLeft(),
                runHandView.getTop(),
                runHandView.getRight(),
                runHandView.getBottom());
        runHandView.draw(canvas);

        // Downscale to small thumbnail.
        if (result.getWidth() > 200 || result.getHeight() > 200) {
            // The smaller ratio keeps both sides within 200: 1000x600 gives min(0.2, 0.333) = 0.2,
            // so 200x120.
            float scale = Math.min(200f / result.getWidth(), 200f / result.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            result = Bitmap.createBitmap(result, 0, 0,
                    result.getWidth(), result.getHeight(),
                    matrix, true);
        }

        try {
            File file = new File(mainActivity.getFilesDir() + "/thumb", "th-" + sessionId + ".png");
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Called once the view has been set up.
    public void onViewReady() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement FragmentCallback, or this cast throws ClassCastException.
        this.callback = (FragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /** Handle touch down — start scanning (throttled). */
    public void onTouchDown() {
        if (backgroundLoading) return;
        runHandView.pointAt(touchX, touchY);
        computeWorldPoint();

        if (pointerCount == 1) {
            // Start scanning only if not paused, not already scanning,
            // and throttle interval has passed (2 sec).
            if (!pausing && !scanning && (lastScanTime + 2000) < currentMillis()) {
                scanning = true;
                lastPointX = pointX;
                lastPointY = pointY;
                lastScanTime = currentMillis();
                stableFrames = 0;
                pausing = false;
            }
        }
    }

    /** Accept the current scan and record measurements at the current point. */
    public void finishScan() {
        if (scanning) {
            clearPoint();
            pausing = false;
            lastScanTime = currentMillis();
            computeWorldPoint();
            mainActivity.vibrate();
            measureAllAt(pointX, pointY);
            scanningLayout.setVisibility(View.GONE);
            calmDownLayout.setVisibility(View.VISIBLE);
            calmingDown = true;
            scanning = false;
        }
    }

    /** Cancel scanning. */
    public void cancelScan() {
        // Records nothing and leaves lastScanTime at the value set by onTouchDown, so the
        // calm-down banner closes 2000 ms after arming, which may already have passed.
        if (scanning) {
            pausing = false;
            scanningLayout.setVisibility(View.GONE);
            calmDownLayout.setVisibility(View.VISIBLE);
            calmingDown = true;
            scanning = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_runhand, container, false);
        getActivity().setTitle(R.string.nd_item_runhand);
        mainActivity.invalidateOptionsMenu();

        thumbnailPending = false;

        // The session and channel list must be loaded before updateWifiLabel, which reads
        // selectedWifiId and scanResults.
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);
        scanResults = mainActivity.database.getWifiChannels(mainActivity.sessionId);

        if (mainActivity.session != null) {
            selectedWifiId = mainActivity.session.getActiveWifiChannel();
        }

        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());

        homeButton = rootView.findViewById(R.id.runhand_btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        wifiButton = rootView.findViewById(R.id.runhand_btn_wifi);
        finishButton = rootView.findViewById(R.id.runhand_btn_finish);
        wifiText = rootView.findViewById(R.id.runhand_tv_wifi);
        updateWifiLabel();

        rotateClockButton = rootView.findViewById(R.id.runhand_btn_rotate_clock);
        rotateClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateBackground(true);
            }
        });
        rotateAnticlockButton = rootView.findViewById(R.id.runhand_btn_rotate_anticlock);
        rotateAnticlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateBackground(false);
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiDialog();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRun();
            }
        });

        pointButtons = rootView.findViewById(R.id.runhand_btn_point_buttons);
        removePointButton = rootView.findViewById(R.id.runhand_btn_remove_point);
        removePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePoint();
            }
        });
        closePointButton = rootView.findViewById(R.id.runhand_btn_close_point);
        closePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPoint();
            }
        });

        workingLayout = rootView.findViewById(R.id.linear_layout_working);
        scanningLayout = rootView.findViewById(R.id.linear_layout_scanning);
        calmDownLayout = rootView.findViewById(R.id.linear_layout_calm_down);

        runHandView = rootView.findViewById(R.id.run_hand_view);
        // The view gets the activity before refreshView, which makes it reload samples.
        runHandView.setMainActivity(mainActivity);

        File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            runHandView.setImage(bitmap);
        }

        runHandView.setVisibility(View.VISIBLE);
        refreshView(true);

        heatMapOverlay = rootView.findViewById(R.id.heat_map_over);
        heatMapOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the pinch detector first, so zoom changes alongside the
                // panning below.
                scaleDetector.onTouchEvent(event);
                // On up events this count still includes the finger being lifted, hence the
                // decrements below.
                pointerCount = event.getPointerCount();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        int index = event.getActionIndex();
                        touchX = event.getX(index);
                        touchY = event.getY(index);
                        activePointerId = event.getPointerId(0);
                        onTouchDown();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        if (pointerCount >= 2) {
                            // Pan with two fingers — use only active pointer.
                            int pointerIndex = event.findPointerIndex(activePointerId);
                            float x = event.getX(pointerIndex);
                            float y = event.getY(pointerIndex);
                            // The offset moves by the active finger's change since the last event,
                            // so an extra finger does not make the plan jump.
                            offsetX += x - touchX;
                            offsetY += y - touchY;
                            touchX = x;
                            touchY = y;
                            applyPan();
                        } else {
                            int pointerIndex = event.findPointerIndex(activePointerId);
                            touchX = event.getX(pointerIndex);
                            touchY = event.getY(pointerIndex);
                            onSingleDrag();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        pointerCount--;
                        int upIndex = event.getActionIndex();
                        int upPointerId = event.getPointerId(upIndex);
                        if (upPointerId == activePointerId) {
                            // Active finger lifted — switch to the other pointer.
                            int newPointerIndex = (upIndex == 0) ? 1 : 0;
                            touchX = event.getX(newPointerIndex);
                            touchY = event.getY(newPointerIndex);
                            activePointerId = event.getPointerId(newPointerIndex);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        activePointerId = -1;
                        pointerCount--;
                        // point selected in syncPointerState via lastPointerCount
                        break;
                    // Only the finger id is reset; pointerCount keeps the event's count.
                    case MotionEvent.ACTION_CANCEL:
                        activePointerId = -1;
                        break;
                }
                return true;
            }
        });

        onViewReady();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void updateClock() {
        super.updateClock();
        if (busy) return;
        if (mainActivity == null) return;

        syncPointerState();

        busy = true;

        if (scanning && !pausing) {
            // Wait stabilization, then check Premium/limit, then scan.
            stableFrames++;
            if (stableFrames > 3 && pointerCount == 1) {
                computeWorldPoint();
                // Manhattan distance in plan units: a move from (100,100) to (120,140) gives 20 +
                // 40 = 60, which resets the count.
                float distance = Math.abs(lastPointX - pointX) + Math.abs(lastPointY - pointY);
                lastPointX = pointX;
                lastPointY = pointY;

                if (distance < 50) {
                    // Check Premium and point limit before scanning.
                    boolean allowed = true;
                    // Free users are stopped at 15 stored items for the session; scanning stays
                    // armed, so this check runs again while the finger stays still.
                    if (!mainActivity.isPremium()) {
                        int pointsCount = mainActivity.database.countWifiChannelItems(mainActivity.sessionId);
                        if (pointsCount >= 15) {
                            showPremiumDialog();
                            allowed = false;
                        }
                    }
                    if (allowed) {
                        // Setting pausing stops this branch until finishScan or cancelScan ends
                        // the scan.
                        pausing = true;
                        scanningLayout.setVisibility(View.VISIBLE);
                        mainActivity.scanWifi();
                    }
                } else {
                    stableFrames = 0;
                }
            }
        } else if (calmingDown) {
            if ((lastScanTime + 2000) < currentMillis()) {
                calmDownLayout.setVisibility(View.GONE);
                calmingDown = false;
            }
        }

        busy = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one update at once so the pointer and banner state are correct on return to the
        // screen.
        updateClock();
    }
}
