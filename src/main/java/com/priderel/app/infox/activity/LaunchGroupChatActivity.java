/*
 * Lets the user create a chat group from a name, tags picked on SelectLableActivity and
 * recommended members, posted to chatgroup/create when the title's confirm text is tapped.
 * Recommended members are loaded from chatgroup/recommend when the screen opens and again each
 * time the reload button is tapped. Each load clears memberids and replaces the adapter. Tag
 * choices come back through onActivityResult and are kept as comma-joined ids, which are sent, and
 * titles, which are shown.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.MembersRecommendedAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.Tag;

import java.util.LinkedList;
import java.util.List;

/**
 * 发起群聊
 *
 */
public class LaunchGroupChatActivity extends BaseActivity {
	private ActivityTitle title;
	private ListView personListview;
	private TextView tv_tags;
	private RelativeLayout chooseGroupLable;
	private MembersRecommendedAdapter adapter;
	private TextView btn_load_recommed_member;
	private EditText et_group_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_lunchgroupchat);
        initView();
    }

    /**
     * 初始化所有控件
     */
    private void initView() {
        chooseGroupLable = (RelativeLayout) findViewById(R.id.chooseGroupLable);
        // 设置头部信息
        title = (ActivityTitle) findViewById(R.id.launchGroupChatActivityTitle);
        title.setTitle("发起群聊");
        title.setViewVersible(title.titleBack, title
                .rightText);
        title.setViewGone(title.titleMsg, title.titleRefresh);
        title.setRightTextViewText("确定");
        personListview = (ListView) findViewById(R.id.membersRecommendedListview);
        btn_load_recommed_member = (TextView) findViewById(R.id.btn_load_recommed_member);
        tv_tags = (TextView) findViewById(R.id.tv_tags);
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        title.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins member ids with a trailing comma, so ["12","34"] becomes "12,34,".
                StringBuilder sb = new StringBuilder();
                for(String id : memberids){
                    sb.append(id).append(",");
                }
                // tags is whatever the last tag pick left in tagIds.
                Api.post("chatgroup/create", ApiParam.create().addParam("title", et_group_name.getText().toString()).addParam("tags",tagIds).addParam("members",sb.toString()), new ApiCallback(LaunchGroupChatActivity.this) {
                    @Override
                    public void handleSuccess(ApiResult result) {
                        // Code 100 means the request was accepted. Otherwise the server message is
                        // shown, or a generic failure text when that message is empty.
                        if(result.getCode() == 100){
                            ToastKit.showLong(LaunchGroupChatActivity.this,"申请创建成功，请等待审核");
                            finish();
                        } else {
                            if(TextUtils.isEmpty(result.getMsg()))
                                ToastKit.showLong(LaunchGroupChatActivity.this,"申请创建失败");
                            else
                                ToastKit.showLong(LaunchGroupChatActivity.this,result.getMsg());
                        }
                    }

                    @Override
                    public void handleFailure(Exception e, String msg) {

                    }
                }, LaunchGroupChatActivity.this);

            }
        });
        chooseGroupLable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LaunchGroupChatActivity.this, SelectLableActivity.class);
                // The tag screen's result comes back in onActivityResult.
                startActivityForResult(intent,1);
            }
        });
        btn_load_recommed_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        load();
    }

    /**
     * Public, so code outside this class can add to it. Within this class it is only read at
     * submit and cleared on each load, so ids gathered before a reload are dropped.
     */
    public List<String> memberids = new LinkedList<String>();

    void load(){
        Api.get("chatgroup/recommend", ApiParam.Empty, new ApiCallback(this,true) {
            @Override
            public void handleSuccess(ApiResult result) {
                memberids.clear();
                adapter = new MembersRecommendedAdapter(LaunchGroupChatActivity.this,result.getDatas());
                personListview.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        },this);
    }

    /**
     * Set only from a tag pick result, so both stay null until the first pick.
     */
    String tagIds;
    String tagTitles;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK is treated as a tag pick, whatever the request code.
        if(resultCode == RESULT_OK){
            List<Tag> result = (List<Tag>) data.getSerializableExtra("tags");
            // An empty or missing list leaves the previous selection in place.
            if(result != null && !result.isEmpty()){
                tagIds = "";
                tagTitles = "";
                for(Tag t : result){
                    tagIds += t.getId() + ",";
                    tagTitles += t.getTitle() + ",";
                }
                // Trims the final comma: tags with ids 3 and 7 build "3,7," and become "3,7".
                tagIds = tagIds.substring(0,tagIds.length() - 1);
                tagTitles = tagTitles.substring(0,tagTitles.length() - 1);
                tv_tags.setText(tagTitles);
            }
        }
    }
}
