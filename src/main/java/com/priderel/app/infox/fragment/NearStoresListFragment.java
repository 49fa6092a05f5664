/*
 * Inflates the nearby-stores layout and fills its list view with a StoreListViewAdapter built from
 * the fragment's context.
 */
package com.priderel.app.infox.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.StoreListViewAdapter;

/**
 * 附近的农资店：列表。Shows the store list rows; there is no store data source yet.
 */
public class NearStoresListFragment extends Fragment {
	Context context;
	View view;
	ListView storesListView;

	public NearStoresListFragment(Context context) {
		this.context = context;
	}

	/**
	 * The framework recreates fragments through this constructor, which leaves context null until
	 * onCreateView.
	 */
	public NearStoresListFragment() {
	}

	@SuppressLint("InflateParams")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Falls back to the hosting activity, so both constructors reach the adapter with a
		// context.
		if (context == null) {
			context = getActivity();
		}
		// With a null root, the layout parameters of the layout's own root are not applied; the
		// SuppressLint above accepts that.
		view = inflater.inflate(R.layout.infox_fragment_nearstores, null);
		storesListView = (ListView) view.findViewById(R.id.id_nearstores_listview);
		storesListView.setAdapter(new StoreListViewAdapter(context));
		return view;
	}
}
