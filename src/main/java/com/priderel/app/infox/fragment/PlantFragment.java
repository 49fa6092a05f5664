/*
 * Shows a JSONArray handed in through the constructor in a plain ListView via
 * PlantRightListViewAdapter, with no loading or refresh of its own.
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
import com.priderel.app.infox.adapter.PlantRightListViewAdapter;

import org.json.JSONArray;

public class PlantFragment extends Fragment {
    Context context;
    JSONArray array;
    View view;
    ListView plantListView;

    /**
     * The only constructor; it is the sole place context and array are set.
     */
    public PlantFragment(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
    }


    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, which is what the InflateParams lint suppression covers.
        view = inflater.inflate(R.layout.infox_fragment_plant, null);
        plantListView = (ListView) view.findViewById(R.id.id_plant_rightlistview);
        PlantRightListViewAdapter adapter = new PlantRightListViewAdapter(context, array);
        plantListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return view;
    }
}
