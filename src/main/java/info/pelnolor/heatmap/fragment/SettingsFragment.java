/*
 * Shows the settings layout, setting the title and refreshing the options menu when the view is
 * created. updateClock only takes and releases the busy flag, and onResume runs it once.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.pelnolor.heatmap.R;

public class SettingsFragment extends BaseFragment {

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        getActivity().setTitle(R.string.nd_item_settings);
        mainActivity.invalidateOptionsMenu();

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
        updateClock();
    }
}
