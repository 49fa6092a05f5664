/*
 * Collects an application to join as a farm-supply outlet (shop name, contact person, phone,
 * address, a short introduction, a map location and two photos) and posts it to apply/outlet. Each
 * photo pick goes from a choice dialog to the gallery or the camera, then through the system crop
 * screen. The cropped bitmap is written to a temp file and added to the shared ApiParam as pic1 or
 * pic2. The image field records which photo is being picked, so it must be set before chooseImg
 * and still hold when the crop result arrives. The location starts as the stored "bd.location"
 * value and is replaced by whatever the map screen returns.
 */
package com.priderel.app.infox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.RegexKit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * 加盟农资店
 */
public class JoinInStoresActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "JoinInStoresActivity";
	private ActivityTitle title;
	private EditText shopName;// 店铺名称
	private TextView coords;// 定位坐标
	private EditText Address;// 地址
	private ImageView businessLicense;// 营业执照
	private ImageView userCard;// 身份证
	private EditText memo;// 备注
	private EditText phone;// 手机
	/**
	 * Built once in inintView and filled in two stages: upload adds pic1/pic2 as each photo is
	 * cropped, and commit adds the text fields just before posting.
	 */
	private ApiParam param;
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 裁剪
	/**
	 * Same path the camera intent writes to (external storage root plus join_photo.jpg), so the
	 * camera result is read from here and the file is deleted once the crop has come back.
	 */
	private File tempFile;
	private Bitmap myBitmap;
	private static final String PHOTO_FILE_NAME = "join_photo.jpg";
	/**
	 * Which photo the current pick is for: 0 is the business licence and 1 is the ID card. It is
	 * set in onClick and read when the crop returns and again in upload.
	 */
	private int image;
	/**
	 * Temp JPEGs of the cropped licence and ID photos. They stay null until a crop has been saved,
	 * and commit refuses to submit while either is null.
	 */
	File fTemp1 = null;
	File fTemp2 = null;
	private EditText contactPerson;//联系人
	private static final int MAP_SELECT_REQ = 4;
	/**
	 * Sent as "location": either the stored "loc" string or, after a map pick, a "lat:lon:40"
	 * string built in onActivityResult.
	 */
	String loc = "";
	/**
	 * The same Intent is reused for every map launch, so extras put on it after a pick carry into
	 * the next launch.
	 */
	Intent mapIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this); 
		setContentView(R.layout.infox_activity_joinin);
		
		inintView();
		
	}

	private void inintView() {
		
		title=(ActivityTitle) findViewById(R.id.infox_joininTitle);
		title.setTitle("加盟农资店");
		title.setViewVersible(title.rightText,title.titleBack);
		title.rightText.setText("提交");
		param = ApiParam.create();
		tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
		title.setViewGone(title.titleSetting,title.titleOther,title.rightLayout,title.titleRefresh,title.titleMsg);
		shopName = (EditText) findViewById(R.id.joinInStoresName);
		contactPerson = (EditText) findViewById(R.id.joinInStoresContactPerson);
		phone = (EditText) findViewById(R.id.joinInStorescontectPhone);
		
		coords = (TextView) findViewById(R.id.joinInScoresCoords);
		Address = (EditText) findViewById(R.id.joinInScoresAddress);
		businessLicense = (ImageView) findViewById(R.id.joinInScoresBusinessLicense);
		userCard = (ImageView) findViewById(R.id.joinInScoresUserCard);
		memo = (EditText) findViewById(R.id.joinInScoresMemo);
		
		businessLicense.setOnClickListener(this);
		userCard.setOnClickListener(this);
		title.rightText.setOnClickListener(this);
		coords.setOnClickListener(this);
		// If reading "loc" throws JSONException, the error is logged and loc keeps its empty
		// default.
		try {
			loc = SharedPreferencesKit.getJsonObject(this,"bd.location").getString("loc");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		mapIntent = new Intent(this,MapMarkerActivity.class);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.joinInScoresCoords:
			startActivityForResult(mapIntent, MAP_SELECT_REQ);
			break;
		case R.id.joinInScoresBusinessLicense:
			image = 0;
			chooseImg();// 调用图片选择方法
			break;
		case R.id.joinInScoresUserCard:
			image = 1;
			chooseImg();// 调用图片选择方法
			break;
		case R.id.infox_activitytitle_rightText:
			commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交
	 */
	private void commit() {
		// 判断所有必填项不能为空
		if (TextUtils.isEmpty(shopName.getText().toString())
				|| TextUtils.isEmpty(contactPerson.getText().toString())
				|| TextUtils.isEmpty(phone.getText().toString())
				|| TextUtils.isEmpty(Address.getText().toString())
				) {
			// Checks run in a fixed order and only the first failing one is shown: required text
			// fields, introduction, licence photo, ID photo, and phone format last. An empty phone
			// therefore gets this message rather than the format message.
			ToastKit.showShort(this, "必填项不能为空");
		} else {
			if(TextUtils.isEmpty(memo.getText().toString())){
				ToastKit.showShort(this, "请输入简介信息");
			} else {
				// fTemp1 and fTemp2 are set only by upload, so a photo counts as chosen only after
				// a crop has returned a bitmap.
				if(fTemp1 == null){
					ToastKit.showShort(this, "请选择营业执照");
				} else {
					if(fTemp2 == null){
						ToastKit.showShort(this, "请选择身份证照");
					} else {
						if(!RegexKit.isMobile(phone.getText().toString())){
							ToastKit.showShort(this, "请输入正确的联系手机");
						} else {
							// The photo files are already in param from upload; these calls add
							// the text fields and the location just before the post.
							param.addParam("title", shopName.getText().toString());
							param.addParam("manage", contactPerson.getText().toString());
							param.addParam("addr", Address.getText().toString());
							param.addParam("memo", memo.getText().toString());
							param.addParam("phone", phone.getText().toString());
							param.addParam("location", loc);
							Api.post("apply/outlet", param, new ApiCallback(this) {
								@Override
								public void handleSuccess(ApiResult result) {
									// Code 100 means success here. Any other code shows the server
									// message, or a generic retry message when that message is
									// empty.
									if(result.getCode()==100){
										ToastKit.showShort(mContext, "申请成功，审核通过后将会以短信方式通知");
										finish();
									} else {
										ToastKit.showShort(mContext, TextUtils.isEmpty(result.getMsg()) ? "申请失败，请重试" : result.getMsg());
									}
								}
								@Override
								public void handleFailure(Exception e, String msg) {
									ToastKit.showShort(mContext, TextUtils.isEmpty(msg) ? "申请失败，请重试" : msg);
								}
							}, this);
						}
					}
				}
			}
		}
	}

	/**
	 * 选择图片方法
	 */
	private void chooseImg() {
		// Both buttons start an activity whose result comes back to onActivityResult under its own
		// request code.
		new AlertDialog.Builder(this)
				.setTitle("选择图片获取方式")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 调用照相机
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// When external storage is not mounted, no output file is set, and
						// onActivityResult then only shows a toast for the camera result.
						if (hasSdcard()) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),PHOTO_FILE_NAME)));
						}
						startActivityForResult(intent,PHOTO_REQUEST_CAMERA);
					}
				}).show();

	}

	/**
	 * 判断sdcard是否被挂载
	 */
	private boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery results go to crop whenever data is present, without looking at resultCode.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			// 从相册返回的数据
			if (data != null) {
				// 得到图片的Uri
				Uri uri = data.getData();
				crop(uri);
			}

		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			// 从相机返回的数据
			if (hasSdcard()) {
				if (tempFile != null) {
					// The camera wrote to the same path as tempFile, so that file is what gets
					// cropped.
					crop(Uri.fromFile(tempFile));
				}
			} else {
				ToastKit.showShort(this, "未找到存储卡，无法存储照片！");
			}

		} else if (requestCode == PHOTO_REQUEST_CUT) {
			// 从剪切图片返回的数据
			try {
				// With "return-data" set in crop(), the cropped bitmap comes back inline under
				// "data". A cancelled crop gives null data, and the exception that follows is
				// logged.
				// 得到截取完的图片
				myBitmap = data.getParcelableExtra("data");

				// image still holds the value set before chooseImg, because the pick, the camera
				// and the crop all happen in between.
				if (image == 0) {
					// 设置图片
					businessLicense.setImageBitmap(myBitmap);
				}
				if (image == 1) {
					// 设置图片
					userCard.setImageBitmap(myBitmap);
				}
				// upload writes myBitmap to the temp file for the current photo and adds that file
				// to param.
				upload();
				// 删除拍照产生的临时文件
				tempFile.delete();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
			}
		} else if (requestCode == MAP_SELECT_REQ) {
			if (resultCode == Activity.RESULT_OK) {
				// Example: lat 30.5 and lon 114.3 give "30.5:114.3:40". A missing extra shows up
				// as -1.0.
				loc = data.getDoubleExtra("lat", -1) + ":" + data.getDoubleExtra("lon", -1) + ":40";
				coords.setText("已定位");
				Address.setText(data.getStringExtra("addr"));
				// Later map launches get current=false together with the picked coordinates.
				mapIntent.putExtra("current", false);
				mapIntent.putExtra("lat", data.getDoubleExtra("lat", -1));
				mapIntent.putExtra("lon", data.getDoubleExtra("lon", -1));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片
	 */
	private void crop(Uri uri) {
		// 调用系统裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后图片的大小
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true); // 去除人脸识别
		intent.putExtra("return-data", true);
		// The result arrives under PHOTO_REQUEST_CUT as a square 250×250 image.
		startActivityForResult(intent, PHOTO_REQUEST_CUT);

	}

	/**
	 * 把图片写入临时文件并加入请求参数
	 */
	private void upload() {
		// When the crop gave no bitmap, this does nothing and leaves fTemp1 and fTemp2 as they
		// were.
		if (myBitmap != null) {
			try {
				BufferedOutputStream bos = null;
				if (image == 0) {
					System.out.println("营业执照照");
					// createTempFile with no directory places the file in the default temp
					// directory, and each pick creates a new file.
					fTemp1 = File.createTempFile("business", ".jpg");
					bos = new BufferedOutputStream(new FileOutputStream(fTemp1));
				}
				if (image == 1) {
					System.out.println("身份证照");
					fTemp2 = File.createTempFile("user", ".jpg");
					bos = new BufferedOutputStream(new FileOutputStream(fTemp2));
				}
				// Quality 100 is the highest JPEG quality setting.
				myBitmap.compress(Bitmap.CompressFormat.JPEG,100, bos);// 把数据写入文件
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The param entry is added after the try block, so it is added whether or not the
			// write succeeded.
			if (image == 0) {
				param.addParam("pic1", fTemp1);
			}
			if (image == 1) {
				param.addParam("pic2", fTemp2);
			}
		}
	}

}
