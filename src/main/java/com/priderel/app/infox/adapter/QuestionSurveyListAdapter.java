/*
 * Builds one row per survey question from a JSONArray and records the answers in the static map.
 * The array constructor replaces that map with an empty one, and every instance of this class
 * shares it. Each question object's "qtype" picks the control: "3" gets an added EditText, "1"
 * gets a RadioGroup, and any other value gets a nested ListView fed by AnswerAdapter with
 * checkboxes. A text answer is stored under "qid_rid", built from the first "qr" entry, as a
 * one-element list; a single choice is stored under "qid" as a one-element list of the chosen rid;
 * a multiple choice is stored under "qid" as the list of checked rids. Rows are rebuilt on every
 * bind and restore their controls from textAnswers and map, so those stores, not the views, hold
 * the answers.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priderel.app.common.kit.ListViewKit;
import com.priderel.app.infox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** 问卷列表显示 */
public class QuestionSurveyListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private JSONArray array;
    /**
     * Position of the question whose text field last had a focus change, or -1 until one does.
     * getView asks that row's new field for focus when the row is rebuilt.
     */
    private int touchedPosition = -1;
    /**
     * Typed text per row position, used to refill a rebuilt text row. Unlike map, it belongs to
     * this instance only.
     */
    HashMap<Integer, String> textAnswers = new HashMap<Integer, String>();
    HashMap<Integer, Boolean> rb = new HashMap<Integer, Boolean>();
    HashMap<Integer, Boolean> cb = new HashMap<Integer, Boolean>();
    /**
     * Maps a question id, or "qid_rid" for text questions, to a list of rids or to the typed text.
     * Because it is static it outlives the adapter and can be read without it.
     */
    public static HashMap<String, List<String>> map;

    class ViewHolder {
        TextView questionName;
        ListView answerListView;
        EditText myAnswer;
        LinearLayout parentLayout;

    }

    public QuestionSurveyListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces map with an empty one, so answers recorded through an earlier instance are dropped
     * when a new survey array is shown.
     */
    public QuestionSurveyListAdapter(Context context, JSONArray array) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.array = array;
        System.out.println("array" + array.length());
        map = new HashMap<String, List<String>>();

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

    /**
     * A fresh row is inflated on every call and convertView is ignored. No reused row carries
     * another question's controls or listeners. Text answers are refilled from textAnswers,
     * choices from map.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        final ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(
                R.layout.infox_activity_questionsurvey_detailitem, null);

        holder.questionName = (TextView) view
                .findViewById(R.id.questionSurveyDetailItemTitle);
        holder.answerListView = (ListView) view
                .findViewById(R.id.answerListview);
        holder.myAnswer = (EditText) view.findViewById(R.id.myAnswerEditText);
        holder.parentLayout = (LinearLayout) view
                .findViewById(R.id.parentLayout);
        view.setTag(holder);

        // The layout is emptied before the type-specific control is added, so the row holds only
        // the one control built below.
        holder.parentLayout.removeAllViews();
        try {
            holder.questionName.setText(array.getJSONObject(position)
                    .getString("qtitle"));
            String type = array.getJSONObject(position).getString("qtype");
            System.out.println(type);
            // Only "3" and "1" are matched; every other qtype, missing ones aside, ends in the
            // multiple-choice branch.
            if (array.getJSONObject(position).getString("qtype").equals("3")) {
                System.out.println("文本");
                holder.myAnswer.setVisibility(View.GONE);
                holder.answerListView.setVisibility(View.GONE);
                final ArrayList<String> arrayList = new ArrayList<String>();
                final EditText answer = new EditText(context);
                answer.setFocusable(true);
                answer.setFocusableInTouchMode(true);
                answer.setPadding(3, 3, 0, 0);
                answer.setBackgroundResource(R.drawable.infox_white_shape_bg);
                answer.setHint("请输入。。。");
                if (touchedPosition == position)
                    answer.requestFocus();
                // The listener runs on both gaining and losing focus and records this position
                // either way, so touchedPosition names the last row whose field changed focus.
                answer.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean arg1) {
                        touchedPosition = position;
                    }
                });
                answer.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1,
                            int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                            int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // textAnswers is written before the JSON lookups, so it keeps the text
                        // even when they throw, for example when "qr" is empty and
                        // getJSONObject(0) fails; map is then left without this answer.
                        textAnswers.put(position, editable.toString());
                        // keep only the current text of the answer field
                        arrayList.clear();
                        arrayList.add(editable.toString());
                        try {
                            // Example: with qid "12" and first rid "40", typing "ok" stores
                            // map["12_40"] = ["ok"].
                            map.put(
                                    array.getJSONObject(position).getString(
                                            "qid")
                                            + "_"
                                            + array.getJSONObject(position)
                                                    .getJSONArray("qr")
                                                    .getJSONObject(0)
                                                    .getString("rid"),
                                    arrayList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
                // setText runs after the TextWatcher is attached, so restoring the saved text also
                // writes it back into textAnswers and map through afterTextChanged.
                if (textAnswers.get(position) != null) {
                    answer.setText(textAnswers.get(position));
                }

                holder.parentLayout.addView(answer);

            } else if (array.getJSONObject(position).getString("qtype")
                    .equals("1")) {
                System.out.println("单选");
                holder.myAnswer.setVisibility(View.GONE);
                holder.answerListView.setVisibility(View.GONE);
                RadioGroup radioGroup = new RadioGroup(context);
                final JSONArray singArray = array.getJSONObject(position)
                        .getJSONArray("qr");
                // The rid list chosen earlier for this question, or null when nothing has been
                // chosen yet.
                List<String> chosen = map.get(array.getJSONObject(position).getString("qid"));
                // Each button's tag is its rid. The buttons get no id here; RadioGroup assigns ids
                // to id-less children, and that id is what checkedId carries. The stored choice
                // is checked again before the listener is set.
                for (int i = 0; i < singArray.length(); i++) {

                    RadioButton radio = new RadioButton(context);
                    radio.setText(singArray.getJSONObject(i).getString("rtitle"));
                    radio.setTag(singArray.getJSONObject(i).getString(
                            "rid"));
                    radioGroup.addView(radio);
                    if (chosen != null && chosen.contains(radio.getTag()))
                        radioGroup.check(radio.getId());
                }
                radioGroup
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                    int checkedId) {
                                System.out.println("点击：" + checkedId);
                                RadioButton checkedButton = (RadioButton) group
                                        .findViewById(checkedId);

                                try {
                                    String mqid = array.getJSONObject(position)
                                            .getString("qid");
                                    // Each change replaces the stored list with a new one that
                                    // holds only the newly checked rid. Example: choosing the
                                    // button tagged "8" after "5" leaves map[qid] = ["8"].
                                    List<String> choice = new ArrayList<String>();
                                    System.out.println("加入");
                                    choice.add(checkedButton.getTag().toString());
                                    map.put(mqid, choice);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                holder.parentLayout.addView(radioGroup);

            } else {

                System.out.println("多选");
                // Only the multiple-choice branch shows the nested ListView; the other branches
                // hide it, and myAnswer stays hidden in all three.
                holder.answerListView.setVisibility(View.VISIBLE);
                holder.myAnswer.setVisibility(View.GONE);

                // A new AnswerAdapter is made each time this row is bound; it takes up the selection
                // stored in map for this question.
                holder.answerListView.setAdapter(new AnswerAdapter(array
                        .getJSONObject(position).getJSONArray("qr"), array
                        .getJSONObject(position).getString("qid")));
                // Runs after setAdapter, once the nested list has its options.
                ListViewKit.setListViewHeightBasedOnChildren(holder.answerListView);
            }

        } catch (JSONException e) {
            // A JSON failure leaves the row with whatever was set before it, for example a title
            // with no controls.
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Checkbox options of one multi-choice question. answerList is the list stored in map under
     * the question id, or a new one put there by reference on the first check.
     */
    class AnswerAdapter extends BaseAdapter {

        private JSONArray jsonarray;
        private List<String> answerList;
        private String id;

        public AnswerAdapter(JSONArray array, String id) {
            this.jsonarray = array;
            // The existing list is taken by reference rather than copied, so the add and remove
            // calls below change map's entry directly. A fresh list reaches map only through the
            // put on the first change.
            this.answerList = map.containsKey(id) ? map.get(id) : new ArrayList<String>();
            this.id = id;

        }

        @Override
        public int getCount() {
            return jsonarray == null ? 0 : jsonarray.length();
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
        public View getView(int position, View convertView, ViewGroup arg2) {

            // A new CheckBox on every call, checked if answerList holds its rid.
            final CheckBox box = new CheckBox(context);

            try {
                box.setText(jsonarray.getJSONObject(position).getString(
                        "rtitle"));
                box.setTag(jsonarray.getJSONObject(position).getString("rid"));
                // setChecked runs before the listener is attached, so restoring a stored choice
                // writes nothing back to map.
                box.setChecked(answerList.contains(box.getTag()));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                            boolean isCheck) {
                        // Example: checking rids "5" and then "9" gives map[qid] = ["5", "9"].
                        // Unchecking "5" leaves ["9"], and unchecking "9" as well leaves an empty
                        // list under qid rather than removing the key. The contains checks keep
                        // each rid in the list at most once.
                        if (isCheck) {
                            if (!answerList.contains(box.getTag().toString())) {
                                answerList.add(box.getTag().toString());
                                map.put(id, answerList);

                            }

                        } else {
                            if (answerList.contains(box.getTag().toString())) {
                                answerList.remove(box.getTag().toString());
                                map.put(id, answerList);

                            }
                        }

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return box;

        }

    }

}
