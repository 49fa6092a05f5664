/*
 * Shows the task centre: a swipeable month calendar and a list of point-earning tasks filled in
 * from the server. onCreate finds the views, builds three recycled calendar cards and a pager over
 * them, then calls signin, which posts today's sign-in and copies the returned totals and per-task
 * rows into the views. Page changes run measureDirection first and then updateCalendarView,
 * sharing mCurrentIndex and mDirection between them. The four apply buttons ask the server for an
 * application state before opening the matching form.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.CalendarCard;
import com.priderel.app.infox.myview.CalendarViewAdapter;
import com.priderel.app.infox.myview.CustomDate;
import com.priderel.app.infox.myview.ThiredTextItemView;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AssignmentCenteringActivity extends BaseActivity implements
		CalendarCard.OnCellClickListener, View.OnClickListener {
	ThiredTextItemView Praise, CommentsOnTheThumbUp;
	ThiredTextItemView shareRead;
	ThiredTextItemView reward;
	ThiredTextItemView answer;
	ThiredTextItemView social;
	ThiredTextItemView question;
	ThiredTextItemView read;
	ThiredTextItemView goodReputation;
	ThiredTextItemView inviteFriend;
	/**
	 * The task rows in the order the server's integralList is read: entry i of the response is
	 * drawn into list.get(i).
	 */
	ArrayList<ThiredTextItemView> list;
	TextView scoreChangeGoldTextView;
	private TextView getintegralteTextView;
	private TextView integralTextView;
	private TextView coinTextView;

	/**
	 * The task array from the latest sign-in response.
	 */
	JSONArray integralList;

	/**
	 * 每次滑动的类型（左或右）
	 */
	enum SildeDirection {
		RIGHT, LEFT, NO_SILDE;
	}

	private ActivityTitle title;
	// 上一月、下一月按钮
	private ImageButton preImgBtn, nextImgBtn;
	// 关闭按钮
	private Button closeImgBtn;
	// 显示模块
	private ViewPager mViewPager;
	/**
	 * Must equal the page set in setViewPager(). Otherwise the first swipe compares against the wrong index
	 * and slides the wrong way.
	 */
	private int mCurrentIndex = 498;
	// 记录滑动方向
	private SildeDirection mDirection = SildeDirection.NO_SILDE;
	// 当前日期
	private TextView monthText;
	private CalendarViewAdapter<CalendarCard> adapter;
	private CalendarCard[] mShowViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_assignmentcenter);
		initView();
		getdata();
	}

	/**
	 * The current time in milliseconds is what the server receives as the sign-in time.
	 */
	private void getdata() {
		signin(System.currentTimeMillis());
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
		monthText = (TextView) findViewById(R.id.tvCurrentMonth);
		title = (ActivityTitle) findViewById(R.id.AssignmentCenteringTitle);
		title.setTitle("任务中心");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh);

		// 今日签到积分显示控件
		getintegralteTextView = (TextView) findViewById(R.id.textView5);
		// 今日可获得积分总和
		integralTextView = (TextView) findViewById(R.id.textView3);
		// 用户金币
		coinTextView = (TextView) findViewById(R.id.textView1);

		inviteFriend = (ThiredTextItemView) findViewById(R.id.inviteFriend);
		read = (ThiredTextItemView) findViewById(R.id.read);
		goodReputation = (ThiredTextItemView) findViewById(R.id.goodReputation);
		question = (ThiredTextItemView) findViewById(R.id.question);
		answer = (ThiredTextItemView) findViewById(R.id.answer);
		social = (ThiredTextItemView) findViewById(R.id.social);
		shareRead = (ThiredTextItemView) findViewById(R.id.shareRead);
		reward = (ThiredTextItemView) findViewById(R.id.reward);
		Praise = (ThiredTextItemView) findViewById(R.id.Praise);
		scoreChangeGoldTextView = (TextView) findViewById(R.id.textView8);
		CommentsOnTheThumbUp = (ThiredTextItemView) findViewById(R.id.CommentsOnTheThumbUp);
		
		findViewById(R.id.applyForExpert).setOnClickListener(this);
		findViewById(R.id.openColumn).setOnClickListener(this);
		findViewById(R.id.issueWikipedia).setOnClickListener(this);
		findViewById(R.id.savePrescription).setOnClickListener(this);
		

		// The order of these adds must follow the order of entries in the server's integralList,
		// since signin pairs them by index.
		list = new ArrayList<ThiredTextItemView>();
		list.add(inviteFriend);
		list.add(read);
		list.add(goodReputation);
		list.add(question);
		list.add(answer);
		list.add(social);
		list.add(shareRead);
		list.add(reward);
		list.add(Praise);
		list.add(CommentsOnTheThumbUp);

		// Three cards are reused for every month; updateCalendarView picks one by page position
		// modulo 3.
		CalendarCard[] views = new CalendarCard[3];
		for (int i = 0; i < 3; i++) {
			views[i] = new CalendarCard(this, this);
		}

		adapter = new CalendarViewAdapter<CalendarCard>(views);
		setViewPager();
		// The date area is hidden, but monthText is still updated through changeDate.
		findViewById(R.id.id_date).setVisibility(View.GONE);
	}

	/**
	 * 每日签到，获得各项任务信息和对应的积分，金币
	 */
	protected void signin(long time) {
		// Runs from onCreate after initView, so the text views the callback writes are already
		// found.
		Api.post("todaySignIn", ApiParam.create().addParam("time", time),
				new ApiCallback(this, true) {
					@Override
					public void handleSuccess(final ApiResult result) {
						try {
							// 获取今日可得积分总数
							int integral = result.getData().getInt("integral");
							// 获取服务器保存的金币数量
							int coin = result.getData().getInt("gold");
							integralTextView.setText(String.valueOf(integral));
							coinTextView.setText(String.valueOf(coin));
							scoreChangeGoldTextView.setText(result.getData().getString(
									"scoreChangeGold"));
							integralList = result.getData().getJSONArray(
									"integralList");
							// A JSONException on any row ends the loop; rows handled before it
							// keep their new values.
							for (int i = 0; i < integralList.length(); i++) {

								String title = integralList.getJSONObject(i)
										.getString("title");// 获取标题，如邀请好友等
								int limit = integralList.getJSONObject(i)
										.getInt("limit");// 任务限制
								int score = integralList.getJSONObject(i)
										.getInt("score");// 任务分值
								int number = integralList.getJSONObject(i)
										.getInt("num");// 已完成任务数
								// 判断是否是签到任务，是则在积分框显示
								if (integralList.getJSONObject(i)
										.getString("integralCode")
										.equals("TodaySignIntegral")) {
									getintegralteTextView.setText("今日签到+"
											+ score + "积分");
								}
								setdata(list.get(i), title, limit, score, number);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void handleFailure(Exception e, String msg) {
						Log.e("signinfire", msg);
					}
				}, this);
	}

	/**
	 * 为各任务设置指定显示数据
	 */
	protected void setdata(ThiredTextItemView view, String title, int limit,
			int score, int number) {
		// A limit of 0 means the task has no cap, so "无限制" is shown instead of a count; for
		// example limit 10 with 3 done shows "3/10".
		view.setItemName(title);
		if (limit == 0) {
			view.setCentertext("无限制");
		} else {
			view.setCentertext(number + "/" + limit);
		}
		// Points earned so far are score times completions: score 5 with 3 done gives "+5,+15积分",
		// and score -2 with 3 done gives "-2,-6积分". A score of 0 takes the else branch and shows
		// "0,0积分".
		int getscore = score * number;
		if (score > 0) {
			view.setRighttext("+" + score + ",+" + getscore + "积分");
		} else {
			// score 不大于 0，getscore 已自带负号
			view.setRighttext(score + "," + getscore + "积分");
		}
	}

	private void setViewPager() {
		mViewPager.setAdapter(adapter);
		// Starting deep in the page range leaves room to swipe both ways; 498 % 3 = 0, so card 0
		// is shown first.
		mViewPager.setCurrentItem(498);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The direction must be worked out before the card is updated, because
				// updateCalendarView reads mDirection and then resets it.
				measureDirection(position);
				updateCalendarView(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	public void clickDate(CustomDate date) {

	}

	@Override
	public void changeDate(CustomDate date) {
		// The card calls this with the date it now shows, and the month label is refreshed from
		// it.
		monthText.setText(date.toString());
	}

	/**
	 * 计算方向
	 */
	private void measureDirection(int position) {

		// An equal position leaves mDirection as it was, which after each update is NO_SILDE, so
		// no card moves.
		if (position > mCurrentIndex) {
			mDirection = SildeDirection.RIGHT;

		} else if (position < mCurrentIndex) {
			mDirection = SildeDirection.LEFT;

		}
		mCurrentIndex = position;
	}

	/**
	 * 更新日历视图
	 */
	private void updateCalendarView(int position) {
		mShowViews = adapter.getAllItems();
		if (mDirection == SildeDirection.RIGHT) {
			// The selected page's card is the one that slides: position 499 picks card 1, position
			// 497 picks card 2.
			mShowViews[position % mShowViews.length].rightSlide();
		} else if (mDirection == SildeDirection.LEFT) {
			mShowViews[position % mShowViews.length].leftSlide();
		}
		// Resetting here makes each direction apply to one page change only.
		mDirection = SildeDirection.NO_SILDE;
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.applyForExpert://申请成为专家
			// The string passed is the application type sent to the server: "1" for the expert
			// form and "2" for the column form.
			applyTest("1", ApplyBeSpecialist.class);
			break;
		case R.id.openColumn://申请专栏
			applyTest("2",ApplyForColumnActivity.class);
			break;
		case R.id.issueWikipedia://发布百科
			ToastKit.showShort(this, "建设中");
			break;
		case R.id.savePrescription://保存一个方子
			ToastKit.showShort(this, "建设中");
			break;

		default:
			break;
		}

	}
	
	/**
	 * 申请测试
	 */
	private void applyTest(String type, final Class activityClass) {
		Api.get("apply/applyState", ApiParam.create().addParam("type", type),
				new ApiCallback(AssignmentCenteringActivity.this,
						false) {
					@Override
					public void handleSuccess(ApiResult result) {
						try {
							int state =result.getData().getInt("state")	;
							// State 1 opens the form; 2, 3 and 4 explain why it cannot be opened;
							// any other state does nothing. A failed request is ignored without
							// feedback.
							switch (state) {
							case 1:
								Intent intent=new Intent(AssignmentCenteringActivity.this,activityClass);
								startActivity(intent);
								break;
							case 2:
								ToastKit.showShort(getApplicationContext(), "您的申请正在审核");
								break;
							case 3:
								ToastKit.showShort(getApplicationContext(), "您的申请已经通过");
								break;
							case 4:
								ToastKit.showShort(getApplicationContext(), "对不起，您的等级还不能申请该项");
								break;
							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void handleFailure(Exception e, String msg) {
						
					}
				}, AssignmentCenteringActivity.this);
		
	}
	
}
