/*
 * Empty marker type that host activities must implement for the fragments' onAttach casts.
 */
package info.pelnolor.heatmap.fragment;

public interface FragmentCallback {

}
