/*
 * Lists report reasons as checkboxes that act as a single choice, with each array entry a plain
 * string. Checked states live in the state map passed in by the caller, keyed by position.
 * Checking a box sets every other position to false and calls notifyDataSetChanged, and the rebind
 * then redraws all boxes from state. During binding, the text of any position whose state is true
 * is copied to ReportActivity.reason, so that static field holds the checked reason.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ReportActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/** 用户举报理由显示 */

public class ReportReasonAdapter extends BaseAdapter {
    private LayoutInflater inflate;
    private JSONArray array;
    private Context context;
    HashMap<Integer, Boolean> state;

    class ViewHolder {
        TextView reason;
        CheckBox chooseItem;

    }

    public ReportReasonAdapter(Context context) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);

    }

    public ReportReasonAdapter(Context context, JSONArray array,
            HashMap<Integer, Boolean> state) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);
        this.array = array;
        this.state = state;

    }

    @Override
    public int getCount() {
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ViewHolder holder = null;
        if (contentView == null) {
            holder = new ViewHolder();
            contentView = inflate.inflate(R.layout.infox_activity_report_item, null);
            holder.chooseItem = (CheckBox) contentView
                    .findViewById(R.id.chooseReport);

            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();

        }
        try {
            // The entries are read with getString, so each one is a plain string rather than an
            // object.
            holder.chooseItem.setText(array.getString(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is attached before setChecked below, so a bind that changes a recycled
        // box's checked state fires it. When the new state is true, this sets the other positions
        // to false again and refreshes the list.
        holder.chooseItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Unchecking writes nothing to state, so the rebind from notifyDataSetChanged
                // restores the box from state. Example with three reasons: tapping position 1
                // gives state {1: true, 0: false, 2: false}.
                if (buttonView.isChecked()) {
                    state.put(position, isChecked);
                    for (int i = 0; i < array.length(); i++) {
                        if (i != position) {
                            state.put(i, false);
                        }
                    }

                }
                notifyDataSetChanged();
            }
        });
        // A position with no entry in state is drawn unchecked.
        if (state.get(position) != null) {
            holder.chooseItem.setChecked((state.get(position)));
            if (state.get(position)) {
                ReportActivity.reason = holder.chooseItem.getText().toString();
            }

        } else {
            holder.chooseItem.setChecked(false);
        }

        return contentView;
    }
}
