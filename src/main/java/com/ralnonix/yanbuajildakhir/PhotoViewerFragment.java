/*
 * A gallery page whose content lives in its arguments: newInstance stores the path, title, caption
 * and caption visibility, onCreateView reads them back to fill the layout, and setCaptionsVisible
 * writes visibility back into them. Because nothing is held in fields, the system can rebuild the
 * page from its Bundle alone.
 */
package com.ralnonix.yanbuajildakhir;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One gallery page: the photo at an asset path, which Glide loads from the content URI that
 * FileAssetProvider serves, with its title and caption. A long press on the page opens the
 * activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    /**
     * The asset path is relative to the assets, e.g. "Gallery182549/gallery_5/photo_1.jpg". The
     * captions show in the page layout's own style, so nothing is taken from the settings.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, CaptionSettings settings) {
        // Built through this factory rather than a constructor with parameters, because the system
        // recreates fragments with the empty constructor and then restores the arguments.
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        Bundle args = getArguments();
        Glide.with(this)
                .load(Uri.parse("content://" + getContext().getPackageName() + ".assets/" + args.getString(ARG_ASSET_PATH)))
                .into((ImageView) view.findViewById(R.id.photo));
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));
        // The caption starts shown or hidden as the arguments last said.
        view.findViewById(R.id.caption).setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        // Registration is per view and happens again each time the view is made; the activity's
        // onCreateContextMenu decides what the menu holds.
        getActivity().registerForContextMenu(view);
        return view;
    }

    /**
     * Kept in the arguments, so a page whose view is made again shows the caption as last set.
     * With animate, the caption fades in or out.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // The Bundle is changed in place rather than replaced, since setArguments may not be
        // called once the fragment is added.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // getView() is null before onCreateView and after the view is destroyed; only the argument
        // changes then, and the next view reads it.
        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            if (animate) {
                // The transition must begin before the visibility change, so it records the state
                // before and animates the difference.
                TransitionManager.beginDelayedTransition(view);
            }
            view.findViewById(R.id.caption).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
