/*
 * Shows one of seven cover screens: the caller picks one with setCoverIndex before the view is
 * created, and onCreateView maps that index to a layout, inflates it and hooks an optional close
 * button to the activity's back action.
 */
package com.evmelio.photo.surgery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class CoverFragment extends Fragment {

    /**
     * Starts at -1, which no case matches, so an unset index shows the first cover.
     */
    int coverIndex = -1;

    public void setCoverIndex(int index) {
        coverIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup rootView;

        int resourceId;
        // Indexes 0 to 6 map to cover layouts 1 to 7; any other value, such as 9, also shows the
        // first cover.
        switch (coverIndex) {
            default:
            case 0:
                // having it as default
                resourceId = R.layout.fragment_cover1;
                break;
            case 1:
                resourceId = R.layout.fragment_cover2;
                break;
            case 2:
                resourceId = R.layout.fragment_cover3;
                break;
            case 3:
                resourceId = R.layout.fragment_cover4;
                break;
            case 4:
                resourceId = R.layout.fragment_cover5;
                break;
            case 5:
                resourceId = R.layout.fragment_cover6;
                break;
            case 6:
                resourceId = R.layout.fragment_cover7;
                break;
        }
        // Passing false leaves attaching to the fragment framework, which adds the returned view
        // to the container itself.
        rootView = (ViewGroup) inflater.inflate(resourceId, container, false);

        // Only some cover layouts contain the close button
        ImageView closeLeftView = rootView.findViewById(R.id.cover_iv_top_close);
        if (closeLeftView != null) {
            // INVISIBLE hides the button but keeps its space in the layout.
            closeLeftView.setVisibility(View.INVISIBLE);
            closeLeftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        return rootView;
    }
}
