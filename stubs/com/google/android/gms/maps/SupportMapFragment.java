/* Stand-in for Google Play services maps (not served by any registry): the fragment that holds a GoogleMap. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private View view;
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getMap();
		return view;
	}

	public GoogleMap getMap() {
		if (map == null) {
			view = new View(getActivity());
			map = new GoogleMap(view);
		}
		return map;
	}
}
