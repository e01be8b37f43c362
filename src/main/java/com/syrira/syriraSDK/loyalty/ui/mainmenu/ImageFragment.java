/*
 * Shows a single image in the fragment_completed layout; its URL comes from the fragment arguments
 * and is handed to the shared image loader as a one-element list.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;

import java.util.ArrayList;
import java.util.List;

public final class ImageFragment extends Fragment {

    private String imageUrl;

    /**
     * The URL is stored with putSerializable and read back with getString, which works because the
     * stored value is a String.
     */
    public static ImageFragment newInstance(String imageUrl) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("image_url", imageUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key gives an empty string; with no arguments at all, imageUrl stays null
            // and the loader receives that null.
            imageUrl = getArguments().getString("image_url", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView congrats = view.findViewById(R.id.completed_image);
        List<String> urls = new ArrayList<>();
        urls.add(imageUrl);
        Syrira.getInstance().getImageLoader().display(urls, congrats);
    }
}
