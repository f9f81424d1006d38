/*
 * Shows a session's recorded signal map on a RunHandView over an optional background image, with
 * pinch zoom, two-finger panning, selection of the nearest recorded point, Wi-Fi network choice,
 * background rotation and export. onCreateView loads the session and its Wi-Fi channels from the
 * activity's database, wires the buttons and the touch listener, and draws the view once. Touch
 * handling keeps its state in fields: the scale detector updates zoom, and moves update either the
 * pan offset or the touch position. handlePointerChange, reached from moves and from updateClock,
 * turns a finger count of zero into a point lookup. Rotation rotates the stored background off the
 * UI thread, rewrites it, then rotates stored positions to match, while each export raises a
 * per-session count that decides which dialog a non-premium user sees.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import info.pelnolor.heatmap.model.HeatmapExporter;
import info.pelnolor.heatmap.model.SampleSet;
import info.pelnolor.heatmap.model.TimedPoint;
import info.pelnolor.heatmap.model.WifiNetwork;
import info.pelnolor.heatmap.view.RunHandView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ViewHandFragment extends BaseFragment  {
    /**
     * Set by setWorking, which also shows or hides the working layout; onCreateView resets it to
     * false.
     */
    public boolean working = false;
    LinearLayout workingLayout;

    /**
     * Result of the last rotation, or null when it failed; written on the task's background thread
     * and read in onBackgroundRotated.
     */
    public Bitmap backgroundBitmap;
    /**
     * True from the start of a rotation until onBackgroundRotated or the early exit in
     * rotateBackground; while set, touch-downs are ignored and further rotations are refused.
     */
    private boolean backgroundLoading = false;
    /**
     * Scale factor shared by the view transform, computeImagePoint and the search radius;
     * ZoomListener keeps it between 0.1 and 5.
     */
    private float zoom = 1;
    /**
     * Fingers down as seen by the touch listener: taken from each event, then lowered by one on a
     * lift, so after the last finger lifts it reads 0.
     */
    private int pointerCount = 0;
    /**
     * Finger count that handlePointerChange last acted on; a difference from pointerCount is what
     * triggers its work.
     */
    private int lastPointerCount = 0;
    /**
     * Id of the finger whose position drives panning and touchX/touchY; -1 when no gesture is in
     * progress.
     */
    private int activePointerId = -1;
    private long selectedWifiId = 0;

    /**
     * Latest position of the tracked finger, in view coordinates.
     */
    float touchX = 0;
    float touchY = 0;
    /**
     * Pivot passed to setScale, copied from the touch position on each pan step.
     */
    float baseX = 0;
    float baseY = 0;
    /**
     * Accumulated pan offset in view pixels, sent to setOffset and removed again in
     * computeImagePoint.
     */
    float dragX = 0;
    float dragY = 0;
    /**
     * Touch-down position converted to image coordinates; a later finger-count drop to zero
     * searches around it.
     */
    float imageX = 0;
    float imageY = 0;
    /**
     * Whether a recorded point is selected; with pointX and pointY it is reset to false and 0 when
     * a lookup finds nothing.
     */
    boolean hasPoint = false;
    float pointX = 0;
    float pointY = 0;
    TimedPoint selectedPoint;

    /**
     * Filled by showWifiPicker from wifiEntries in list order, so a dialog item index maps
     * straight to an id here.
     */
    public long[] wifiIds;
    /**
     * Same length and order as wifiIds; wifiLabels holds the rows the picker dialog shows.
     */
    public long[] dialogWifiIds;
    public CharSequence[] wifiLabels;

    RelativeLayout overlayLayout;
    RunHandView runHandView;
    AlertDialog.Builder dialogBuilder;

    Button rotateClockButton;
    Button rotateAntiClockButton;
    Button wifiButton;
    Button editButton;

    Button homeButton;
    Button exportButton;
    TextView wifiTextView;
    LinearLayout pointButtonsLayout;

    private ScaleGestureDetector scaleDetector;
    private ArrayList<WifiNetwork> wifiEntries;

    /**
     * Each pinch step multiplies zoom by the gesture's scale factor and clamps it; for example
     * zoom 4 times 1.5 gives 6, stored as 5.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector ScaleDetector) {
            zoom *= ScaleDetector.getScaleFactor();
            zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
            return true;
        }
    }

    /**
     * Casting the activity means one that does not implement FragmentCallback throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (FragmentCallback) activity;

    }

    public void initLayout() {
    }

    /**
     * Ignored during a rotation. Otherwise it marks the touch in the view and records the image
     * point using the zoom and pan in effect at that moment.
     */
    public void onTouchDown() {
        if (backgroundLoading) return;
        runHandView.pointAt(touchX, touchY);
        computeImagePoint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_viewhand, container, false);
        getActivity().setTitle(R.string.nd_item_viewhand);

        working = false;
        mainActivity.invalidateOptionsMenu();
        // Rereads the session and its Wi-Fi channel list; wifiEntries feeds the label, the picker
        // and export.
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);
        wifiEntries = mainActivity.database.getWifiChannels(mainActivity.sessionId);
        if (mainActivity.session != null) {
            // The selected network is restored from the session's active Wi-Fi channel. It stays
            // 0 when there is no session.
            selectedWifiId = mainActivity.session.getActiveWifiChannel();
        }

        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());

        homeButton = rootView.findViewById(R.id.viewhand_btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
        wifiButton = rootView.findViewById(R.id.viewhand_btn_wifi);
        editButton = rootView.findViewById(R.id.viewhand_btn_edit);
        wifiTextView = rootView.findViewById(R.id.viewhand_tv_wifi);
        updateWifiLabel();
        rotateClockButton = rootView.findViewById(R.id.viewhand_btn_rotate_clock);
        rotateClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateBackground(true);
            }
        });
        rotateAntiClockButton = rootView.findViewById(R.id.viewhand_btn_rotate_anticlock);
        rotateAntiClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateBackground(false);
            }
        });
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiPicker();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        pointButtonsLayout = rootView.findViewById(R.id.viewhand_btn_point_buttons);
        // The point buttons start visible only when the session has more than one Wi-Fi channel
        // item; after that, each selection shows or hides them by hasPoint alone.
        if (mainActivity.database.countWifiChannelItems(mainActivity.sessionId)>1) {
            pointButtonsLayout.setVisibility(View.VISIBLE);
        }

        exportButton = rootView.findViewById(R.id.viewhand_btn_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });

        workingLayout = rootView.findViewById(R.id.linear_layout_working);

        runHandView = rootView.findViewById(R.id.run_hand_view);
        runHandView.setMainActivity(mainActivity);

        // The background lives at files/bg/bg-<sessionId>.png; rotateBackground reads the same
        // path and the rotation task overwrites it.
        File bgFile = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
        if (bgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
            runHandView.setImage(bitmap);
        }

        runHandView.setVisibility(View.VISIBLE);
        // Passing true loads the samples and builds the overlay before the first draw.
        refreshHand(true);

        overlayLayout = rootView.findViewById(R.id.heat_map_over);
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Feeding the scale detector first lets a pinch update zoom before the same move
                // event is applied.
                scaleDetector.onTouchEvent(event);

                pointerCount = event.getPointerCount();

                int pointerIndex;
                int pointerId;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pointerIndex = event.getActionIndex();
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        touchX = x;
                        touchY = y;
                        // ACTION_DOWN concerns the first finger, so its id becomes the tracked
                        // one.
                        activePointerId = event.getPointerId(0);
                        onTouchDown();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Two or more fingers pan the map, one finger drags
                        if (pointerCount >= 2) {
                            pointerIndex = event.findPointerIndex(activePointerId);
                            x = event.getX(pointerIndex);
                            y = event.getY(pointerIndex);
                            // Pan step example: tracked finger moves from 200 to 210, so dx is 10
                            // and dragX grows by 10; touchX then takes 210 so the next step
                            // measures only new movement.
                            float dx = x - touchX;
                            float dy = y - touchY;
                            dragX += dx;
                            dragY += dy;
                            touchX = x;
                            touchY = y;
                            applyTransform();
                        } else {
                            pointerIndex = event.findPointerIndex(activePointerId);
                            x = event.getX(pointerIndex);
                            y = event.getY(pointerIndex);
                            touchX = x;
                            touchY = y;
                            onDrag();
                        }
                        break;
                    // ACTION_UP reports one pointer, so the decrement leaves pointerCount at 0;
                    // the lift itself selects nothing, which happens on the next
                    // handlePointerChange call.
                    case MotionEvent.ACTION_UP:
                        activePointerId = -1;
                        pointerCount--;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        pointerCount--;
                        pointerIndex = event.getActionIndex();
                        pointerId = event.getPointerId(pointerIndex);
                        // When the tracked finger lifts, tracking moves to the other of the first
                        // two fingers and touchX/touchY take its position, so the next pan delta
                        // starts from that finger. Example: index 0 lifts, newIndex is 1.
                        if (pointerId == activePointerId) {
                            int newIndex = (pointerIndex == 0) ? 1 : 0;
                            x = event.getX(newIndex);
                            y = event.getY(newIndex);
                            touchX = x;
                            touchY = y;
                            activePointerId = event.getPointerId(newIndex);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        activePointerId = -1;
                        break;
                }
                return true;
            }
        });

        initLayout();
        return rootView;
    }

    /**
     * Runs on the UI thread after the task. Positions are rotated only when a rotated bitmap
     * exists, using its new width and height, so stored points stay aligned with the turned image;
     * the view is then rebuilt and the wait released.
     */
    public void onBackgroundRotated(boolean clockwise) {
        if (backgroundBitmap != null) {
            runHandView.setImage(backgroundBitmap);
            mainActivity.database.rotatePositions(mainActivity.sessionId, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), clockwise);
        }
        refreshHand(true);
        runHandView.invalidate();
        workingLayout.setVisibility(View.GONE);
        backgroundLoading = false;
    }

    public void rotateBackground(boolean clockwise) {
        // This flag blocks a second rotation and touch handling until the rotation ends.
        if (backgroundLoading) return;
        backgroundLoading = true;
        workingLayout.setVisibility(View.VISIBLE);

        // Decoding happens here on the UI thread; only the rotation and the file write run in the
        // task. Any exception falls through to the release below.
        try {
            File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
            if (file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                RotateBackgroundTask task = new RotateBackgroundTask(clockwise);
                task.execute(b);
                return;
            }
        } catch (Exception e) {}
        // Nothing to rotate: end the wait here, as onBackgroundRotated would.
        workingLayout.setVisibility(View.GONE);
        backgroundLoading = false;
    }

    /**
     * Takes the decoded background as its single parameter and hands the result back through the
     * fragment's backgroundBitmap field.
     */
    public class RotateBackgroundTask extends AsyncTask<Bitmap, Void, Void> {
        private boolean clockwise = true;

        public RotateBackgroundTask(boolean _clockwise) {
            clockwise = _clockwise;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            Matrix matrix = new Matrix();
            // A 270-degree rotation is a quarter turn anticlockwise.
            if (clockwise) {
                matrix.postRotate(90);
            } else {
                matrix.postRotate(270);
            }
            try {
                // The rotated bitmap overwrites the same background file, so later loads and
                // rotations start from the rotated image.
                // If this or the write throws, the field is cleared and nothing is rotated.
                backgroundBitmap = Bitmap.createBitmap(params[0], 0, 0, params[0].getWidth(), params[0].getHeight(), matrix, true);
                File f = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
                try (FileOutputStream outstream = new FileOutputStream(f)) {
                    backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 85, outstream);
                    outstream.flush();
                }
            } catch (Exception e) {
                backgroundBitmap = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void reqEvent) {
            onBackgroundRotated(clockwise);
        }
    }

    /**
     * The session's updated value serves as an export count. Non-premium users with a count above
     * zero get only the premium offer; non-premium users at zero see a free-export notice before
     * the format choice; premium users go straight to the format choice.
     */
    private void showExportDialog() {
        if (mainActivity.session.getUpdated() > 0 && mainActivity.isPremium() == false) {
            mainActivity.getActivityContext();
            context = mainActivity;
            dialogBuilder = new AlertDialog.Builder(mainActivity, R.style.MyDialogTheme);
            dialogBuilder.setTitle(R.string.main_new_premium_title);
            dialogBuilder.setMessage(R.string.main_new_premium_text);
            dialogBuilder.setPositiveButton(R.string.main_new_premium_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mainActivity.openPremium();
                }
            });
            dialogBuilder.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialogBuilder.create();
            dialogBuilder.show();
        } else if (mainActivity.isPremium() == false) {
            mainActivity.getActivityContext();
            context = mainActivity;
            dialogBuilder = new AlertDialog.Builder(mainActivity, R.style.MyDialogTheme);
            dialogBuilder.setTitle(R.string.main_export_free_title);
            dialogBuilder.setMessage(R.string.main_export_free_text);
            dialogBuilder.setPositiveButton(R.string.uni_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showExportFormatDialog();
                }
            });
            dialogBuilder.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialogBuilder.create();
            dialogBuilder.show();
        } else {
            showExportFormatDialog();
        }
    }

    private void showExportFormatDialog() {
        mainActivity.getActivityContext();
        context = mainActivity;
        dialogBuilder = new AlertDialog.Builder(mainActivity, R.style.MyDialogTheme);
        dialogBuilder.setTitle(R.string.view_dialog_export_title);
        // Item order sets the index: 0 exports the rendered heat map, 1 the raw data.
        dialogBuilder.setItems(new CharSequence[]{
                        context.getString(R.string.view_dialog_export_heatmap),
                        context.getString(R.string.view_dialog_export_raw)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                exportAs("heatmap");
                                break;
                            case 1:
                                exportAs("raw");
                                break;
                        }
                    }
                });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Loads the sample set for each Wi-Fi entry in list order, so samples and wifiEntries line up
     * by index, then hands both to the exporter for the selected channel. Both types first raise
     * and persist the export count that showExportDialog checks; any other type builds the
     * exporter but exports nothing.
     */
    private void exportAs(String type) {
        ArrayList<SampleSet> samples = new ArrayList<SampleSet>();
        if (wifiEntries.size() > 0) {
            for (int x = 0; x < wifiEntries.size(); x++) {
                samples.add(mainActivity.database.loadSignalPoints(wifiEntries.get(x).getId()));
            }
        }
        HeatmapExporter exporter = new HeatmapExporter(mainActivity, mainActivity.session, wifiEntries, samples);
        switch (type) {
            case "heatmap":
                mainActivity.session.setUpdated(mainActivity.session.getUpdated() + 1);
                mainActivity.database.setExportCount(mainActivity.sessionId, mainActivity.session.getUpdated());
                exporter.renderHeatmap(selectedWifiId);
                break;
            case "raw":
                mainActivity.session.setUpdated(mainActivity.session.getUpdated() + 1);
                mainActivity.database.setExportCount(mainActivity.sessionId, mainActivity.session.getUpdated());
                exporter.shareCsv(selectedWifiId);
                break;
        }
    }

    public void openHome() {
        mainActivity.openHome();
    }

    /**
     * remake reloads samples and rebuilds the overlay, for data changes; panning passes false and
     * only resets the channel and redraws.
     */
    public void refreshHand(boolean remake) {
        runHandView.setWifiChannel(mainActivity.sessionId, selectedWifiId);
        if (remake) {
            runHandView.reloadSamples();
            runHandView.rebuildOverlay();
        }
        runHandView.invalidate();
    }

    // Touch position in unscaled image coordinates
    public void computeImagePoint() {
        // Example: touch at 300 with a pan of 100 at zoom 2 gives image x (300 - 100) / 2 = 100.
        imageX = (touchX - dragX) / zoom;
        imageY = (touchY - dragY) / zoom;
    }

    /**
     * Called for each two-finger move: pivots the scale on the current finger, applies the
     * accumulated pan, redraws without reloading, then lets handlePointerChange react to a changed
     * finger count.
     */
    public void applyTransform() {
        baseX = touchX;
        baseY = touchY;
        runHandView.setScale(zoom, baseX, baseY);
        runHandView.setOffset(dragX, dragY);
        refreshHand(false);
        handlePointerChange();
    }

    /**
     * One-finger move: runs only the finger-count check and a throttled redraw; it neither pans
     * nor recomputes the image point.
     */
    public void onDrag() {
        handlePointerChange();
        runHandView.invalidateThrottled();
    }

    private void handlePointerChange() {
        // The marker is cleared whenever exactly one finger is not down.
        if (pointerCount != 1) {
            runHandView.setMarker(false, 0, 0);
        }
        // This acts only when the finger count differs from the last one seen, so a steady gesture
        // does no repeated work. When the count drops to 0, a point is selected at the image point
        // computed on touch down, not where the drag ended.
        if (lastPointerCount != pointerCount) {
            if (pointerCount == 0) {
                selectPointAt(imageX, imageY);
            }
            lastPointerCount = pointerCount;
            refreshHand(false);
        }
    }

    /**
     * Uses the SSID of the entry matching selectedWifiId, or its BSSID in brackets when the SSID
     * is empty; with no match or no entries the label is blank.
     */
    private void updateWifiLabel() {
        String wifiName = "";
        if (wifiEntries != null && wifiEntries.size() > 0) {
            for (int x = 0; x < wifiEntries.size(); x++) {
                if (wifiEntries.get(x).getId() == selectedWifiId) {
                    wifiName = wifiEntries.get(x).getSsid();
                    if (wifiName.length() == 0) {
                        wifiName = "[" + wifiEntries.get(x).getBssid() + "]";
                    }
                    break;
                }
            }
        }
        wifiTextView.setText(wifiName);
    }

    private void updatePointButtons() {
        if (hasPoint) {
            pointButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            pointButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the session has no Wi-Fi entries. The preselected row is the entry
     * matching selectedWifiId, or the first one when none matches.
     */
    private void showWifiPicker() {
        if (wifiEntries.size() > 0) {
            int count = wifiEntries.size();
            wifiIds = new long[count];
            CharSequence[] labels = new CharSequence[count];
            int idx = 0;
            for (int x = 0; x < count; x++) {
                wifiIds[idx] = wifiEntries.get(x).getId();
                labels[idx] = wifiEntries.get(x).getSsid() + " [" + wifiEntries.get(x).getBssid() + "]";
                idx++;
            }
            dialogWifiIds = new long[idx];
            wifiLabels = new CharSequence[idx];
            int selectedIdx = 0;
            for (int i2 = 0; i2 < idx; i2++) {
                dialogWifiIds[i2] = wifiIds[i2];
                wifiLabels[i2] = labels[i2];
                if (dialogWifiIds[i2] == selectedWifiId) {
                    selectedIdx = i2;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.main_select_wifi);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(wifiLabels, selectedIdx,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            onWifiPicked(item);
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    /**
     * Out-of-range indexes are ignored; a valid pick makes that channel active and rebuilds the
     * overlay for it.
     */
    private void onWifiPicked(int wifiDialogItem) {
        if (wifiDialogItem >= 0 && wifiDialogItem < wifiIds.length) {
            selectWifi(wifiIds[wifiDialogItem]);
            refreshHand(true);
        }
    }

    /**
     * The choice is stored as the session's active channel and the session reread, so
     * session.activeWifiChannel, which selectPointAt searches, matches selectedWifiId.
     */
    private void selectWifi(long wifiId) {
        selectedWifiId = wifiId;
        mainActivity.database.setActiveWifiChannel(mainActivity.sessionId, wifiId);
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId);
        updateWifiLabel();
    }

    /**
     * Looks up the nearest stored item of the active channel within the radius and snaps the
     * highlight to it, or clears the selection when nothing is that close.
     */
    private void selectPointAt(float imageX, float imageY) {
        pointX = imageX;
        pointY = imageY;
        // Search radius: a tenth of the view width, in image units
        float radius = runHandView.getWidth() / zoom / 10.0f;

        selectedPoint = mainActivity.database.findNearestItem(
                mainActivity.session.activeWifiChannel,
                pointX,
                pointY,
                radius
        );

        if (selectedPoint != null) {
            hasPoint = true;
            pointX = selectedPoint.x;
            pointY = selectedPoint.y;
        } else {
            hasPoint = false;
            pointX = 0;
            pointY = 0;
        }

        updateHandPoint();

        updatePointButtons();
        refreshHand(true);
    }

    private void openEditor() {
        mainActivity.openRun();
    }

    private void updateHandPoint() {
        runHandView.setHighlight(hasPoint, pointX, pointY);
    }

    public void setWorking(boolean status) {
        // The flag is set before the visibility change, and any exception from that change is
        // swallowed, so the flag holds even when the layout is not updated.
        working = status;
        try {
            if (working) {
                workingLayout.setVisibility(View.VISIBLE);
            } else {
                workingLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns early while busy or with no activity. Otherwise it runs handlePointerChange, which
     * is where a finger lift that left pointerCount at 0 leads to a point lookup.
     */
    @Override
    public void updateClock() {
        super.updateClock();
        if (busy) {
            return;
        }
        if (mainActivity == null) {
            return;
        }

        handlePointerChange();

        busy = true;

        busy = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // One clock step runs on resume, so handlePointerChange acts on the current finger count
        // at once.
        updateClock();
    }
}
