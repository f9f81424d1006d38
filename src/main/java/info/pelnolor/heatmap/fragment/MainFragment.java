/*
 * Shows the started sessions from mainActivity.database, or an empty-state block when there are
 * none. It also starts, opens and deletes sessions. loadSessions fills sessions and the matching
 * sessionIds list, so a list position maps to a session id. handleSessionAction sends the "detail"
 * and "delete" actions to showSessionDetail or confirmDelete. Starting or opening a session sets
 * the id on the host, then a screen number, then calls updateScreen. Deleting goes through a
 * confirm dialog, removes the session's image files and database row, and reloads the list.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;
import info.pelnolor.heatmap.adapter.SessionAdapter;
import info.pelnolor.heatmap.model.HeatmapSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {

    public Button openManualButton;
    public Button newButton;

    LinearLayout sessionsBlock;
    public ListView sessionsList;
    LinearLayout emptyText;
    private SessionAdapter sessionAdapter;

    /**
     * Holds one id per position in sessions, in the same order; loadSessions clears and refills it
     * whenever the database returns rows.
     */
    List<Long> sessionIds = new ArrayList<>();
    ArrayList<HeatmapSettings> sessions;

    AlertDialog.Builder dialog;

    /**
     * confirmDelete stores the chosen position here so the yes-button listener can delete the row
     * picked when the dialog opened.
     */
    public int selectedPosition=0;

    /**
     * Starts as an empty list; loadSessions replaces it with the database result, which the code
     * allows to be null.
     */
    public MainFragment() {

        sessions = new ArrayList<HeatmapSettings>();

    }

    /**
     * Positions past the end give 0, which every caller treats as no session. Example: with ids
     * [7, 9], position 1 gives 9 and position 2 gives 0.
     */
    private long sessionIdAt(int position) {
        if (position<sessionIds.size()) {
            return sessionIds.get(position);
        } else {
            return 0;
        }
    }

    private void loadSessions() {
        // A null result is handled the same way as an empty list and shows the empty-state block.
        sessions = mainActivity.database.getStartedSessions();
        if (sessions != null&&sessions.size()>0) {
            sessionIds.clear();
            for (HeatmapSettings s : sessions) {
                sessionIds.add(s.getId());
            }
            // A new adapter over the fresh list is built on each load, so rows removed by
            // deleteSession disappear once it reloads.
            sessionAdapter = new SessionAdapter(context, sessions, mainActivity, this);
            sessionsList = rootView.findViewById(R.id.main_lv_sessions);
            sessionsList.setAdapter(sessionAdapter);
            // After each load exactly one of the two blocks is visible: the list when there are
            // rows, the empty text when there are none.
            emptyText.setVisibility(View.GONE);
            sessionsBlock.setVisibility(View.VISIBLE);
        } else {
            sessionsBlock.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity in_activity) {
        super.onAttach(in_activity);
        callback = (FragmentCallback) in_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        getActivity().setTitle(R.string.nd_title_main);
        mainActivity.invalidateOptionsMenu();

        sessionsBlock = rootView.findViewById(R.id.main_older_block);
        emptyText = rootView.findViewById(R.id.main_empty_txt);

        openManualButton=rootView.findViewById(R.id.main_open_manual_btn);
        openManualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openManual();
            }
        });

        newButton=rootView.findViewById(R.id.main_btn_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewSession();
            }
        });

        // Any exception from the premium check is swallowed, and the free-user notice then keeps
        // its state from the layout.
        try {
            boolean isPremium;
            isPremium = mainActivity.isPremium();
            if (isPremium == false) {
                View v;
                v = rootView.findViewById(R.id.main_notice_free);
                v.setVisibility(View.VISIBLE);
            }
        } catch (Exception addException) {
        }

        // Must run after sessionsBlock and emptyText are found, because loadSessions sets their
        // visibility.
        loadSessions();

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Free users may only create a session while none exists; otherwise the premium offer is shown
    public void startNewSession() {
        long newid;
        boolean showInterstitial;
        // True means a session is inserted; false shows the premium dialog. Example: a free user
        // with one stored session gets false and sees the dialog, while a premium user with three
        // gets true.
        showInterstitial = true;
        if (sessions != null&&sessions.size()>0) {
            showInterstitial = false;
        }
        if (mainActivity.isPremium()) {
            showInterstitial = true;
        }
        if (showInterstitial) {
            // Only a positive id from insertSession switches screens; otherwise the call ends with
            // no change and no message.
            newid = mainActivity.database.insertSession();
            if (newid > 0) {
                // The id is set before screen 1 and updateScreen, so the new screen can read the
                // new session.
                mainActivity.setSessionId(newid);
                mainActivity.setScreen(1);
                mainActivity.updateScreen();
            }
        } else {
                // The dialog is built with the activity context, which replaces the application
                // context stored in this field by onAttach.
                context = mainActivity.getActivityContext();
                dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                dialog.setTitle(R.string.main_new_premium_title);
                dialog.setMessage(R.string.main_new_premium_text);
                dialog.setPositiveButton(R.string.main_new_premium_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mainActivity.openPremium();
                        }
                    });
                dialog.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                dialog.create();
                dialog.show();
        }
    }

    public void deleteSession(int position) {
        long removeid;
        File imgfile;

        removeid = sessionIdAt(position);
        if (removeid > 0) {
            try {
                // Image files are named by session id: bg/bg-<id>.png and thumb/th-<id>.png under
                // the app's files directory. File.delete just returns false when the thumbnail is
                // missing.
                imgfile = new File(mainActivity.getFilesDir() + "/bg", "bg-" + removeid + ".png");
                if (imgfile.exists()) {
                    imgfile.delete();
                }
                new File(mainActivity.getFilesDir() + "/thumb", "th-" + removeid + ".png").delete();
            } catch (Exception exFile) {
            }
            // File errors are ignored above, so the database row is still removed; the reload then
            // realigns positions with ids.
            mainActivity.database.deleteSession(removeid);
            loadSessions();
        }
    }

    public void confirmDelete(int position) {
        selectedPosition = position;
        context = mainActivity.getActivityContext();
        dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        dialog.setTitle(R.string.main_delete_title);
        dialog.setPositiveButton(R.string.uni_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteSession(selectedPosition);
                }
            });
        dialog.setNeutralButton(R.string.uni_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        dialog.create();
        dialog.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateClock();
    }

    public void handleSessionAction(String action, int position) {
        // Any other action string falls through and does nothing.
        switch (action) {
            case "detail":
                showSessionDetail(position);
                break;
            case "delete":
                confirmDelete(position);
                break;
            default:
                break;
        }
    }

    public void showSessionDetail(int position) {
        long viewId = sessionIdAt(position);
        boolean useGps;
        boolean finished;
        // Sets the session id before the screen: GPS and unfinished 2, GPS and finished 4, hand
        // and unfinished 3, hand and finished 5. Stops at the first matching id; no match
        // changes nothing.
        if (viewId > 0) {
            for (HeatmapSettings s : sessions) {
                if (s.getId() == viewId) {
                    mainActivity.setSessionId(viewId);
                    useGps = s.usesGps();
                    finished = s.isFinished();
                    if (useGps) {
                        if (finished) {
                            mainActivity.setScreen(4);
                        } else {
                            mainActivity.setScreen(2);
                        }
                    } else {
                        if (finished) {
                            mainActivity.setScreen(5);
                        } else {
                            mainActivity.setScreen(3);
                        }
                    }
                    // Runs only for the first session whose id matches, after both the id and the
                    // screen have been set.
                    mainActivity.updateScreen();
                    break;
                }
            }
        }
    }

}
