/*
 * Shows the static manual layout, sets the activity title and makes the host rebuild its options
 * menu. updateClock returns early while busy or before onAttach has set mainActivity. onResume
 * calls it after the base resume.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.pelnolor.heatmap.R;

public class ManualFragment extends BaseFragment {

    @Override
    public void onAttach(Activity in_activity) {
        super.onAttach(in_activity);
        // Repeats the base cast; a host that does not implement FragmentCallback has already
        // failed in super.onAttach.
        callback = (FragmentCallback) in_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manual, container, false);

        getActivity().setTitle(R.string.nd_item_manual);
        // mainActivity was assigned in onAttach, which runs before onCreateView.
        mainActivity.invalidateOptionsMenu();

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
        // Guards against re-entry and against running before the fragment is attached.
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
        updateClock();
    }

}
