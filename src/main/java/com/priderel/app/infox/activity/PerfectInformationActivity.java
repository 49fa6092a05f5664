/*
 * Collects a user's profile (nickname, avatar, job, company, area and plants) and posts it to
 * "me/update", closing the screen when the server answers code 100. Start-up reads the "icon" and
 * "name" extras, prefills fields from "member/info/m_<id>.json", and fetches
 * "position_type_list.json" to build the job wheel popup. The avatar goes from a gallery or camera
 * pick through the system crop screen to onActivityResult, and upload() then posts it to
 * "me/uploadAvatar". Plants travel through static lists on ChoosePlantsActivity, which are reset
 * before launch and read back in onResume and commitData. Area comes back from Selectcity under
 * SELECT_CITY.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.CircleImageView;
import com.priderel.app.infox.tools.LoopListener;
import com.priderel.app.infox.tools.LoopView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class PerfectInformationActivity extends BaseActivity implements
		OnClickListener {
	private ActivityTitle title;
	private CircleImageView iconImageView;
	private EditText nameEditText;

	private String selectedItem;

	/**
	 * Set only by the popup's confirm button; while null, commitData sends no profession, even if
	 * myJob shows a value prefilled from preferences.
	 */
	private String mJob;

	private PopupWindow mPopupWindow;
	private RelativeLayout.LayoutParams layoutParams;
	private LinearLayout rootview;
	private LoopView loopView;
	private View falesparent;

	/**
	 * Stays null until the position list arrives, and showPupop does nothing before then.
	 */
	private ArrayList<String> list = null;

	/**
	 * 拍照的照片存储位置
	 */
	private File tempFile;
	/**
	 * The camera output path and tempFile both use this name in the external storage root, so the
	 * camera result branch can crop the same file the camera wrote.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

	/**
	 * onActivityResult branches on these codes alone and never checks resultCode, so each must
	 * stay distinct.
	 */
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int SELECT_CITY = 4;// 从城市选择
	private static final int PHOTO_REQUEST_CAMERA = 1;// 从相机中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 调用系统裁剪功能

	private EditText jobName;
	private TextView myJob;
	private TextView plannts;
	private TextView area;
	private String activityName;
	/**
	 * Holds the cropped bitmap; upload() does nothing while it is null.
	 */
	private Bitmap myBitmap;

	private String ueseIcon;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_perfectinformation);
		// inint must run first, because initData's callback writes into area, jobName, myJob and
		// plannts, which inint looks up.
		inint();
		initData();
	}

	private void initData() {

		// With no stored id nothing is fetched; an id of 42 would give "member/info/m_42.json".
		if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
			String url = "member/info/m_"
					+ SharedPreferencesKit.getString(this, "user.id") + ".json";
			Api.data(url, new ApiCallback(this) {

				@Override
				public void handleFailure(Exception e, String msg) {
				}

				@Override
				public void handleSuccess(ApiResult result) {

					// A missing key throws at that line, so the later fields stay unset; if
					// "company" is absent, area is filled but company, job and plants are not.
					try {
						area.setText(result.getData().getString("area"));
						jobName.setText(result.getData().getString("company"));
						myJob.setText(result.getData().getString("profession"));
						plannts.setText(result.getData().getString("cropNames"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}, this);
		}

	}

	private void inint() {
		title = (ActivityTitle) findViewById(R.id.perfectInformationTitle);
		title.setTitle("完善资料");
		ueseIcon = getIntent().getStringExtra("icon");
		name = getIntent().getStringExtra("name");

		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("完成");

		title.rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String nickName = nameEditText.getText().toString();
				// Counts UTF-16 chars, so a 9-character nickname only shows a toast; an empty one
				// passes here and is rejected in commitData.
				if (nickName.length() > 8) {
					ToastKit.showShort(PerfectInformationActivity.this,
							"输入的昵称过长");
				} else {
					commitData(nickName, mJob);
				}

			}
		});

		 tempFile = new File(Environment.getExternalStorageDirectory(),
		 PHOTO_FILE_NAME);
		iconImageView = (CircleImageView) findViewById(R.id.perfectInformationUserIcon);
		nameEditText = (EditText) findViewById(R.id.perfectInformationUserName);
		jobName = (EditText) findViewById(R.id.perfectInformationUserJobName);
		myJob = (TextView) findViewById(R.id.perfectInformationUserJob);
		plannts = (TextView) findViewById(R.id.perfectInformationUserLikePlants);
		area = (TextView) findViewById(R.id.perfectInformationUserArea);
		findViewById(R.id.choosePlant).setOnClickListener(this);
		findViewById(R.id.chooseArea).setOnClickListener(this);
		findViewById(R.id.choosePlant).setOnClickListener(this);
		iconImageView.setOnClickListener(this);
		findViewById(R.id.chooseJob).setOnClickListener(this);
		// The icon and stored profession are applied only when a name extra came in; showing the
		// profession does not set mJob.
		if (!TextUtils.isEmpty(name)) {

			nameEditText.setText(name);
			nameEditText.setSelection(name.length());
			String profession = SharedPreferencesKit.getString(
					PerfectInformationActivity.this, Const.PROFESSION);
			AppKit.SetUserImg(ueseIcon, iconImageView);
			myJob.setText(profession);

		}
		// Building the job popup waits on this request, whose success calls initPupoVindow.
		getData();

	}

	private void getData() {
		Api.data("position_type_list.json", new ApiCallback(this) {

			@Override
			public void handleFailure(Exception e, String msg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				// Each success replaces the list, so a null "datas" leaves an empty but non-null
				// list and the popup is still built.
				list = new ArrayList<String>();

				if (result.getDatas() != null) {

					for (int i = 0; i < result.getDatas().length(); i++) {
						// A failing element is skipped alone; the loop goes on with the next
						// index.
						try {
							list.add(result.getDatas().get(i).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				initPupoVindow();
			}

		}, this);
	}

	/**
	 * Puts a fixed 150-high wheel and a white "确定" button into the popup's root view; tapping the
	 * backdrop view dismisses the popup.
	 */
	private void initPopupContent(View v) {
		layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 150);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootview = (LinearLayout) v.findViewById(R.id.mRootView);
		falesparent = v.findViewById(R.id.id_falseparent);
		falesparent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
		loopView = new LoopView(this);
		TextView view = new TextView(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setBackgroundResource(R.drawable.infox_send_back);
		view.setText("确定");
		view.setTextSize(20);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		loopView.setNotLoop();
		loopView.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				// Tracks the item under the wheel while scrolling; the confirm button reads
				// loopView.selectItem() instead.
				selectedItem = list.get(item);
			}
		});
		loopView.setArrayList(list);
		// The wheel starts on the first position, index 0.
		loopView.setPosition(0);
		loopView.setTextSize(16);
		rootview.addView(loopView, layoutParams);
		rootview.addView(view);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If the wheel rests on index 2, list.get(2) becomes mJob and the job label text.
				int selectItem = loopView.selectItem();
				mJob = list.get(selectItem);
				myJob.setText(list.get(selectItem));
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * 创建PopupWindow
	 */
	private void initPupoVindow() {
		// Inflated without a parent, then sized to fill the screen, so the backdrop view covers
		// everything behind the wheel.
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.infox_pupopwindow_scrollitem_layout, null);
		initPopupContent(popupView);
		mPopupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable with outside touch enabled lets taps outside the content close the
		// popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
	}

	/**
	 * 显示pop-window
	 */
	private void showPupop() {
		// Nothing shows until the position list has arrived, since the wheel and its confirm read it.
		if (list == null) {
			return;
		}
		// The popup is built when the list arrives, so taps toggle it, showing it at the bottom;
		// the centred first show is for a popup not built yet.
		if (mPopupWindow == null) {
			initPupoVindow();
			mPopupWindow.showAtLocation((View) findViewById(R.id.id_parent_view),
					Gravity.CENTER, 0, 0);
		} else {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAtLocation((View) findViewById(R.id.id_parent_view),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.perfectInformationUserIcon:
			// The negative button opens the gallery and the positive button opens the camera; each
			// result comes back through onActivityResult under its own request code.
			new AlertDialog.Builder(this)
					.setTitle("选择图片获取方式")
					.setNegativeButton("相册",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// 从相册中去获取
									Intent intent = new Intent(
											Intent.ACTION_PICK);
									intent.setType("image/*");
									startActivityForResult(intent,
											PHOTO_REQUEST_GALLERY);
								}
							})
					.setPositiveButton("拍照",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 调用照相机
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The output file is requested only when storage is mounted,
									// the same check the camera result branch makes before
									// cropping tempFile.
									if (hasSdcard()) {
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														Environment
																.getExternalStorageDirectory(),
														PHOTO_FILE_NAME)));
									}
									startActivityForResult(intent,
											PHOTO_REQUEST_CAMERA);
								}

							}).show();
			break;
		case R.id.chooseJob:

			showPupop();
			break;

		case R.id.chooseArea:
			Intent cityintent = new Intent(PerfectInformationActivity.this,
					Selectcity.class);
			startActivityForResult(cityintent, SELECT_CITY);
			break;
		case R.id.choosePlant:
			// Fresh empty static lists and a cleared label make each visit a new selection; the
			// plant screen is started without a result, and its choice is read back from these
			// lists in onResume.
			ChoosePlantsActivity.listId = new ArrayList<String>();
			ChoosePlantsActivity.names = new ArrayList<String>();
			plannts.setText("");
			Intent plantIntent = new Intent(PerfectInformationActivity.this,
					ChoosePlantsActivity.class);

			startActivity(plantIntent);
			break;
		default:
			break;
		}
	}

	private void commitData(String name, String job) {
		ApiParam param = ApiParam.create();
		String reg_optional_step = null;
		try {
			reg_optional_step = SharedPreferencesKit.getJsonObject(this,
					"app.config_json").getString("reg_optional_step");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// "apiver" is sent with every update; the other fields are added only when non-empty.
		param.addParam("apiver", "2");
		// An empty nickname shows a toast and sends nothing.
		if (TextUtils.isEmpty(name)) {
			ToastKit.showShort(getApplicationContext(), "请输入昵称");
		} else {
			param.addParam("nickname", name);
			if (!TextUtils.isEmpty(job)) {
				param.addParam("profession", job);
			}

			if (!TextUtils.isEmpty(jobName.getText().toString())) {
				param.addParam("company", jobName.getText().toString());
			}

			if (!TextUtils.isEmpty(area.getText().toString())) {
				param.addParam("area", area.getText().toString());
			}
			if (!TextUtils.isEmpty(plannts.getText().toString())) {
				// Gated on the label text but sending the static ids, so the ids sent are those
				// behind the names onResume displayed.
				param.addParam("cropIds",
						AppKit.listToString(ChoosePlantsActivity.listId));
			}
			// The button stays disabled while the request runs and is re-enabled on failure or on
			// any code other than 100; code 100 closes the screen.
			title.rightText.setClickable(false);

			Api.post("me/update", param, new ApiCallback(this) {

				@Override
				public void handleFailure(Exception e, String msg) {
					title.rightText.setClickable(true);
				}

				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 100) {
						finish();
					} else {
						title.rightText.setClickable(true);
					}
				}
			}, this);
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to a temp file prefixed "letter" and posts it as
	 * "file"; on code 100 the returned "header" is saved under "user.header" before
	 * AppKit.refreshRongIMUser runs. Failures are ignored.
	 */
	private void upload() {
		if (myBitmap != null) {
			File fTemp = null;
			try {
				fTemp = File.createTempFile("letter", ".jpg");
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(fTemp));
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ApiParam param = ApiParam.create();
			param.addParam("file", fTemp);
			Api.post("me/uploadAvatar", param, new ApiCallback(this) {

				@Override
				public void handleFailure(Exception e, String msg) {

				}

				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 100) {
						try {
							SharedPreferencesKit.putString(mContext,
									"user.header", result.getData().getString(
											"header"));
							AppKit.refreshRongIMUser(mContext);
						} catch (JSONException e) {
							Log.e("Api", e.getMessage(), e);
						}
					}
				}
			}, this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			// A cancelled gallery pick returns null data, so no crop is started.
			if (data != null) {
				Uri uri = data.getData();
				crop(uri);
			}

		} else if (requestCode == PHOTO_REQUEST_CAMERA) {
			if (hasSdcard()) {
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(PerfectInformationActivity.this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// The bitmap arrives in the "data" extra because crop() asked for return-data;
				// null data throws here and is caught, leaving the icon unchanged.
				myBitmap = data.getParcelableExtra("data");
				this.iconImageView.setImageBitmap(myBitmap);
				upload();
				// The camera's temp file is deleted once the bitmap is in memory and the upload
				// has started.
				tempFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == SELECT_CITY) {
			try {
				// The extra key is read under the spelling "adress"; null data throws and is
				// swallowed, so the area stays as it was.
				String adress = data.getStringExtra("adress");
				System.out.println(adress);
				area.setText(adress);

			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCharacterAndNumber() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/**
	 * 检查设备是否存在SDCard的工具方法
	 */
	private boolean hasSdcard() {
		// A card mounted read-only reports a different state, so this returns false for it.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 裁剪图片方法实现
	 */
	private void crop(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks for a square 1:1 crop scaled to 250 by 250.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);

		intent.putExtra("outputFormat", "JPEG");// 图片格式
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		// Returning the bitmap in the result intent is what the PHOTO_REQUEST_CUT branch reads.
		intent.putExtra("return-data", true);
		// 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	@Override
	protected void onResume() {

		// Names are shown only when ids were chosen; coming back with none leaves the cleared
		// label empty, so commitData sends no cropIds.
		if (null != ChoosePlantsActivity.listId
				&& ChoosePlantsActivity.listId.size() > 0) {

			plannts.setText(AppKit.listToString(ChoosePlantsActivity.names));
		}
		super.onResume();

	}
}
