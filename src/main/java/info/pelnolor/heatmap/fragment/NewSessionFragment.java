/*
 * Builds the setup screen for a new heat-map session. The user names the session, ticks recently
 * scanned Wi-Fi networks, picks hand or GPS mode and can set a background image from the camera or
 * the gallery. Ticks are written straight into mainActivity.database for mainActivity.sessionId,
 * and startSession goes ahead only when that session already has stored channels. Background
 * images return through handleCameraResult (request 3) or handleGalleryResult (request 4), which
 * start an AsyncTask that shrinks the picture and writes bg-<sessionId>.png. The shared working
 * flag blocks new actions until the task's onPostExecute clears it.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewSessionFragment extends BaseFragment {

    public LinearLayout restLayout;
    public TextView scanningText;
    public EditText titleEdit;
    public Button startButton;
    public Button pickBackgroundButton;
    LinearLayout workingLayout;
    public LinearLayout handLayout, gpsLayout;
    public RadioButton gpsRadio;
    public RadioButton handRadio;
    /**
     * Parallel arrays filled by showWifiSelection: position i in each refers to the same network,
     * and i is also the item index the multi-choice dialog reports back.
     */
    public String[] wifiBssids;
    public String[] wifiSsids;
    public CharSequence[] wifiChoiceLabels;
    public boolean[] wifiChoiceChecked;

    /**
     * Set while a background image is being saved, and read by takePhoto, startSession,
     * showWifiSelection and handleGalleryResult to ignore new requests until the save finishes.
     */
    public boolean working = false;

    /**
     * The catch covers calls made before onCreateView has set workingLayout; the flag is still
     * updated in that case.
     */
    private void setWorkingState(boolean state) {
        working = state;
        try {
            if (state == true) {
                workingLayout.setVisibility(View.VISIBLE);
            } else {
                workingLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

    }

    public void takePhoto() {
        if (working) {
            return;
        }
        try {
            // The temporary file name is fixed, so each capture overwrites the previous photo.
            photoFile = new File(mainActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_photo.jpg");
            photoUri = FileProvider.getUriForFile(mainActivity, "info.pelnolor.heatmap.fileprovider", photoFile);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 3 must match the check in handleCameraResult; the result goes to the
            // host activity because it launches the intent.
            getActivity().startActivityForResult(takePhotoIntent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by takePhoto and read later by CameraBackgroundTask, so the task depends on takePhoto
     * having run first.
     */
    Uri photoUri;
    File photoFile;
    AlertDialog.Builder dialogBuilder;
    AlertDialog backgroundDialog;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FragmentCallback.
        callback = (FragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_new, container, false);

        mainActivity = ((MainActivity) getActivity());
        context = getActivity().getApplicationContext();
        getActivity().setTitle(R.string.nd_item_session);
        mainActivity.invalidateOptionsMenu();

        mainActivity.scanTick = 0;

        scanningText = rootView.findViewById(R.id.main_scanning);

        restLayout = rootView.findViewById(R.id.main_ll_rest);

        workingLayout = rootView.findViewById(R.id.linear_layout_working);
        handLayout = rootView.findViewById(R.id.main_ll_hand);
        gpsLayout = rootView.findViewById(R.id.main_ll_gps);

        startButton = rootView.findViewById(R.id.new_btn_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSession();
            }
        });

        pickBackgroundButton = rootView.findViewById(R.id.new_btn_pick_background);
        pickBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundPicker();
            }
        });

        actionButton = rootView.findViewById(R.id.main_select_wifi);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiSelection();
            }
        });

        handRadio = rootView.findViewById(R.id.new_radio_hand);
        handRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGpsMode(false);
            }
        });
        gpsRadio = rootView.findViewById(R.id.new_radio_gps);
        gpsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GPS mode is not selectable here: the click puts the radios back on hand and only
                // shows a notice, and setGpsMode is not called, so the stored mode stays
                // unchanged.
                gpsRadio.setChecked(false);
                handRadio.setChecked(true);
                context = mainActivity.getActivityContext();
                dialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                dialogBuilder.setTitle(R.string.main_new_gps_title);
                dialogBuilder.setMessage(R.string.main_new_gps_text_tmp);
                dialogBuilder.setNeutralButton(R.string.close_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialogBuilder.create();
                backgroundDialog = dialogBuilder.show();
            }
        });

        titleEdit = rootView.findViewById(R.id.new_et_title);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void updateClock() {
        super.updateClock();

        // Guards against re-entry, so overlapping ticks skip the refresh.
        if (busy) {
            return;
        }

        if (mainActivity == null) {
            return;
        }

        busy = true;

        Log.d("mojebr", "mInstance.mWifiChannelScan.size() " + mainActivity.networks.size());

        // The form stays hidden behind the scanning notice until at least one network has been
        // scanned.
        if (mainActivity.networks.size() > 0) {
            scanningText.setVisibility(View.GONE);
            restLayout.setVisibility(View.VISIBLE);
        } else {
            restLayout.setVisibility(View.GONE);
            scanningText.setVisibility(View.VISIBLE);
        }

        busy = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showBackgroundPicker() {

        context = mainActivity.getActivityContext();
        dialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        dialogBuilder.setTitle(R.string.hm_bg_title);

        // Item positions 0, 1 and 2 map to camera, gallery and cancel in the switch below.
        dialogBuilder.setItems(new CharSequence[]{context.getString(R.string.hm_bg_photo), context.getString(R.string.hm_bg_gallery), context.getString(R.string.cancel_string)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;

                    case 1:
                        pickGalleryImage();
                        break;

                    case 2:
                        onPhotoDialogCancelled();
                        break;

                    case 3:
                        try {
                            backgroundDialog.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        });

        dialogBuilder.create();
        backgroundDialog = dialogBuilder.show();
    }

    public void onPhotoDialogCancelled() {

    }

    public void startSession() {
        if (working) {
            return;
        }
        // The title is saved before the channel check, so it persists even when the dialog below
        // stops the start.
        subtitle = titleEdit.getText().toString();

        mainActivity.database.setTitle(mainActivity.sessionId, subtitle);

        // A session with no stored channels cannot start; instead the user gets a dialog asking
        // them to select networks.
        if (mainActivity.database.getWifiChannelCount(mainActivity.sessionId) > 0) {

            mainActivity.database.setStarted(mainActivity.sessionId, true);
            int firstChannel = mainActivity.database.getFirstWifiChannelId(mainActivity.sessionId);
            // The session's first stored network becomes the active one.
            mainActivity.database.setActiveWifiChannel(mainActivity.sessionId, firstChannel);
            mainActivity.database.setEnabled(mainActivity.sessionId, true);

            // Must run before the branch below, which reads useGps.
            mainActivity.storeUseGps();
            // The next screen depends on the mode: 2 for GPS, 3 for hand.
            if (mainActivity.useGps) {
                mainActivity.setScreen(2);
            } else {
                mainActivity.setScreen(3);
            }

            mainActivity.updateScreen();
        } else {
            context = mainActivity.getActivityContext();
            dialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            dialogBuilder.setTitle(R.string.main_new_select_wifi_title);
            dialogBuilder.setMessage(R.string.main_new_select_wifi_text);
            dialogBuilder.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.create();
            backgroundDialog = dialogBuilder.show();
        }
    }

    public void onCameraBackgroundSaved() {
        setWorkingState(false);
    }

    public void onGalleryBackgroundSaved() {
        setWorkingState(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the layout at once instead of waiting for the next clock tick.
        updateClock();
    }

    /**
     * Decodes the captured photo at a bounded size and saves it as the session background. It
     * reads the photoUri field rather than its argument.
     */
    public class CameraBackgroundTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        protected Void doInBackground(Uri... params) {
            try {

                int scale = 1;

                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the dimensions without allocating pixels. The stream
                // is then reopened because the first decode used it up.
                o.inJustDecodeBounds = true;

                InputStream inp = context.getContentResolver().openInputStream(photoUri);
                BitmapFactory.decodeStream(inp, null, o);
                inp.close();

                int MAX_SIZE = 2000;

                if (o.outWidth > MAX_SIZE || o.outHeight > MAX_SIZE) {
                    // For a 4500x3000 photo: 4500/2000 and 3000/2000 are int divisions giving 2
                    // and 1, so scale is 2 and the decoder returns about 2250x1500.
                    if (Math.ceil(o.outWidth / MAX_SIZE) > Math.ceil(o.outHeight / MAX_SIZE)) {
                        scale = (int) Math.ceil(o.outWidth / MAX_SIZE);
                    } else {
                        scale = (int) Math.ceil(o.outHeight / MAX_SIZE);
                    }
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (scale > 1) {
                    o2.inSampleSize = scale;
                }

                inp = context.getContentResolver().openInputStream(photoUri);
                Bitmap bmp = BitmapFactory.decodeStream(inp, null, o2);
                inp.close();

                // Final exact resize: continuing the example, 2000/2250 ≈ 0.889 is the smaller
                // factor and gives about 2000x1333, keeping the aspect ratio.
                if ((bmp.getWidth() > MAX_SIZE) || (bmp.getHeight() > MAX_SIZE)) {
                    float scaleW = MAX_SIZE / (float) bmp.getWidth();
                    float scaleH = MAX_SIZE / (float) bmp.getHeight();
                    float newScale = Math.min(scaleW, scaleH);
                    Matrix matrix = new Matrix();
                    matrix.postScale(newScale, newScale);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                File folder = new File(mainActivity.getFilesDir() + "/bg");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // One file per session id, so a new picture replaces that session's previous
                // background.
                File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread once doInBackground returns.
            onCameraBackgroundSaved();
        }
    }

    public void handleCameraResult(int requestCode) {
        Log.d("whmap", "onActivityResult fr " + requestCode);
        // Matches the request code passed to startActivityForResult in takePhoto.
        if (requestCode == 3) {
            setWorkingState(true);

            try {
                CameraBackgroundTask photoSaveTask = new CameraBackgroundTask();
                photoSaveTask.execute(photoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class GalleryBackgroundTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        /**
         * The same shrink-and-save steps as the camera task, but the image comes from the URI
         * passed to execute.
         */
        protected Void doInBackground(Uri... params) {
            try {

                int scale = 1;

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                InputStream inp = context.getContentResolver().openInputStream(params[0]);
                BitmapFactory.decodeStream(inp, null, o);
                inp.close();

                int MAX_SIZE = 2000;

                if (o.outWidth > MAX_SIZE || o.outHeight > MAX_SIZE) {
                    if (Math.ceil(o.outWidth / MAX_SIZE) > Math.ceil(o.outHeight / MAX_SIZE)) {
                        scale = (int) Math.ceil(o.outWidth / MAX_SIZE);
                    } else {
                        scale = (int) Math.ceil(o.outHeight / MAX_SIZE);
                    }
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (scale > 1) {
                    o2.inSampleSize = scale;
                }

                inp = context.getContentResolver().openInputStream(params[0]);
                Bitmap bmp = BitmapFactory.decodeStream(inp, null, o2);
                inp.close();

                if ((bmp.getWidth() > MAX_SIZE) || (bmp.getHeight() > MAX_SIZE)) {
                    float scaleW = MAX_SIZE / (float) bmp.getWidth();
                    float scaleH = MAX_SIZE / (float) bmp.getHeight();
                    float newScale = Math.min(scaleW, scaleH);
                    Matrix matrix = new Matrix();
                    matrix.postScale(newScale, newScale);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                File folder = new File(mainActivity.getFilesDir() + "/bg");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                File file = new File(mainActivity.getFilesDir() + "/bg", "bg-" + mainActivity.sessionId + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onGalleryBackgroundSaved();
        }
    }

    public void handleGalleryResult(int requestCode, Intent data) {
        // Request code 4 matches pickGalleryImage; the result is ignored while another save is
        // running.
        if (requestCode == 4) {
            try {
                if (working) {
                    return;
                }
                setWorkingState(true);
                Uri imgUri = data.getData();
                GalleryBackgroundTask saveTask = new GalleryBackgroundTask();
                saveTask.execute(imgUri);
            } catch (Exception e) {
            }

        }
    }

    public void pickGalleryImage() {
        try {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The gallery result arrives at the host activity under request code 4.
            getActivity().startActivityForResult(pickPhoto, 4);
        } catch (Exception e) {
        }
    }

    public void setGpsMode(boolean gps) {
        if (gps == true) {
            handLayout.setVisibility(View.GONE);
            gpsLayout.setVisibility(View.VISIBLE);
        } else {
            gpsLayout.setVisibility(View.GONE);
            handLayout.setVisibility(View.VISIBLE);
        }

        // Only passes the choice to mainActivity; startSession later calls storeUseGps and uses it
        // to pick the next screen.
        mainActivity.setUseGps(gps);
    }

    public void onWifiSelectionDismissed() {

    }

    public void showWifiSelection() {
        if (working) {
            return;
        }

        // Seconds, compared with each network's getTimestamp. With now = 1000, a network seen at
        // 950 passes the check (950 > 940), but one seen at 930 does not.
        long timestamp = System.currentTimeMillis() / 1000L;
        if (mainActivity.networks.size() > 0) {

            int maxSize = mainActivity.networks.size();
            wifiSsids = new String[maxSize];
            wifiBssids = new String[maxSize];
            // Sized for every network but filled only up to listId, then copied into exact-size
            // arrays for the dialog.
            CharSequence arrayChoiceLabels[] = new CharSequence[maxSize];
            int listId = 0;
            // only networks seen within the last minute are offered
            for (int i = 0; i < maxSize; i++) {
                if (mainActivity.networks.get(i).getTimestamp() > timestamp - 60) {
                    arrayChoiceLabels[listId] = mainActivity.networks.get(i).getSsid() + " [" + mainActivity.networks.get(i).getBssid() + "]";
                    wifiSsids[listId] = mainActivity.networks.get(i).getSsid();
                    wifiBssids[listId] = mainActivity.networks.get(i).getBssid();
                    listId++;
                }
            }
            // If no network is recent enough, no dialog appears.
            if (listId > 0) {
                int[] arrayPosChoice = new int[listId];
                wifiChoiceLabels = new CharSequence[listId];
                // All boxes start unchecked, whatever the database already holds.
                wifiChoiceChecked = new boolean[listId];
                for (int i = 0; i < listId; i++) {
                    wifiChoiceLabels[i] = arrayChoiceLabels[i];
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.main_select_wifi);

                // Each tick or untick is written to the database at once, so closing the dialog
                // needs no save step.
                builder.setMultiChoiceItems(wifiChoiceLabels, wifiChoiceChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                        try {
                            if ((item < wifiChoiceLabels.length) && (item < wifiBssids.length)) {
                                mainActivity.database.setWifiChannelPresent(mainActivity.sessionId, wifiBssids[item], wifiSsids[item], isChecked);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                // Closing and cancelling both call onWifiSelectionDismissed, which is currently
                // empty.
                builder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onWifiSelectionDismissed();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        onWifiSelectionDismissed();
                    }
                });


                builder.show();
            }

        }
    }
}
