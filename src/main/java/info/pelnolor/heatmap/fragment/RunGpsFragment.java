/*
 * Runs the live-run screen of a heat-map session: a map view under an overlay that turns touches
 * into pans, pinch zooms, point selection and Wi-Fi scans. Touch events update the screen
 * position, the pointer count and the pan offset, and applyTransform and onSingleDrag push these
 * into RunGpsView. The periodic updateClock watches a single resting finger and, after a few
 * steady ticks, asks the activity to scan; finishScan closes that cycle. When every finger lifts
 * outside a scan, the nearest stored sample on the active Wi-Fi channel is picked, and the user
 * can then delete or dismiss it. The run and pause buttons toggle the activity's foreground
 * service, a dialog switches the active channel in the database, and leaving through home or
 * finish after a deletion saves a PNG thumbnail of up to 200 pixels.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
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
import info.pelnolor.heatmap.view.RunGpsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RunGpsFragment extends BaseFragment {

    /**
     * Receives every overlay touch event first; its listener only multiplies scaleFactor, which
     * applyTransform later passes to the view.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Wi-Fi channels of the current session, loaded once in onCreateView; the label and the
     * selection dialog both search it by id.
     */
    private ArrayList<WifiNetwork> wiFiList;

    Button run_btn, pause_btn, btn_wifi, btn_finish, btn_home, btn_remove_point, btn_close_point;

    TextView wifi_tv;

    /**
     * Map zoom, kept between 0.1 and 5.0 by ScaleListener; screen offsets are divided by it to get
     * map coordinates.
     */
    private float scaleFactor = 1.f;
    /**
     * Pointers on the overlay, taken from each event and lowered by one on an up event, because
     * that event still counts the finger that is leaving.
     */
    private int countPointers = 0;
    /**
     * Pointer count seen by the last syncGpsMode call; a difference means a finger was added or
     * lifted.
     */
    private int countPointersOld = 0;
    /**
     * Id of the pointer whose position drives touchX and touchY; -1 until the first down event.
     */
    private int mActivePointerId = -1;

    /**
     * Database id of the chosen Wi-Fi channel; 0 until the session supplies one.
     */
    private long selectedWiFi = 0;

    LinearLayout pointButtons;

    public long[] wifi_ids;
    public CharSequence[] wifi_names;

    /**
     * Channel ids in dialog order, so that a dialog index maps back to an id in onWifiSelected.
     */
    public long[] values;


    RunGpsView runGpsView;

    /**
     * touchFlag is set while a single-finger hold is armed and being timed; scanning stays true
     * from the start of a Wi-Fi scan until finishScan.
     */
    private boolean touchFlag = false, scanning = false;


    /**
     * Set when a stored point is deleted; finishRun and goHome save a new thumbnail only when it
     * is true.
     */
    boolean mapChanged = false;

    /**
     * Screen position of the active pointer on the overlay, also used as the zoom pivot.
     */
    float touchX = 0, touchY = 0;
    /**
     * Drops the point selection and hides the remove and close buttons without touching the
     * database.
     */
    private void resetPoint() {
        pointSelected = false;
        pointX = 0;
        pointY = 0;
        updatePointButtons();
    }

    private void markMapChanged() {
        mapChanged = true;
    }

    /**
     * With exactly one finger down, shows a selection marker under it in map coordinates;
     * otherwise hides the marker. If the pointer count changed since the last call and fell to
     * zero outside a scan, the last map position is used to pick the nearest stored point. This
     * runs on every drag, transform and clock tick, so a lift is handled by whichever of these
     * comes next.
     */
    private void syncGpsMode() {
        if (countPointers == 1) {
            computeMapPosition();
            runGpsView.setSelection(true, mapX, mapY);
        } else {
            runGpsView.setSelection(false, 0, 0);
        }

        if (countPointersOld != countPointers) {
            if (countPointers == 0) {
                if (!scanning) {
                    pickPoint(mapX, mapY);
                }
            }
            countPointersOld = countPointers;
            // Redraws without reloading samples whenever the pointer count changes.
            refreshMap(false);
        }
    }
    /**
     * Starts the activity's foreground service, then sets the run and pause buttons from the
     * session state.
     */
    private void startRun() {
        mainActivity.startForegroundService();

        updateRunButtons();
    }

    private void pauseRun() {
        mainActivity.stopForegroundService();

        updateRunButtons();
    }

    /**
     * Shows the selected channel's SSID; if the SSID is null or empty, shows its BSSID in
     * brackets; if both are missing, shows "-". The label stays empty when the list is null or
     * empty or holds no channel with the selected id.
     */
    private void updateWifiLabel() {
        String wifiName = "";

        if (wiFiList != null && wiFiList.size() > 0) {
            for (int i = 0; i < wiFiList.size(); i++) {
                if (wiFiList.get(i).getId() == selectedWiFi) {
                    wifiName = wiFiList.get(i).getSsid();
                    if (wifiName == null) {
                        wifiName = "";
                    }
                    if (wifiName.length() == 0) {
                        if (wiFiList.get(i).getBssid() != null) {
                            wifiName = "[" + wiFiList.get(i).getBssid() + "]";
                        } else {
                            wifiName = "-";
                        }
                    }
                    // Stops at the first channel with a matching id.
                    break;
                }
            }
        }

        wifi_tv.setText(wifiName);
    }

    private void updateRunButtons() {
        // When session.isRunning() is true, only the pause button is visible. Otherwise only the run
        // button is.
        if (mainActivity.session.isRunning()) {
            run_btn.setVisibility(View.GONE);
            pause_btn.setVisibility(View.VISIBLE);
        } else {
            pause_btn.setVisibility(View.GONE);
            run_btn.setVisibility(View.VISIBLE);
        }
    }

    private void updatePointButtons() {
        if (pointSelected) {
            pointButtons.setVisibility(View.VISIBLE);
        } else {
            pointButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the selected sample from the session's active Wi-Fi channel, clears the selection
     * and its highlight, and reloads the samples so the heat map no longer includes it. Marking
     * the map as changed makes leaving the screen save a fresh thumbnail.
     */
    private void removePoint() {

        markMapChanged();
        mainActivity.database.deleteItem(mainActivity.session.activeWifiChannel, pointId);

        pointSelected = false;
        pointId = 0;
        pointX = 0;
        pointY = 0;

        updatePointButtons();
        updateGpsPoint();
        refreshMap(true);
    }

    /**
     * Lists every channel as "SSID [BSSID]" in a single-choice dialog with the current channel
     * checked, or the first row when none matches. Nothing is shown for an empty list. Tapping a
     * row applies it and closes the dialog.
     */
    private void showWifiDialog() {

        if (wiFiList.size() > 0) {

            // values keeps the ids for onWifiSelected; wifi_ids and wifi_names receive the same
            // ids and labels, and counter ends equal to the list size.
            values = new long[wiFiList.size()];
            CharSequence[] tempValues = new CharSequence[wiFiList.size()];
            int counter = 0;
            for (int i = 0; i < wiFiList.size(); i++) {
                values[counter] = wiFiList.get(i).getId();
                tempValues[counter] = wiFiList.get(i).getSsid() + " [" + wiFiList.get(i).getBssid() + "]";
                counter++;
            }

            wifi_ids = new long[counter];
            wifi_names = new CharSequence[counter];
            int sel = 0;
            for (int i = 0; i < counter; i++) {
                wifi_ids[i] = values[i];
                wifi_names[i] = tempValues[i];
                // If several rows shared the selected id, the last one would be checked.
                if (wifi_ids[i] == selectedWiFi) {
                    sel = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.main_select_wifi);
            builder.setCancelable(true);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onWifiSelected(which);
                    dialog.dismiss();
                }
            };
            builder.setSingleChoiceItems(wifi_names, sel, clickListener);
            // The empty listener still lets the close button dismiss the dialog, since alert
            // dialog buttons dismiss by default.
            DialogInterface.OnClickListener clickListenerClose = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            builder.setPositiveButton(R.string.close_string, clickListenerClose);
            builder.show();

        }

    }

    /**
     * Ignores indexes outside values, then stores the chosen channel and reloads its samples.
     */
    private void onWifiSelected(int which) {

        if (which >= 0 && which < values.length) {
            selectWiFi(values[which]);
            refreshMap(true);
        }
    }

    /**
     * Saves the channel as the session's active one before reloading the session, so later reads
     * of activeWifiChannel, used when picking and deleting points, return the new channel.
     */
    private void selectWiFi(long wiFiId) {
        selectedWiFi = wiFiId;
        mainActivity.database.setActiveWifiChannel(mainActivity.sessionId, wiFiId);
        // The session is reloaded so mainActivity.session reflects the saved choice.
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);
        updateWifiLabel();
    }

    TimedPoint selectedTp;

    /**
     * Finds the stored sample nearest to a map position on the active channel and selects it, or
     * clears the selection when none lies within range. On a match the selection snaps to the
     * sample and its id is kept for removePoint; in both cases the highlight, buttons and samples
     * are then refreshed.
     */
    private void pickPoint(float point_x, float point_y) {
        pointX = point_x;
        pointY = point_y;


        // The search radius is a tenth of the view width in map pixels. For example, a 1080 px wide
        // view at scale 2 gives 1080 / 2 / 10 = 54. Points are stored as longitude and latitude, so
        // the lift and the radius are turned into those before the search.
        float searchRange = (((float) runGpsView.getWidth() / scaleFactor) / 10f);
        PointF lonLat = runGpsView.lonLatAt(pointX, pointY);

        // The radius passed to the search is a longitude span: the longitude at the point shifted
        // right by searchRange, minus the longitude at the point.
        selectedTp = mainActivity.database.findNearestItem(mainActivity.session.activeWifiChannel, lonLat.x, lonLat.y, runGpsView.lonLatAt(pointX + searchRange, pointY).x - lonLat.x);


        if (selectedTp != null) {
            pointSelected = true;
            pointId = selectedTp.id;

            // Snaps the selection to the map pixel of the stored point.
            PointF pixel = runGpsView.pixelAt(selectedTp.x, selectedTp.y);
            pointX = pixel.x;
            pointY = pixel.y;
        } else {
            pointSelected = false;
            pointId = 0;
            pointX = 0;
            pointY = 0;
        }

        updateGpsPoint();
        updatePointButtons();
        refreshMap(true);
    }

    /**
     * Saves the thumbnail only if a point was deleted, then asks the activity to open the view
     * screen.
     */
    private void finishRun() {
        if (mapChanged) {
            saveThumbnail(mainActivity.sessionId);
        }

        mainActivity.openView();
    }

    private void updateGpsPoint() {
        runGpsView.setHighlight(pointSelected, pointX, pointY);
    }

    public void goHome() {

        if (mapChanged) {
            saveThumbnail(mainActivity.sessionId);
        }

        mainActivity.openHome();

    }

    public void onViewsBound() {
    }

    RelativeLayout heat_map_over;

    /**
     * Always points the view at the session and the selected channel. Only with add_new_data does
     * it reload samples and recompute tile bounds, which is needed after the channel or the stored
     * points change; plain pans and zooms pass false and only redraw.
     */
    public void refreshMap(boolean add_new_data) {
        runGpsView.setWifiChannel(mainActivity.sessionId, selectedWiFi);

        if (add_new_data) {

            runGpsView.reloadSamples();
            runGpsView.computeTileBounds();



        }

        runGpsView.invalidate();
    }


    LinearLayout linear_layout_calm_down;

    /**
     * Passes the zoom, pivoted on the current touch, and the pan offset to the view, keeping a
     * copy of the pivot in pivot_x and pivot_y. It then redraws and updates the selection marker;
     * it is called after every two-finger move.
     */
    public void applyTransform() {

        Log.d("mojebr", "mScaleFactor " + scaleFactor + " mPosX " + mPosX + " mPosY " + mPosY);

        float pivotX = pivot_x = touchX;
        float pivotY = pivot_y = touchY;

        runGpsView.setScale(scaleFactor, pivotX, pivotY);
        runGpsView.setOffset(mPosX, mPosY);

        refreshMap(false);

        syncGpsMode();

    }

    /**
     * Moves the selection marker under a single finger and requests a throttled redraw rather than
     * a full redraw for each move event.
     */
    public void onSingleDrag() {
        syncGpsMode();

        runGpsView.invalidateThrottled();
    }

    /**
     * Map position under the touch, updated by computeMapPosition; pickPoint uses the last value
     * when all fingers lift.
     */
    float mapX = 0, mapY = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales compound: gestures of 1.5 and then 2 give 3. The result is clamped, so 4
            // times 1.5 becomes 5.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

            return true;
        }
    }
    /**
     * Keeps repeated clock ticks from stacking premium dialogs; the dismiss listener clears it so
     * the dialog can appear again.
     */
    private boolean premiumDialogShown = false;
    AlertDialog.Builder premiumDialog;

    /**
     * Tells a non-premium user that the sample limit is reached and offers to open the premium
     * screen; the close button only dismisses.
     */
    public void showPremiumDialog() {
        if (premiumDialogShown) {
            return;
        }

        mainActivity.getActivityContext();
        context = mainActivity;

        premiumDialog = new AlertDialog.Builder(mainActivity, R.style.MyDialogTheme);
        premiumDialog.setTitle(R.string.main_new_premium_title);
        premiumDialog.setMessage(R.string.main_new_premium_text);

        premiumDialog.setPositiveButton(R.string.main_new_premium_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.openPremium();
            }
        });
        premiumDialog.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                premiumDialogShown = false;
            }
        });
        premiumDialogShown = true;
        premiumDialog.create();
        premiumDialog.show();
    }

    // converts the current touch position from screen to map coordinates
    public void computeMapPosition() {
        // Undoes the pan, then the zoom: touch 300, offset 100 and scale 2 give map x 100.
        mapX = (touchX - mPosX) / scaleFactor;
        mapY = (touchY - mPosY) / scaleFactor;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement FragmentCallback.
        callback = (FragmentCallback) activity;

    }

    LinearLayout scanning_layout;

    /**
     * Draws the map view into a bitmap of its size and shrinks it so the longer side is 200
     * pixels, keeping the aspect ratio. It writes the result as th-<session id>.png in the app's
     * thumb directory, overwriting any earlier file. A 1080 by 1920 view scales by min(200/1080,
     * 200/1920) = 0.104, to about 112 by 200; bitmaps no larger than 200 on either side are saved
     * unscaled. Write errors are printed, not thrown.
     */
    public void saveThumbnail(long session_id) {
        File rootDirectory = new File(mainActivity.getFilesDir() + "/thumb");
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }

        Bitmap bitmap = Bitmap.createBitmap(runGpsView.width, runGpsView.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Lays the view out at its current bounds before drawing it into the offscreen canvas.
        runGpsView.layout(runGpsView.getLeft(), runGpsView.getTop(), runGpsView.getRight(), runGpsView.getBottom());

        runGpsView.draw(canvas);

        if (bitmap.getWidth() > 200 || bitmap.getHeight() > 200) {
            float scaleX = 200f / bitmap.getWidth();
            float scaleY = 200f / bitmap.getHeight();
            float scale = Math.min(scaleX, scaleY);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        try {
            File file = new File(mainActivity.getFilesDir() + "/thumb", "th-" + session_id + ".png");

            try (FileOutputStream fOut = new FileOutputStream(file)) {

                // PNG is lossless, so the quality argument of 85 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Time of the last armed hold or finished scan. A new hold is armed only more than 2000 ms
     * later, and the calm-down notice stays visible until then.
     */
    public long lastMoveTime = 0;




    public RunGpsFragment() {
    }

    /**
     * When true, onTouchStart ignores new touches.
     */
    private boolean touch_locked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Map position at the last steadiness check of a hold, and the number of clock ticks since the
     * hold was armed.
     */
    float lastMapX = 0, lastMapY = 0;
    int counter = 0;



    /**
     * Marks the touch point in the view. For a single finger, outside a scan and with no hold
     * armed, it arms a new hold if more than 2000 ms have passed since lastMoveTime, recording
     * where the hold began and restarting the tick count for updateClock.
     */
    public void onTouchStart() {
        if (touch_locked) return;

        runGpsView.pointAt(touchX, touchY);

        computeMapPosition();


        if (countPointers == 1) {

            if (!scanning && !touchFlag) {
                if (lastMoveTime + 2000 < currentMillis()) {
                    touchFlag = true;

                    lastMapX = mapX;
                    lastMapY = mapY;

                    lastMoveTime = currentMillis();
                    counter = 0;
                    scanning = false;
                }
            }

        }



    }
    /** Ends the hold once the scan it asked for has answered, and starts the calm-down. */
    public void finishScan() {
        touchFlag = false;
        scanning = false;
        // Resetting lastMoveTime blocks new holds for the next 2000 ms, the same span during which
        // updateClock keeps the calm-down layout visible.
        lastMoveTime = currentMillis();
        scanning_layout.setVisibility(View.GONE);
        linear_layout_calm_down.setVisibility(View.VISIBLE);
        activeCalmDown = true;
    }

    /**
     * Selected sample's position in map pixels, snapped to the sample by pickPoint; 0, 0 when
     * nothing is selected.
     */
    float pointX = 0, pointY = 0;

    boolean pointSelected = false;

    /**
     * Database id of the selected sample, which removePoint deletes.
     */
    long pointId = 0;

    /**
     * Pan offset in screen pixels, added to by each two-finger move.
     */
    float mPosX = 0;
    float mPosY = 0;


    float pivot_x = 0, pivot_y = 0;

    /**
     * Reloads the session and its channels and wires the buttons. It then matches the foreground
     * service to the session's running state, loads the session's background image if one exists,
     * draws the samples and installs the overlay's touch handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_rungps, container, false);
        getActivity().setTitle(R.string.nd_item_rungps);
        mainActivity.invalidateOptionsMenu();

        // A new view starts unchanged, so leaving without a deletion writes no thumbnail.
        mapChanged = false;

        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);

        wiFiList = mainActivity.database.getWifiChannels(mainActivity.sessionId);

        if (mainActivity.session != null) {
            // The selected network id is taken from the session's active Wi-Fi channel.
            selectedWiFi = mainActivity.session.getActiveWifiChannel();
        }

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());


        btn_home = rootView.findViewById(R.id.runhand_btn_home);
        btn_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goHome();
            }
        });

        btn_wifi = rootView.findViewById(R.id.runhand_btn_wifi);

        btn_finish = rootView.findViewById(R.id.runhand_btn_finish);


        wifi_tv = rootView.findViewById(R.id.runhand_tv_wifi);
        updateWifiLabel();

        run_btn = rootView.findViewById(R.id.rungps_btn_run);
        run_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startRun();
            }
        });

        pause_btn = rootView.findViewById(R.id.rungps_btn_pause);
        pause_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseRun();
            }
        });

        // Calling startRun or pauseRun here matches the foreground service to the stored running
        // state.
        if (mainActivity.session.isRunning()) {
            startRun();
        } else {
            pauseRun();
        }

        updateRunButtons();

        btn_wifi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWifiDialog();
            }
        });

        btn_finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishRun();
            }
        });

        pointButtons = rootView.findViewById(R.id.runhand_btn_point_buttons);

        btn_remove_point = rootView.findViewById(R.id.runhand_btn_remove_point);
        btn_remove_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removePoint();
            }
        });

        btn_close_point = rootView.findViewById(R.id.runhand_btn_close_point);
        btn_close_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetPoint();
            }
        });

        scanning_layout = rootView.findViewById(R.id.linear_layout_scanning);
        linear_layout_calm_down = rootView.findViewById(R.id.linear_layout_calm_down);

        runGpsView = rootView.findViewById(R.id.run_gps_view);

        runGpsView.setMainActivity(mainActivity);

        {


            // The background is the file bg-<session id>.png in the app's bg directory; if the
            // file is absent, no image is set.
            File myBitmapFile = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");

            if (myBitmapFile.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(myBitmapFile.getAbsolutePath());
                runGpsView.setImage(myBitmap);
            }
        }

        runGpsView.setVisibility(View.VISIBLE);

        refreshMap(true);

        heat_map_over = rootView.findViewById(R.id.heat_map_over);

        heat_map_over.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The scale detector sees each event before the pan logic, so one two-finger move
                // can both zoom and pan.
                scaleDetector.onTouchEvent(ev);
                countPointers = ev.getPointerCount();


                final int action = ev.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Remember where we started (for dragging)
                        final int pointerIndex = ev.getActionIndex();
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        touchX = x;
                        touchY = y;
                        mActivePointerId = ev.getPointerId(0);

                        onTouchStart();

                        break;

                    case MotionEvent.ACTION_MOVE:
                        final int pointerIndex2;


                        // Two or more fingers pan the map by the active pointer's movement since
                        // the last event: moving from x 200 to 230 adds 30 to mPosX.
                        if (countPointers >= 2) {
                            pointerIndex2 = ev.findPointerIndex(mActivePointerId);
                            float x2 = ev.getX(pointerIndex2);
                            float y2 = ev.getY(pointerIndex2);

                            // Calculate the distance moved
                            final float dx = x2 - touchX;
                            final float dy = y2 - touchY;

                            // Move the frame
                            mPosX += dx;
                            mPosY += dy;

                            // Remember this touch position for the next move event
                            touchX = x2;
                            touchY = y2;

                            applyTransform();

                        } else {
                            // One finger only tracks the touch; the map is not panned.
                            pointerIndex2 = ev.findPointerIndex(mActivePointerId);
                            float x2 = ev.getX(pointerIndex2);
                            float y2 = ev.getY(pointerIndex2);

                            touchX = x2;
                            touchY = y2;

                            onSingleDrag();


                        }


                        break;

                    case MotionEvent.ACTION_UP:
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                        // The count still includes the lifted finger, so one is taken off;
                        // syncGpsMode then sees zero and picks a point.
                        countPointers--;

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        countPointers--;
                        final int pointerIndex3 = ev.getActionIndex();
                        final int pointerId3 = ev.getPointerId(pointerIndex3);

                        if (pointerId3 == mActivePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex3 == 0 ? 1 : 0;
                            // Resetting touchX and touchY from the remaining finger keeps the next
                            // move delta from jumping by the distance between the two fingers.
                            touchX = ev.getX(newPointerIndex);
                            touchY = ev.getY(newPointerIndex);
                            mActivePointerId = ev.getPointerId(newPointerIndex);
                        }

                        break;
                }
                return true;
            }
        });

        onViewsBound();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * True while the calm-down layout is showing after a scan.
     */
    private boolean activeCalmDown = false;

    /**
     * Runs one tick of the hold-to-scan cycle and returns at once if a tick is already busy or the
     * activity is missing. While a hold is armed, from the fourth tick on it compares the finger's
     * map position with the previous tick. A move under 50 map units starts a scan, and a larger
     * one restarts the count.
     */
    @Override
    public void updateClock() {
        super.updateClock();

        if (this.busy) {
            return;
        }

        if (mainActivity == null) {
            return;
        }

        syncGpsMode();


        this.busy = true;

        // a scan starts once a single finger has rested on the same map spot for several ticks
        if (touchFlag && !scanning) {

            counter++;
            if (counter > 3) {
                if (countPointers == 1) {
                    computeMapPosition();

                    // The distance is the sum of the x and y changes: moving from 100,100 to
                    // 120,110 gives 30, which is steady enough to scan.
                    float diff = Math.abs(lastMapX - mapX) + Math.abs(lastMapY - mapY);

                    lastMapX = mapX;
                    lastMapY = mapY;

                    if (diff < 50) {
                        boolean go = true;
                        // A non-premium session may scan while it holds fewer than 15 stored
                        // items; at 15 or more, the dialog shows and no scan starts.
                        if (!mainActivity.isPremium()) {
                            int count = mainActivity.database.countWifiChannelItems(mainActivity.sessionId);
                            if (count >= 15) {

                                showPremiumDialog();
                                go = false;
                            }
                        }

                        if (go) {


                            // Touch arming and point picking stay off until finishScan clears
                            // scanning.
                            this.scanning = true;

                            this.scanning_layout.setVisibility(View.VISIBLE);


                            mainActivity.scanWifi();
                        }


                    } else {
                        counter = 0;
                    }
                }
            }
        } else {
            if (this.activeCalmDown) {
                // The calm-down layout is hidden 2000 ms after the last hold ended.
                if (lastMoveTime + 2000 < currentMillis()) {
                    this.linear_layout_calm_down.setVisibility(View.GONE);
                    this.activeCalmDown = false;
                }
            }

        }

        this.busy = false;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs one tick at once, so the buttons and layouts match the current state as soon as the
        // screen returns.
        this.updateClock();
    }

}
