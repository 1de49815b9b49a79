/*
 * Inflates the fragment_na layout and does nothing else: it keeps no state and sets no listeners,
 * so it needs only its no-argument constructor and onCreateView.
 */
package de.synomex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.synomex.R;

public class NAFragment extends Fragment {

    public NAFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_na, container, false);
    }

}
