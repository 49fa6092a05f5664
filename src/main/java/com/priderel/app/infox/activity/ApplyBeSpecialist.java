/*
 * Runs a form for applying as a specialist: text fields, a gender choice, a specialist type picked
 * from a wheel popup, areas picked in a province dialog, an SMS captcha, and front and back
 * ID-card photos taken or picked and then cropped. One shared ApiParam collects the request as the
 * user goes. Gender is added when a radio button is checked, and pic1/pic2 are added when a
 * cropped photo is saved. The remaining fields are added only when judgeData passes. commitData
 * then posts everything to "apply/specialist" if a user id is stored. Specialist types and
 * provinces load asynchronously from two data files when the activity is created.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ChooseProvincesAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.LoopView;
import com.priderel.app.infox.tools.RegexKit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity - 申请成为专家
 */
public class ApplyBeSpecialist extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private EditText name, phoneNumber, qqNumber, Email, workUnit, job, address;
	/**
	 * Filled by the first getData callback. The wheel picker shows these strings, and its selected
	 * index is read back into this same list.
	 */
	private ArrayList<String> specialistTypes = new ArrayList<String>();
	private String selectedType ; // 选择的专家类型
	private TextView specialistType, goodAtArea ; // 专家类型、擅长地区
	private EditText goodCrops, memo;
	/**
	 * Replaced with a new empty list each time the area dialog opens. On confirm it is joined with
	 * commas into the goodAtArea label.
	 */
	public static List<String> mGoodArea = new ArrayList<>();
	private ImageView cardPositive, cardnNegative ; //身份证正面， 反面 
	private ActivityTitle title ; // 标题栏
	private EditText weixinNumber;
	private EditText specialistVerificationCode ; // 验证码
	private TextView getcode ; // 获取验证码
	/**
	 * Defaults to "m" to match the male button, which initView checks.
	 */
	private String gender = "m";
	RadioButton male, female; // 男、女
	/**
	 * The three request codes tell onActivityResult whether a result came from the camera, the
	 * gallery or the crop step.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Name of the file in the external storage root. The camera writes here and tempFile points
	 * here, so the camera result can be cropped from this path.
	 */
	private static final String PHOTO_FILE_NAME = "specialistphoto.jpg";
	private File tempFile;
	/**
	 * fTemp1 and fTemp2 become non-null only after upload writes a cropped front or back image.
	 * judgeData refuses to submit until both are set.
	 */
	File fTemp1 = null;
	File fTemp2 = null;
	/**
	 * Built lazily by the first showPupop call and reused afterwards.
	 */
	private PopupWindow mPopupWindow;
	private LinearLayout rootview;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Set to 0 for the front and 1 for the back before chooseImg runs. It is read again when the
	 * crop returns, to decide which ImageView and which temp file get the bitmap.
	 */
	private int image;
	private Bitmap myBitmap;
	/**
	 * Shared request body. Entries added here by gender changes and photo uploads are sent later
	 * with the text fields in commitData.
	 */
	private ApiParam param;
	/**
	 * Set from a successful captcha response and sent as captcha_id. It stays null if no code was
	 * obtained.
	 */
	private String codeId;
	/**
	 * Countdown length in seconds, as returned with the captcha.
	 */
	private int time;
	private TimeCount timer;
	private Uri photoUri;
	/**
	 * Raw province array handed unchanged to the area dialog's adapter. It stays null until its
	 * request succeeds.
	 */
	private JSONArray provinces;
	private LoopView loopView;

	/**
	 * 创建活动
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_acivity_apply_specialist);
		initView();
	}
	
	/**
	 * 初始化view
	 */
	private void initView(){
		title = (ActivityTitle) findViewById(R.id.infox_ApplyForSpecialistActivity_title);
		title.setTitle("申请成为专家");
		// Must be created before male.setChecked(true) below, because that call fires
		// onCheckedChanged, which writes sex into this object.
		param = ApiParam.create();
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("提交");
		male = (RadioButton) findViewById(R.id.rbMale);
		female = (RadioButton) findViewById(R.id.rbFemale);
		name = (EditText) findViewById(R.id.specialistName) ; //姓名
		phoneNumber = (EditText) findViewById(R.id.specialistPhoneNumber); // 手机号
		weixinNumber = (EditText) findViewById(R.id.specialistWeixin); // 微信号
		qqNumber = (EditText) findViewById(R.id.specialistQQ); // QQ号
		Email = (EditText) findViewById(R.id.specialistEmail); // 邮箱
		workUnit = (EditText) findViewById(R.id.specialistWorkUnit) ; //工作单位
		job = (EditText) findViewById(R.id.specialistJob) ; // 职业
		memo = (EditText) findViewById(R.id.specialistMemo) ; // 简介信息
		specialistType = (TextView) findViewById(R.id.specialistGoodType); //专家类型
		goodCrops = (EditText) findViewById(R.id.specialistGoodForPlant); //擅长种类
		goodAtArea = (TextView) findViewById(R.id.specialistGoodArea); // 擅长地区
		address = (EditText) findViewById(R.id.specialistAddress); //地址
		cardPositive = (ImageView) findViewById(R.id.cardImgFrontage) ;// 身份证照片正面
		cardnNegative = (ImageView) findViewById(R.id.cardImgback); // 身份证照片反面
		specialistVerificationCode = (EditText) findViewById(R.id.specialistVerificationCode) ;// 验证码
		getcode = (TextView) findViewById(R.id.getCode); // 获取验证码
		cardPositive.setOnClickListener(this);
		cardnNegative.setOnClickListener(this);
		male.setOnCheckedChangeListener(this);
		female.setOnCheckedChangeListener(this);
		// Checking male here fires onCheckedChanged, which stores "m". The next line adds the same
		// value again.
		male.setChecked(true);
		param.addParam("sex", gender);
		// This is the same path the camera is told to write to, so onActivityResult can crop the
		// photo from here.
		tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
		title.rightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				judgeData() ;
			}
		});
		findViewById(R.id.beGoodForAreaLayout).setOnClickListener(this);
		findViewById(R.id.getCode).setOnClickListener(this);
		findViewById(R.id.specialistType).setOnClickListener(this);
		getData() ; // 获取专家类型及全国各省列表数据
	}
	
	/**
	 * 获取专家类型和省份列表数据
	 */
	private void getData(){
		// The two requests run independently and report back later. The type picker or area dialog
		// may therefore open before their data arrives.
		Api.data("specialist_type_list.json", new ApiCallback(this, true) {
			
			@Override
			public void handleSuccess(ApiResult result) {
				if(result.getDatas()!=null && result.getDatas().length()!=0){
					// Each entry is read as a string. An entry that fails to read is skipped after
					// its stack trace is printed, and the rest still load.
					for(int i=0;i<result.getDatas().length();i++){
						try {
							specialistTypes.add(result.getDatas().getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				
			}
		}, this);
		
		Api.data("area_provincial.json", new ApiCallback(this, true) {
			
			@Override
			public void handleSuccess(ApiResult result) {
				if(result.getDatas()!=null){
					provinces = result.getDatas() ;
				}
				
			}
			
			@Override
			public void handleFailure(Exception e, String msg) {
				
			}
		}, this);
	}
	
	/**
	 * 判断提交数据
	 */
	protected void judgeData(){
		// The required fields are checked first, then the two photos, then the introduction. The
		// first failure shows a toast and returns before any text is written into param.
		if(TextUtils.isEmpty(name.getText().toString()) || TextUtils.isEmpty(specialistType.getText().toString()) || TextUtils.isEmpty(goodCrops.getText().toString())
				|| TextUtils.isEmpty(goodAtArea.getText().toString()) || TextUtils.isEmpty(phoneNumber.getText().toString()) || TextUtils.isEmpty(specialistVerificationCode.getText().toString())){
			ToastKit.showShort(this, "请您完善所有必填项信息");
			return;
		}else if(fTemp1==null){
			ToastKit.showShort(this, "请选择身份证正面照片");
			return;
		}else if(fTemp2==null){
			ToastKit.showShort(this, "请选择身份证反面照片");
			return;
		}else if(TextUtils.isEmpty(memo.getText().toString())){
			ToastKit.showShort(this, "请输入简介信息");
			return;
		}else{
			param.addParam("title", name.getText().toString());
			param.addParam("plants", goodCrops.getText().toString());
			// The area sent is the comma-joined mAddress. It is not taken from the goodAtArea
			// label, which shows mGoodArea instead.
			param.addParam("area", listToString(mAddress));
			param.addParam("phone", phoneNumber.getText().toString());
			param.addParam("captcha", specialistVerificationCode.getText().toString());
			// Sends codeId as it stands, which is null if no captcha request has succeeded.
			param.addParam("captcha_id", codeId);
			param.addParam("specialistType", specialistType.getText().toString());
			param.addParam("memo", memo.getText().toString());
			// Optional fields are added only when non-empty.
			if(!TextUtils.isEmpty(weixinNumber.getText().toString())){
				param.addParam("wechat", weixinNumber.getText().toString());
			}
			if(!TextUtils.isEmpty(address.getText().toString())){
				param.addParam("addr", address.getText().toString());
			}
			if(!TextUtils.isEmpty(workUnit.getText().toString())){
				param.addParam("corp", workUnit.getText().toString());
			}
			if(!TextUtils.isEmpty(job.getText().toString())){
				param.addParam("profession", job.getText().toString());
			}
			if(!TextUtils.isEmpty(qqNumber.getText().toString())){
				param.addParam("qq", qqNumber.getText().toString());
			}
			// Reset on every submit so an earlier invalid email does not block a corrected or cleared one.
			isEmail = true;
			// An invalid email shows a toast and clears isEmail, which stops the post below. An
			// empty email is allowed.
			if(!TextUtils.isEmpty(Email.getText().toString())){
				if(RegexKit.isEmail(Email.getText().toString())){
					param.addParam("mail", Email.getText().toString());
					isEmail = true;
				}else{
					ToastKit.showShort(this, "请输入正确的邮箱");
					isEmail = false;
				}
			}
			// Email is optional, but when given it must pass RegexKit.isEmail before anything is
			// posted.
			if(isEmail){
				commitData();
			}
		}
	}
	
	/**
	 * 提交数据至服务器
	 */
	 protected void commitData(){
		 // An empty stored "user.id" is treated as not logged in, and nothing is posted.
		 if(TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))){
			 ToastKit.showShort(this, "您还没有登录");
		 }else{
			 // Disabled while the request runs so repeated taps don't post twice. A refusal or a
			 // failure turns it back on, and code 100 closes the activity.
			 title.rightText.setClickable(false);
			 Api.post("apply/specialist", param, new ApiCallback(this) {
				 
				 @Override
				 public void handleSuccess(ApiResult result) {
					 // Only code 100 counts as accepted. Any other code shows the server message
					 // and re-enables the submit button.
					 if(result.getCode()==100){
						ApplyBeSpecialist.this.finish();
					 }else{
						 ToastKit.showShort(ApplyBeSpecialist.this, result.getMsg());
						 title.rightText.setClickable(true);
					 }
				 }

				 @Override
				 public void handleFailure(Exception e, String msg) {
					 title.rightText.setClickable(true);
				 }
			 }, this);
		 }
	 }

	@SuppressLint("ResourceAsColor")
	private void initData(View v){
		// The wheel gets a fixed height of 150 px and full width, pinned to the top of its parent.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 150) ;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootview = (LinearLayout) v.findViewById(R.id.mRootView);
		loopView = new LoopView(this);
		TextView view = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 5);
		view.setLayoutParams(lp);
		view.setBackgroundResource(R.drawable.infox_send_back);
		view.setText("确  定");
		view.setTextSize(18);
		view.setPadding(20, 10, 20, 10);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		// Scrolling stops at the ends instead of wrapping, and the first type starts selected.
		loopView.setNotLoop() ;
		loopView.setArrayList(specialistTypes); // 设置显示的数据
		loopView.setPosition(0); // 设置显示的起始位置
		loopView.setTextSize(18);
		// 将loopview 放置到现有的布局里面
		rootview.addView(loopView, layoutParams);
		rootview.addView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wheel index maps directly into specialistTypes, the list it was given.
				int selectItem = loopView.selectItem();
				// Before the types have loaded there is nothing to choose.
				if (!specialistTypes.isEmpty()) {
					selectedType = specialistTypes.get(selectItem) ;
					specialistType.setText(selectedType);
				}
				// The popup closes even when nothing was chosen, leaving the type label unchanged.
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 初始化popuwindow
	 */
	private void initPupoVindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.infox_pupopwindow_scrollitem_layout, null);
		initData(popupView);
		mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside touch lets a tap outside the popup close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
	}
	
	private void showPupop() {
		// The first call builds and shows the popup. Later calls toggle it between shown and
		// dismissed at the bottom of parentView.
		if (mPopupWindow == null) {
			initPupoVindow();
			mPopupWindow.showAtLocation((View) findViewById(R.id.parentView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAtLocation((View) findViewById(R.id.parentView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
	}

	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.specialistType: // 专家类型
			showPupop() ;
			break;
		case R.id.beGoodForPlantLayout: // 擅长作物
			showPupop();
			break;
		case R.id.beGoodForAreaLayout: // 擅长地区
			// Opening the dialog discards any earlier area choice, because both static lists start
			// empty again.
			mGoodArea = new ArrayList<>() ;
			mAddress = new ArrayList<>();
			ChooseDialog dialog = new ChooseDialog(this, R.style.CustomDialog);
			dialog.show();
			break;
		case R.id.getCode:
			// Only emptiness is checked here. The number is sent to the captcha service as typed,
			// with type "specialist".
			if(TextUtils.isEmpty(phoneNumber.getText().toString())){
				ToastKit.showShort(this, "请输入手机号");
				return;
			}
			Api.post("mobilecaptcha", ApiParam.create().addParam("phone", phoneNumber.getText().toString()).addParam("type", "specialist"), new ApiCallback(this) {
				
				private long countTime;

				@Override
				public void handleSuccess(ApiResult result) {
					try {
						if (result.getCode() == 100) {
							// The server sends the wait in seconds as a string. For example, "60"
							// becomes a countdown of 60 × 1000 = 60000 ms.
							codeId = result.getData().getString("captcha_id");
							time = Integer.valueOf(result.getData().getString("time"));
							countTime = time * 1000;
							getcode.setClickable(false);
							getcode.setBackgroundResource(R.drawable.infox_register_btn_gettextcode_bg);
						} else {
							ToastKit.showShort(ApplyBeSpecialist.this, TextUtils.isEmpty(result.getMsg()) ? "获取验证码失败" : result.getMsg());
						}
					} catch (JSONException e) {
						Log.e("Api", e.getMessage(), e);
					}
					// The timer starts even when the code is not 100 or parsing fails. countTime
					// is then 0, so the timer finishes at once and onFinish makes the button
					// clickable again.
					timer = new TimeCount(countTime, 1000);
					timer.start();					
				}
				
				@Override
				public void handleFailure(Exception e, String msg) {
					
				}
			}, this);
			break ;
		case R.id.cardImgFrontage: // 身份证正面
			// Marks the front side, so the cropped result goes to cardPositive and pic1.
			image=0;
			chooseImg();
			break;
		case R.id.cardImgback: // 身份证反面
			// Marks the back side, so the cropped result goes to cardnNegative and pic2.
			image=1;
			chooseImg();
			break ;
		default:
			break;
		}
	}
	
    /**
     * 选择图片来源
     */
    private void chooseImg() {
		// The negative button opens the gallery and the positive button opens the camera. Both
		// results come back through onActivityResult.
		new AlertDialog.Builder(this).setTitle("选择图片获取方式").setNegativeButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				ApplyBeSpecialist.this.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 判断存储卡是否可以用，可用进行存储
				if (hasSdcard()) {
					ContentValues values = new ContentValues();
					// A MediaStore entry is inserted and its uri kept in photoUri. The camera,
					// however, is told to write to the fixed file that tempFile also names.
					photoUri = ApplyBeSpecialist.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
				}
				// Without mounted storage, the camera is started with no output location.
				ApplyBeSpecialist.this.startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
			}
		}).show();
	}
	/**
	 * 判断sdcard
	 */
	private boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any gallery result that carries an intent is sent to cropping with its uri. The result
		// code is not checked here.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				crop(uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// The camera photo is read back from tempFile rather than from the returned intent,
			// because the output location was set to that file.
			if (hasSdcard()) {
				if (tempFile != null) {
					crop(Uri.fromFile(tempFile));
				}
			} else {
				Toast.makeText(this,"未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// The crop asked for return-data, so the bitmap comes back inside the intent under
				// "data". Any failure here is caught and printed, and both images are left as they
				// were.
				myBitmap = data.getParcelableExtra("data");
				if(image==0){
				cardPositive.setImageBitmap(myBitmap);}
				if(image==1){
				cardnNegative.setImageBitmap(myBitmap);}
				// Saves the bitmap to a temp file and attaches it as pic1 or pic2 before the
				// camera file is deleted.
				upload();
				tempFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 裁剪图片
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// Requests a square 1:1 crop scaled to 250×250 JPEG. The bitmap is returned in the result
		// intent rather than written to a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	/**
	 * Writes myBitmap at JPEG quality 100 into a new temp file named after the side in image. It
	 * then attaches that file to param as pic1 or pic2. Each call makes a new file and replaces
	 * the field, so the latest crop for a side is the one sent. A null bitmap leaves both the
	 * fields and param untouched.
	 */
	private void upload(){
		BufferedOutputStream bos = null;
		if(myBitmap!=null){
			try {
				if (image == 0) {
					System.out.println("正面");
					fTemp1 = File.createTempFile("card", ".jpg");
					bos = new BufferedOutputStream(new FileOutputStream(fTemp1));
				}
				if (image == 1) {
					System.out.println("反面");
					fTemp2 = File.createTempFile("card2", ".jpg");
					bos = new BufferedOutputStream(new FileOutputStream(fTemp2));
				}
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (image == 0) {
				param.addParam("pic1", fTemp1);
			}
			if (image == 1) {
				param.addParam("pic2", fTemp2);
			}
		}
	}
	/**
	 * Counts down while the captcha button is locked. For example, at 59800 ms left, onTick shows
	 * 59800 / 1000 = 59 seconds. onFinish restores the background, changes the text to "重新获取" and
	 * re-enables the button.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			getcode.setBackgroundResource(R.drawable.infox_content_comment_bg);
			getcode.setText("重新获取");
			getcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Re-locks the button on every tick, so the user cannot request another code during
			// the countdown.
			getcode.setClickable(false);
			getcode.setText(millisUntilFinished / 1000 + "s后重新获取");
		}
	}
	/**
	 * 单选按钮点击
	 */
	@Override
	public void onCheckedChanged(CompoundButton rb, boolean ischeck) {
		// Only the newly checked button is handled, because the button that gets unchecked reports
		// false. Each change overwrites sex in param with "m" or "f".
		if(ischeck){
			switch (rb.getId()) {
			case R.id.rbMale:
				gender ="m";
	            param.addParam("sex", gender);
				break;
			case R.id.rbFemale:
				gender="f";
				param.addParam("sex", gender);
				break ;
			default:
				break;
			}
		}
	}
	
	/**
	 * Reset to true at each submit in judgeData. It is cleared only by a non-empty email that
	 * fails validation.
	 */
	private boolean isEmail=true;
	/**
	 * 弹出对话框，选择地址
	 */
	class ChooseDialog extends Dialog {

		private TextView ensure ;
		private TextView cancle ;
		private ListView datasList ;

		/**
		 * The title bar is removed before the content view is set, so the dialog shows only the
		 * custom layout.
		 */
		public ChooseDialog(Context context, int theme) {
			super(context, theme);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCustomDialog();
		}
		public ChooseDialog(Context context) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCustomDialog();
		}
		private void setCustomDialog() {
			View mView = LayoutInflater.from(ApplyBeSpecialist.this).inflate(R.layout.infox_acivity_apply_specialis_choosedoalogt, null);
			initView(mView) ;
			super.setContentView(mView);
		}
		private void initView(View view) {
			ensure = (TextView) view.findViewById(R.id.ensure) ;
			cancle = (TextView) view.findViewById(R.id.cancle) ;
			datasList = (ListView) view.findViewById(R.id.dataList) ;
			ensure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirming shows the comma-joined mGoodArea in the label. Cancel closes the
					// dialog and leaves the previous label text, even though the lists were
					// already reset when it opened.
					goodAtArea.setText(listToString(mGoodArea)) ;
					dismiss() ;
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss() ;
				}
			});
			// provinces stays null until area_provincial.json loads successfully. The adapter gets
			// whatever is there when the dialog opens.
			datasList.setAdapter(new ChooseProvincesAdapter(ApplyBeSpecialist.this, provinces));
		}
	}
	
	/**
	 * list转string
	 */
	public static String listToString(List list) { 
	        // Joins the elements with commas and no trailing comma. For example, [a, b, c] gives
	        // "a,b,c" and [a] gives "a". A null or empty list gives "".
	        StringBuilder sb = new StringBuilder();  
	        if (list != null && list.size() > 0) {  
	            for (int i = 0; i < list.size(); i++) {  
	                if (i < list.size() - 1) {  
	                    sb.append(list.get(i) + ",");  
	                } else {  
	                    sb.append(list.get(i));  
	                }  
	            }  
	        }  
	        return sb.toString();  
	  }  
	 
	
	static Bitmap bitmap = null;
	/**
	 * Static list joined into the "area" parameter on submit. It is reset together with mGoodArea
	 * each time the area dialog opens.
	 */
	public static List<String> mAddress = new ArrayList<>();
}
