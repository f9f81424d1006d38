/*
 * Shows the premium screen. It hides the buy button and shows a notice when
 * mainActivity.isPremium() is true; otherwise a tap calls mainActivity.buyPremium(). Two more
 * buttons each open a fixed web page through mainActivity.openUrl. The clock refresh keeps only
 * the base behaviour and the busy guard.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import info.pelnolor.heatmap.R;

public class PremiumFragment extends BaseFragment {

    public Button premiumButton, sourceButton1, sourceButton2;
    public TextView premiumUsedText;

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
                R.layout.fragment_premium, container, false);

        getActivity().setTitle(R.string.nd_item_premium);
        mainActivity.invalidateOptionsMenu();

        premiumButton = rootView.findViewById(R.id.button_premium);
        premiumUsedText = rootView.findViewById(R.id.button_premium_used);

        // The premium check runs once, when the view is built, so a purchase made while this
        // screen is showing does not change the layout until it is recreated.
        if (mainActivity.isPremium()) {
            premiumButton.setVisibility(View.GONE);
            premiumUsedText.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.buyPremium();
                }
            });
        }

        // Each source button opens its own fixed web page through mainActivity.openUrl.
        sourceButton1 = rootView.findViewById(R.id.button_source1);
        sourceButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openUrl("http://developer.android.com/about/versions/marshmallow/android-6.0-changes.html#behavior-hardware-id");
            }
        });

        sourceButton2 = rootView.findViewById(R.id.button_source2);
        sourceButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openUrl("https://android-developers.googleblog.com/2017/12/improving-app-security-and-performance.html");
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void updateClock() {
        super.updateClock();

        // Same re-entry guard as the other fragments, but nothing is refreshed between setting and
        // clearing busy.
        if (busy) {
            return;
        }

        if (mainActivity == null) {
            return;
        }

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
        // Runs one refresh as soon as the screen resumes.
        updateClock();
    }
}
