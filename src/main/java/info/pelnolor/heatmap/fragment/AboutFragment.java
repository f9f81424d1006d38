/*
 * Builds the about screen: it inflates its layout, sets the activity title and shows a fixed
 * version string. It also wires three buttons: feedback is passed to the host activity, and the
 * other two open this app's store listing. The rate button is switched to visible only when the
 * host reports that a review is due; otherwise it keeps its state from the layout. onResume runs
 * updateClock after the base resume.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import info.pelnolor.heatmap.R;

public class AboutFragment extends BaseFragment {

    /**
     * These button fields are looked up in onCreateView, so they stay null until the view has been
     * inflated.
     */
    Button feedbackButton;
    Button rateButton;
    Button thisAppButton;

    // Opens the store page of this app, falling back to the web page when no store app handles it
    private void openAppStore() {
        try {
            // startActivity throws when no installed app handles the market: scheme; the catch
            // then retries with the https listing page for the same package name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mainActivity.getApplicationContext().getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mainActivity.getApplicationContext().getPackageName())));
        }
    }

    @Override
    public void onAttach(Activity in_activity) {
        super.onAttach(in_activity);
        // Repeats the cast BaseFragment.onAttach already made, so a host that does not implement
        // FragmentCallback has failed with ClassCastException before this line.
        callback = (FragmentCallback) in_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);

        getActivity().setTitle(R.string.nd_item_about);
        // mainActivity was set in onAttach, which the fragment lifecycle runs before onCreateView,
        // so it is available here; the call makes the host rebuild its options menu for this
        // screen.
        mainActivity.invalidateOptionsMenu();

        versionText=rootView.findViewById(R.id.textview_app_version);
        versionText.setText("2.00.7");

        feedbackButton=rootView.findViewById(R.id.button_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.sendFeedback();
            }
        });

        thisAppButton=rootView.findViewById(R.id.button_thisapp);
        thisAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStore();
            }
        });

        rateButton=rootView.findViewById(R.id.button_ratethisapp);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStore();
            }
        });

        // This is the only place that changes the rate button's visibility, and it only ever shows
        // the button.
        if (mainActivity.isReviewDue()) {
            rateButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void updateClock()
    {
        super.updateClock();
        // Returns early while busy is set, or before onAttach has assigned mainActivity.
        if (busy==true)
        {
            return;
        }
        if (mainActivity==null)
        {
            return;
        }

        busy=true;

        busy=false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes through updateClock each time the fragment returns to the foreground.
        updateClock();
    }


}
