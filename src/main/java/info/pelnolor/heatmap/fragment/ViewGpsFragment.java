/*
 * Shows a stored GPS session on a RunGpsView and lets the user pan with two fingers, pinch-zoom,
 * and lift a finger to select the nearest stored point. The overlay's touch listener writes shared
 * fields (touchX/touchY, offsetX/offsetY, scaleFactor, pointerCount). applyTransform and
 * updateMove push those fields into the view, and updateTouchState turns them into a selection
 * marker or, once the last finger lifts, a database lookup. The periodic updateClock counts ticks
 * while one finger stays still and then calls mainActivity.scanWifi; finishScan must follow to
 * leave the scanning state and start a 2000 ms calm-down. The chosen Wi-Fi channel is stored on
 * the session and decides which samples the view reloads.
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

import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;
import info.pelnolor.heatmap.model.TimedPoint;
import info.pelnolor.heatmap.model.WifiNetwork;
import info.pelnolor.heatmap.view.RunGpsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Drives the view of a finished GPS session. Touch gestures pan and zoom it, a single finger held
 * still for several clock ticks starts a Wi-Fi scan, and lifting the finger selects the nearest
 * stored point.
 */
public class ViewGpsFragment extends BaseFragment {

    Button homeButton;
    private ArrayList<WifiNetwork> networks;
    /**
     * Filled by showWifiDialog in the same order as networks, so the index the dialog reports maps
     * straight to a network id in onWifiSelected.
     */
    public long[] networkIds;	//chose it by index in alert

    /* alert and wifi */
    public long[] dialogIds;
    /**
     * Same order and length as networkIds; these labels are what the single-choice dialog lists.
     */
    public CharSequence[] wifiLabels;

    RelativeLayout heatMapLayout;

    /*alert dialog */
    AlertDialog.Builder premiumDialog;
    /**
     * Stops a second premium dialog from opening while one is up; the dismiss listener clears it.
     */
    private boolean premiumDialogShown = false;
    /**
     * Set by finishScan and cleared by updateClock once the calm-down time has passed.
     */
    private boolean calmingDown = false;

    Button wifiButton;
    TextView wifiText;
    LinearLayout pointButtons;
    LinearLayout scanningLayout;
    LinearLayout calmDownLayout;
    RunGpsView runGpsView;

    private ScaleGestureDetector scaleDetector;
    /**
     * Read by goHome to decide whether a thumbnail is written; onCreateView resets it to false.
     */
    boolean saveThumbOnExit = false;
    /**
     * Millisecond time of the last hold start or scan end; onTouchDown and updateClock both wait
     * until 2000 ms after it.
     */
    public long lastMoveTime = 0;
    /**
     * When true, onTouchDown returns before doing anything.
     */
    private boolean touchLocked = false;
    /**
     * True while a single-finger hold is being watched for stillness; finishScan clears it.
     */
    private boolean moving = false;
    /**
     * True from the moment a scan is requested until finishScan; while set, a lift does not select
     * a point and no new hold starts.
     */
    private boolean scanning = false;
    /**
     * Zoom level, kept between 0.1 and 5 by ScaleListener.
     */
    private float scaleFactor = 1;
    private int pointerCount = 0;
    /**
     * Last count seen by updateTouchState, so its change-only work runs once per change.
     */
    private int previousPointerCount = 0;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Stays 0 until the session supplies an active channel or the user picks one.
     */
    private long selectedNetworkId = 0;
    /**
     * Screen coordinates of the active pointer.
     */
    float touchX = 0;
    float touchY = 0;
    /**
     * Clock ticks counted since the hold started or since the last check that found too much
     * movement.
     */
    int stillCount = 0;
    /**
     * Touch position mapped back to unzoomed, unpanned view coordinates by computePosition.
     */
    float positionX = 0;
    float positionY = 0;
    /**
     * Position at the previous stillness check, used to measure drift between ticks.
     */
    float lastPositionX = 0;
    float lastPositionY = 0;
    TimedPoint selectedPoint;
    boolean hasPoint = false;
    /**
     * Pixel where the highlight marker is drawn; it snaps to the found point, or is 0,0 when none
     * is found.
     */
    float pointX = 0;
    float pointY = 0;
    float focusX = 0;
    float focusY = 0;
    /**
     * Pan in screen pixels, accumulated from two-finger drags.
     */
    float offsetX = 0;
    float offsetY = 0;

    /**
     * Runs on every clock tick and after each move or transform. With exactly one finger down, it
     * shows the selection at the mapped position; otherwise it hides it. Further work runs only
     * when the pointer count has changed. When that count reaches 0 and no scan is running, the
     * point under the last position is looked up. For example, lifting a single finger changes the
     * count from 1 to 0, which triggers findPointAt.
     */
    private void updateTouchState() {
        //works both with touch and move

        if ( pointerCount == 1 ) {  //single touch or on move
            computePosition();
            runGpsView.setSelection( true, positionX, positionY);
        } else {
            //no single finger
            runGpsView.setSelection( false, 0, 0);
        }

        //when the pointer count changes
        if ( previousPointerCount != pointerCount ) {
            if ( pointerCount == 0 ) {
                //not scanning
                if( ! scanning ) {
                    // positionX and positionY still hold the last one-finger position, because
                    // computePosition is not run when no finger is down.
                    findPointAt( positionX, positionY );
                }
            }
            previousPointerCount = pointerCount;
            refreshView(false);
        }
    }

    /**
     * Shows the SSID of the network whose id matches selectedNetworkId. If that SSID is empty, the
     * BSSID in brackets is shown instead. If nothing matches, such as id 0 before any selection,
     * the label is cleared.
     */
    private void updateWifiLabel() {
        String wifiName = "";


        if ( networks != null && networks.size() > 0 ) {
            for ( int i = 0; i < networks.size(); i++ ) {
                if ( networks.get( i ).getId() == selectedNetworkId ) {
                    wifiName = networks.get( i ).getSsid();
                    if ( wifiName.length() == 0 ) {
                        wifiName = "[" + networks.get( i ).getBssid() + "]";
                    }
                    // The first matching id wins.
                    break;
                }
            }
        }
        wifiText.setText( wifiName );
    }

    private void updatePointButtons() {
        if ( hasPoint ) {
            pointButtons.setVisibility(View.VISIBLE);
        } else {
            pointButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the session has no networks. Otherwise it builds ids and labels in list
     * order and preselects the entry matching selectedNetworkId, falling back to the first entry
     * when none matches.
     */
    private void showWifiDialog() {
        if ( networks.size() > 0 ) {
            int alertIdx = 0;

            //get data
            networkIds = new long[networks.size()];
            CharSequence[] list = new CharSequence[networks.size()];
            int counter = 0;
            for (int i = 0; i < networks.size(); i++) {
                networkIds[counter] = networks.get(i).getId();
                list[counter] = networks.get(i).getSsid() + " [" + networks.get(i).getBssid() + "]";
                counter++;
            }
            // counter equals networks.size() here, so dialogIds and wifiLabels match networkIds in
            // length and order.
            int counter2 = 0;
            dialogIds = new long[counter];
            wifiLabels = new CharSequence[counter];
            for (int i = 0; i < counter; i++) {
                dialogIds[counter2] = networkIds[i];
                wifiLabels[counter2] = list[i];
                if (dialogIds[counter2] == selectedNetworkId) {
                    alertIdx = counter2;
                }
                counter2++;
            }

            //show it
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.main_select_wifi);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(wifiLabels, alertIdx,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking an entry applies it at once and closes the dialog; the
                            // positive button only closes it.
                            onWifiSelected(which);
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.close_string,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    private void onWifiSelected( int which ) {
        // Ignores any index outside networkIds.
        if ( which >= 0 && which < networkIds.length ) {
            selectNetwork( networkIds[which] );
            refreshView(true);
        }
    }

    /**
     * Stores the choice on the session, then reloads the session so that
     * mainActivity.session.activeWifiChannel, which findPointAt searches, holds the new channel.
     */
    private void selectNetwork( long networkId ) {
        selectedNetworkId = networkId;
        mainActivity.database.setActiveWifiChannel(mainActivity.sessionId, selectedNetworkId);
        mainActivity.session = mainActivity.database.getSession( mainActivity.sessionId );
        updateWifiLabel();
    }

    private void findPointAt( float x, float y ) {
        //find the nearest stored point around the given position
        pointX = x;
        pointY = y;

        //search range depends on the zoom
        float searchRange = (float) runGpsView.getWidth() / scaleFactor / 10;
        // The search radius is a tenth of the view width divided by the zoom, so it covers the
        // same screen distance at any scale. For example, width 1080 at scale 2 gives 54. Points
        // are stored as longitude and latitude, so the lift and the radius are turned into those.
        PointF lonLat = runGpsView.lonLatAt( pointX, pointY );
        // The radius is turned into degrees by taking the longitude difference between the lift
        // point and a point searchRange pixels to its right. Only items of the session's active
        // channel are searched.
        selectedPoint = mainActivity.database.findNearestItem( mainActivity.session.activeWifiChannel, lonLat.x, lonLat.y, runGpsView.lonLatAt( pointX + searchRange, pointY ).x - lonLat.x);

        // On a hit the marker snaps to the stored point's map pixel. On a miss the marker and
        // point buttons are hidden and the point resets to 0,0.
        if ( selectedPoint != null ) {
            hasPoint = true;
            PointF pixel = runGpsView.pixelAt( selectedPoint.x, selectedPoint.y );
            pointX = pixel.x;
            pointY = pixel.y;
        } else {
            hasPoint = false;
            pointX = 0;
            pointY = 0;
        }

        // The marker and buttons are updated before the full reload and redraw.
        updateMarker();
        updatePointButtons();
        refreshView(true);
    }

    private void updateMarker() {
        runGpsView.setHighlight(hasPoint, pointX,pointY);
    }

    /**
     * Writes a thumbnail first if requested, because it is drawn from the view that is still on
     * screen.
     */
    public void goHome() {
        if ( saveThumbOnExit ) {
            saveThumbnail( mainActivity.sessionId );
        }
        mainActivity.openHome();
    }

    /**
     * Always hands the session and channel to the view and schedules a redraw. With invalidate
     * true, it also sets the origin and multiplier, reloads the samples and recomputes tile
     * bounds. That heavier path runs on creation, after a channel change and after a point lookup.
     */
    public void refreshView( boolean invalidate ) {
        // fill values
        runGpsView.setWifiChannel( mainActivity.sessionId, selectedNetworkId );
        if (invalidate) {
            runGpsView.setOrigin( 15.576863288879395, 50.43232345581055 );
            runGpsView.setMultiplier( 1000000 );
            runGpsView.reloadSamples();
            runGpsView.computeTileBounds();

        }
        runGpsView.invalidate();
    }

    /**
     * Only called for two-finger moves. The ScaleGestureDetector has already updated scaleFactor
     * for this event, so the view receives the current zoom, with the active pointer as focus, and
     * the accumulated pan.
     */
    public void applyTransform() {
        //to fragment
        Log.d("mojebr", "mScaleFactor " + scaleFactor + " mPosX " + offsetX + " mPosY " + offsetY );

        focusX = touchX;
        focusY = touchY;

        //to view
        runGpsView.setScale( scaleFactor, focusX, focusY);
        runGpsView.setOffset( offsetX, offsetY);

        refreshView(false);
        updateTouchState();
    }

    /**
     * One-finger moves use the throttled redraw rather than a full invalidate.
     */
    public void updateMove() {
        updateTouchState();
        runGpsView.invalidateThrottled();
    }

    /**
     * The positive button opens the premium screen and the negative button just closes the dialog.
     * Either way, dismissal clears premiumDialogShown so the dialog can appear again later.
     */
    public void showPremiumDialog() {
        if ( ! premiumDialogShown ) {

            premiumDialogShown = true;
            context = mainActivity.getActivityContext();
            premiumDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);

            premiumDialog.setTitle(R.string.main_new_premium_title);
            premiumDialog.setMessage(R.string.main_new_premium_text);
            premiumDialog.setPositiveButton( R.string.main_new_premium_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainActivity.openPremium();
                        }
                    });
            premiumDialog.setNegativeButton(R.string.close_string,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            premiumDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    premiumDialogShown = false;
                }
            });

            premiumDialog.create();
            premiumDialog.show();
        }
    }

    /**
     * Undoes pan and then zoom. For example, touchX 300 with offsetX 100 at scale 2 gives
     * positionX 100.
     */
    public void computePosition() {
        //computes point on 0,0 view
        positionX = (touchX - offsetX) / scaleFactor;
        positionY = (touchY - offsetY) / scaleFactor;
    }

    /**
     * Draws the view into a bitmap of its own size, then shrinks it to fit 200 pixels while
     * keeping the aspect ratio. For example, 1080x1920 uses scale min(0.185, 0.104) = 0.104,
     * giving about 112x200. It saves the result as th-<sessionId>.png. Any exception is printed,
     * not thrown, so a failed write just leaves no file.
     */
    public void saveThumbnail( long sessionId ) {
        //save point drawing
        File PATH = new File( mainActivity.getFilesDir() + "/thumb");
        if (!PATH.exists()) {
            PATH.mkdirs();
        }
        Bitmap viewBitmap = Bitmap.createBitmap( runGpsView.width, runGpsView.height, Bitmap.Config.ARGB_8888 );
        Canvas viewCanvas = new Canvas( viewBitmap );
        // Lays the view out at its current bounds before drawing it onto the offscreen canvas.
        runGpsView.layout(runGpsView.getLeft(), runGpsView.getTop(),  runGpsView.getRight(),  runGpsView.getBottom());
        runGpsView.draw( viewCanvas );

        //scale down to save space
        int wantedSize = 200;
        if( viewBitmap.getWidth() > wantedSize || viewBitmap.getHeight() > wantedSize ) {
            float scale = Math.min( (float) wantedSize / viewBitmap.getWidth(), (float) wantedSize / viewBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale( scale, scale );

            viewBitmap = Bitmap.createBitmap( viewBitmap, 0, 0, viewBitmap.getWidth(), viewBitmap.getHeight(), matrix, true);
        }

        try {
            File outputFile = new File( mainActivity.getFilesDir() + "/thumb", "th-" + sessionId + ".png" );
            try (FileOutputStream out = new FileOutputStream( outputFile )) {
                viewBitmap.compress( Bitmap.CompressFormat.PNG, 85, out );
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the first finger down. It starts a hold only with one finger, no scan running, no
     * hold already active and more than 2000 ms since the last hold start or scan end. Starting a
     * hold records the baseline position and time and resets the stillness count.
     */
    public void onTouchDown() {
        if ( touchLocked ) {
            return;
        }
        runGpsView.pointAt(touchX, touchY);
        computePosition();

        //start move  / calibrate move
        if ( pointerCount == 1 ) {
            if (!scanning && !moving && lastMoveTime + 2000 < currentMillis() ) {
                moving = true;
                lastPositionX = positionX;
                lastPositionY = positionY;
                lastMoveTime = currentMillis();
                stillCount = 0;
                scanning = false;
            }
        }
    }

    /** Ends the hold once the scan it asked for has answered, and starts the calm-down. */
    public void finishScan() {
        moving = false;
        scanning = false;
        lastMoveTime = currentMillis();
        scanningLayout.setVisibility(View.GONE);
        calmDownLayout.setVisibility(View.VISIBLE);
        calmingDown = true;
    }

    /* lifecycle */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentCallback, or this cast throws
        // ClassCastException.
        callback = (FragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.fragment_viewgps, container, false);
        getActivity().setTitle( R.string.nd_item_viewgps);
        mainActivity.invalidateOptionsMenu();

        saveThumbOnExit = false;

        //data
        mainActivity.session = mainActivity.database.getSession(mainActivity.sessionId );
        networks = mainActivity.database.getWifiChannels(mainActivity.sessionId);

        if ( mainActivity.session != null ) {
            selectedNetworkId = mainActivity.session.getActiveWifiChannel();
        }

        // Uses the context field inherited from the base fragment.
        scaleDetector = new ScaleGestureDetector( context, new ScaleListener() );


        homeButton = rootView.findViewById( R.id.runhand_btn_home);
        homeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });


        /* wifi */
        wifiButton = rootView.findViewById( R.id.runhand_btn_wifi );
        wifiText = rootView.findViewById( R.id.runhand_tv_wifi );
        updateWifiLabel();
        wifiButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWifiDialog();
                    }
                });

        //point buttons
        pointButtons = rootView.findViewById(R.id.runhand_btn_point_buttons);
        // The point buttons start visible when the session already holds more than one stored
        // item.
        if ( mainActivity.database.countWifiChannelItems( mainActivity.sessionId ) > 1 ) {
            pointButtons.setVisibility(View.VISIBLE);
        }

        scanningLayout = rootView.findViewById(R.id.linear_layout_scanning);
        calmDownLayout = rootView.findViewById(R.id.linear_layout_calm_down);

        runGpsView = rootView.findViewById(R.id.run_gps_view);
        runGpsView.setMainActivity( mainActivity );

        // load only once onCreate
        //background image
        File inFile = new File( mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
        if ( inFile.exists() ) {
            Bitmap image = BitmapFactory.decodeFile(inFile.getAbsolutePath());
            runGpsView.setImage( image );
        }

        runGpsView.setVisibility(View.VISIBLE);

        // Runs the first full reload only after the view has its activity and image.
        refreshView(true);

        //layout - needed while created
        heatMapLayout = rootView.findViewById( R.id.heat_map_over );
        // The scale detector sees each event first, so scaleFactor is current before the switch
        // reacts. Returning true keeps the rest of the gesture coming to this listener.
        heatMapLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Let the ScaleGestureDetector inspect all events.
                        scaleDetector.onTouchEvent( event );

                        //get actual count of pointers
                        pointerCount = event.getPointerCount();

                        //on touch, how many pointers?
                        switch ( event.getActionMasked() ) {
                            case MotionEvent.ACTION_DOWN: {
                                final int pointerIndex = event.getActionIndex();

                                final float x = event.getX( pointerIndex );
                                final float y = event.getY( pointerIndex );

                                // Remember where we started (for dragging)
                                touchX = x;
                                touchY = y;
                                // Save the ID of this pointer (for dragging)
                                activePointerId = event.getPointerId(0);
                                onTouchDown();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                //move and scale
                                if (pointerCount >= 2) {

                                    final int pointerIndex = event.findPointerIndex(activePointerId);
                                    final float x = event.getX( pointerIndex );
                                    final float y = event.getY( pointerIndex );

                                    final float dx = x - touchX;
                                    final float dy = y - touchY;
                                    offsetX += dx;
                                    offsetY += dy;
                                    touchX = x;
                                    touchY = y;
                                    applyTransform();
                                    //only single finger down
                                } else {
                                    //move only
                                    final int pointerIndex = event.findPointerIndex(activePointerId);
                                    final float x = event.getX(pointerIndex);
                                    final float y = event.getY(pointerIndex);
                                    touchX = x;
                                    touchY = y;
                                    updateMove();
                                }
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                activePointerId = MotionEvent.INVALID_POINTER_ID;
                                // getPointerCount still includes the lifting finger on up events,
                                // so one is subtracted. This lets the next updateTouchState see 0
                                // and run the point lookup.
                                pointerCount = pointerCount - 1;
                                break;
                            case MotionEvent.ACTION_CANCEL: {
                                activePointerId = MotionEvent.INVALID_POINTER_ID;
                                break;
                            }
                            // If the lifting finger was the active one, tracking moves to the
                            // other of the first two pointers: index 0 lifting hands over to index
                            // 1, and any other index hands over to 0.
                            case MotionEvent.ACTION_POINTER_UP: {
                                pointerCount = pointerCount - 1;
                                final int pointerIndex = event.getActionIndex();
                                final int pointerId = event.getPointerId(pointerIndex);
                                if (pointerId == activePointerId) {
                                    // This was our active pointer going up. Choose a new
                                    // active pointer and adjust accordingly.
                                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                    final float x = event.getX(newPointerIndex);
                                    final float y = event.getY(newPointerIndex);
                                    touchX = x;
                                    touchY = y;
                                    activePointerId = event.getPointerId(newPointerIndex);
                                }
                                break;
                            }
                        }

                        return true;

                    }
                });

        //load other views
        onViewSetup();	//override only

        return rootView;
    }

    /**
     * Multiplies the zoom by each gesture step and clamps it. For example, 4 times 1.5 gives 6,
     * which is clamped to 5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale( ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            return true;
        }
    }

    /**
     * Empty hook run at the end of onCreateView.
     */
    public void onViewSetup() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The busy flag keeps a tick from overlapping another. A finger held down with no scan running
     * counts ticks. After more than 3 ticks with one finger, the drift since the last check,
     * measured as x distance plus y distance in view units, is compared to 50. For example, a
     * drift of 20 and 15 gives 35, which requests a scan. A larger drift resets the count and sets
     * a new baseline.
     */
    @Override
    public void updateClock() {
        super.updateClock();

        if ( busy ) {
            return;
        }

        if ( mainActivity == null ) {
            return;
        }

        updateTouchState();


        busy = true;

        if( moving && ! scanning ) {
            stillCount++;
            if ( stillCount > 3 && pointerCount == 1 ) {
                computePosition();
                float delta = Math.abs( lastPositionX - positionX ) + Math.abs( lastPositionY - positionY );
                lastPositionX = positionX;
                lastPositionY = positionY;
                if ( delta < 50 ) {

                    //non-premium users are limited to 15 points
                    boolean allow = true;
                    // When the limit blocks a scan, moving stays true and scanning stays false, so
                    // every later tick repeats this check. premiumDialogShown keeps that to one
                    // dialog at a time.
                    if (!mainActivity.isPremium()) {
                        if (mainActivity.database.countWifiChannelItems(mainActivity.sessionId) >= 15) {
                            allow = false;
                            showPremiumDialog();
                        }
                    }
                    if ( allow ) {
                        // scanning is set before the request, so later ticks and finger lifts
                        // leave the hold alone until finishScan runs.
                        scanning = true;
                        scanningLayout.setVisibility(View.VISIBLE);
                        mainActivity.scanWifi();
                    }
                } else {
                    // stay in moving state
                    stillCount = 0;
                }
            }
        } else {
            // Hides the calm-down notice once 2000 ms have passed since the last scan ended.
            if ( calmingDown ) {
                if ( lastMoveTime + 2000 < currentMillis() ) {
                    calmDownLayout.setVisibility(View.GONE);
                    calmingDown = false;
                }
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
        // Runs one tick right away so the touch state and calm-down notice are current on return.
        updateClock();
    }
}
