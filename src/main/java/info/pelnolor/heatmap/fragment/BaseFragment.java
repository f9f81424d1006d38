/*
 * Common base for the app's fragments. onAttach casts the host activity to MainActivity and
 * FragmentCallback and keeps its application context, so subclasses can use mainActivity, context
 * and callback from onCreateView onward. It holds shared view fields and a busy flag that
 * subclasses' updateClock uses to skip re-entry. It also provides an empty updateClock hook for
 * subclasses to override.
 */
package info.pelnolor.heatmap.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.pelnolor.heatmap.MainActivity;

public class BaseFragment extends Fragment {

    public View rootView;
    public MainActivity mainActivity;
    public Context context;
    public String subtitle="";
    public TextView versionText;
    public Button actionButton;
    public FragmentCallback callback;
    public boolean busy=false;

    @Override
    public void onAttach(Activity in_activity) {
        super.onAttach(in_activity);
        // This is the application context, not the activity's, so code that builds dialogs fetches
        // the activity context separately.
        context=in_activity.getApplicationContext();
        // Both casts throw ClassCastException unless the host is a MainActivity that implements
        // FragmentCallback.
        mainActivity = (MainActivity) in_activity;
        callback = (FragmentCallback) in_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void attachMainActivity(MainActivity in_activity)
    {
    }



    public long currentMillis() {
        return System.currentTimeMillis();
    }

    public void updateClock()
    {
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
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

}
