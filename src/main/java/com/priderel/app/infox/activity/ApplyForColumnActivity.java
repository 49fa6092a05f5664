/*
 * Collects an applicant's details for opening a column, requests an SMS captcha, lets the user
 * pick and crop three images, and posts everything to the "apply/columnist" endpoint. initView
 * wires the views and listeners and seeds the shared param with the default sex. An image pick
 * runs chooseImg, then onActivityResult passes gallery or camera output to crop; the cropped
 * bitmap is shown in the view chosen by the image field and written to a temp JPEG by
 * bitMapToFile, which adds it to param. The captcha reply stores codeId and starts TimeCount to
 * lock the button, and judgeData checks the required fields and both ID card images before
 * commitData fills param and submits.
 */
package com.priderel.app.infox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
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
 * 开通专栏
 */
public class ApplyForColumnActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Shared request parameters, filled step by step by initView, bitMapToFile and commitData and
	 * then sent in a single post.
	 */
	private ApiParam param;
	
	private ActivityTitle title;
	// 申请人的真实姓名,手机,微信号,qq号,email,身份证号,专栏简介,专栏名称,作者简介
	private EditText trueName, phoneNumber, weiXinNumber, qqNumber, email, idCard, memo, columnName, authorText;
	private TextView address, getCode;
	/**
	 * Target slot of the current image pick: 0 is the ID card front, 1 the back, 3 the column
	 * logo. It is set in onClick before chooseImg and read again when the crop result arrives and
	 * when the file is written.
	 */
	private int image;
    /* 用来标识请求照相功能的activity */
    private static final int PHOTO_REQUEST_CAMERA = 1;
    /* 用来标识请求gallery的activity */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /* 用来标识请求裁剪图片后的activity */
    private static final int PHOTO_REQUEST_CUT = 3;
    private static final String PHOTO_FILE_NAME = "card.jpg";
    /**
     * Camera output path; the camera writes here, crop reads from it, and it is deleted once the
     * crop result has been handled.
     */
    private File tempFile;
    // 身份证的正反面
    private ImageView cardPositive, cardnNegative;
    private Bitmap myBitmap;
    // 验证码
    private EditText verificationCode;
    /**
     * Countdown length in seconds as returned by the captcha request.
     */
    private int time;
    /**
     * Captcha id from the mobilecaptcha reply, sent back as captcha_id on submit.
     */
    private String codeId;
    private TimeCount timer;
    private ImageView columnLogo;
    private TextView columnLable;
    private RadioButton male, female;
    /**
     * Holds "m" or "f", kept in step with the radio buttons by onCheckedChanged.
     */
    private String gender;
    
    private File logoImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_applyfor_column);
    	initView();
	}
	
	private void initView(){
		// Fixed name in the external storage root, so each new camera shot overwrites the previous
		// one.
		tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
		param = ApiParam.create();
		
		title = (ActivityTitle) findViewById(R.id.applyForColumnActivityTitle);
		title.setTitle("开通专栏");
		// The title shows the back button and a right-hand text labelled submit, and hides the
		// message and refresh views.
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("提交");
		
		trueName 		= (EditText) findViewById(R.id.applyForColumnTruenName);
		phoneNumber 	= (EditText) findViewById(R.id.applyForColumnphoneNumber);
		weiXinNumber 	= (EditText) findViewById(R.id.applyForColumnWeixin);
		qqNumber 		= (EditText) findViewById(R.id.applyForColumnQQ);
		email 			= (EditText) findViewById(R.id.applyForColumnEmail);
		idCard 			= (EditText) findViewById(R.id.applyForColumnCardNumber);
		memo 			= (EditText) findViewById(R.id.inputColumnAbstract);
		columnName 		= (EditText) findViewById(R.id.applyForColumnName);
		verificationCode= (EditText) findViewById(R.id.columnVerificationCode);
		address 		= (TextView) findViewById(R.id.applyForColumnAddress);
		getCode 		= (TextView) findViewById(R.id.getCode);
		columnLogo 		= (ImageView) findViewById(R.id.columnLogo);
		male 			= (RadioButton) findViewById(R.id.rbMale);
		female			= (RadioButton) findViewById(R.id.rbFemale);
		
		cardPositive 		= (ImageView) findViewById(R.id.applyForColumncardImgFrontage);
		// The three image views and the getCode view all route to this activity's onClick, which
		// switches on the view id.
		cardPositive.setOnClickListener(this);
		cardnNegative 		= (ImageView) findViewById(R.id.applyForColumncardImgBack);
		authorText 		= (EditText) findViewById(R.id.inputAutherAbstract);
		
		columnLogo.setOnClickListener(this);
		cardnNegative.setOnClickListener(this);
		
		male.setOnCheckedChangeListener(this);
		female.setOnCheckedChangeListener(this);
		// The listener is attached before setChecked(true), so onCheckedChanged also fires and
		// sets "m"; commitData adds sex again with whatever gender is current at submit time.
		gender = "m";
		male.setChecked(true);
		param.addParam("sex", gender);
		
		title.rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				judgeData();
			}
		});
		findViewById(R.id.getCode).setOnClickListener(this);
	}
	
	/**
	 * Stay null until a crop for slot 0 or 1 writes its file; judgeData treats null as a missing
	 * ID card photo. The logo is not required.
	 */
	File fTemp1 = null,fTemp2 =null;
	private boolean isEmail = true;
	
	/**
	 * Checks run in order: name, phone, ID number, column name and captcha must all be non-empty,
	 * then the front photo, the back photo and the memo must exist. Only the first failing check
	 * shows a toast, and commitData runs only when all pass. WeChat, QQ, email, address and author
	 * intro stay optional.
	 */
	protected void judgeData() {
		if(!TextUtils.isEmpty(trueName.getText().toString()) && !TextUtils.isEmpty(phoneNumber.getText().toString())
				&& !TextUtils.isEmpty(idCard.getText().toString()) && !TextUtils.isEmpty(columnName.getText().toString()) 
				&& !TextUtils.isEmpty(verificationCode.getText().toString())){
			if(fTemp1 ==null){
				ToastKit.showShort(this, "请选择身份证正面照片");
			}else{
				if(fTemp2 ==null){
					ToastKit.showShort(this, "请选择身份证反面照片");
				}else{
					if (TextUtils.isEmpty(memo.getText().toString())) {
						ToastKit.showShort(this, "请输入简介信息");
					} else {
						commitData();
					}
				}
			}
		}else{
			ToastKit.showShort(this, "请您完善所有必填项信息");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getCode://获取验证码
			// The phone number is checked locally, first for emptiness and then with
			// RegexKit.isMobile, before any request is sent.
			if(TextUtils.isEmpty(phoneNumber.getText().toString())){
				ToastKit.showShort(ApplyForColumnActivity.this, "请输入手机号");
			}else{
				if(!RegexKit.isMobile(phoneNumber.getText().toString())){
					ToastKit.showShort(ApplyForColumnActivity.this, "请输入正确手机号");
				}else{
					Api.post(
							"mobilecaptcha",
							ApiParam.create()
									.addParam("phone", phoneNumber.getText().toString())
									.addParam("type", "columnist"),
							new ApiCallback(ApplyForColumnActivity.this){
								
								private long countTime;

								@Override
								public void handleSuccess(ApiResult result) {
									try {
										// Code 100 means the captcha was sent; "time" is a string
										// of seconds, so "60" gives a countdown of 60000 ms, and
										// the button is made unclickable with a changed
										// background.
										if(result.getCode() == 100){
											codeId = result.getData().getString("captcha_id");
											time = Integer.valueOf(result.getData().getString("time"));
											countTime = time * 1000;
											getCode.setClickable(false);
											getCode.setBackgroundResource(R.drawable.infox_register_btn_gettextcode_bg);
										}else{
                                            ToastKit.showShort(ApplyForColumnActivity.this, TextUtils.isEmpty(result.getMsg()) ? "获取验证码失败" : result.getMsg());
										}
									} catch (JSONException e) {
										Log.e("Api", e.getMessage(), e);
									}
									// The countdown ticks every 1000 ms for countTime
									// milliseconds, driving the getCode label through TimeCount.
									timer = new TimeCount(countTime, 1000);
									timer.start();
								}

								@Override
								public void handleFailure(Exception e, String msg) {
									
								}
							},
							this);
				}
			}
			break;
		case R.id.applyForColumncardImgFrontage://正面
			// image is set before chooseImg because the picker result comes back later in
			// onActivityResult, which reads it to pick the target view and file.
			image = 0;
			chooseImg();
			
			break;
		case R.id.applyForColumncardImgBack://反面
			image = 1;
			chooseImg();
			
			break;
		case R.id.columnLogo://logo
			image = 3;
			chooseImg();
			break;
		}
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a button becoming checked changes gender, so the event for the other button
        // becoming unchecked does not override it.
        if(isChecked){
            switch (buttonView.getId()) {
            case R.id.rbMale:
                gender = "m";
                break;
            case R.id.rbFemale:
                gender = "f";
                break;
            default:
                break;
            }
        }
    }
	
	private void chooseImg() {
		// The negative button opens the gallery picker and the positive button opens the camera,
		// each with its own request code.
		new AlertDialog.Builder(ApplyForColumnActivity.this).setTitle("选择图片获取方式")
        .setNegativeButton("相册", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        })
        .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 判断存储卡是否可用，存储照片文件
                if (hasSdcard()) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                }
                startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
            }
        }).show();
    }
	 
	private boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means external storage is present and mounted for reading and writing.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
	
	//提交数据
	private void commitData(){
		// Submit is disabled to block repeat taps. It is re-enabled on a bad email, on a non-100
		// reply or on failure, and a successful reply closes the activity.
		title.rightText.setClickable(false);
		// The real name is sent under the key "title".
		param.addParam("title", trueName.getText().toString());
		param.addParam("sex", gender);
		param.addParam("phone", phoneNumber.getText().toString());
		param.addParam("idcard", idCard.getText().toString());
		param.addParam("memo", memo.getText().toString());
		param.addParam("name", columnName.getText().toString());
		param.addParam("captcha", verificationCode.getText().toString());
		param.addParam("captcha_id", codeId);
		if(!TextUtils.isEmpty(weiXinNumber.getText().toString())){
			param.addParam("wechat", weiXinNumber.getText().toString());
		}
		if(!TextUtils.isEmpty(address.getText().toString())){
			param.addParam("addr", address.getText().toString());
		}
		if(!TextUtils.isEmpty(qqNumber.getText().toString())){
			param.addParam("qq", qqNumber.getText().toString());
		}
		// Reset on each submit so an earlier bad email does not block a corrected one; an empty
		// email passes, and mail is then left out.
		isEmail = true;
		if(!TextUtils.isEmpty(email.getText().toString())){
			
			if(RegexKit.isEmail(email.getText().toString())){
				param.addParam("mail", email.getText().toString());
				isEmail = true;
			}else{
				ToastKit.showShort(ApplyForColumnActivity.this, "请输入正确的邮箱");
				isEmail = false;
				title.rightText.setClickable(true);
			}
		}
		if(!TextUtils.isEmpty(authorText.getText().toString())){
			param.addParam("writerMemo", authorText.getText().toString());
		}
		// The post happens only when the email is empty or matches RegexKit.isEmail.
		if(isEmail){
			Api.post("apply/columnist", param, new ApiCallback(ApplyForColumnActivity.this) {
				
				@Override
				public void handleSuccess(ApiResult result) {
					if(result.getCode() == 100){
						finish();
					}else{
						ToastKit.showShort(ApplyForColumnActivity.this, result.getMsg());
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
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A gallery result is cropped whenever data is non-null, while a camera result also needs
        // RESULT_OK.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                // 得到图片的Uri
                Uri uri = data.getData();
                crop(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (hasSdcard()) {
            	if(tempFile !=null){
            		crop(Uri.fromFile(tempFile));
            	}
                
            } else {
                Toast.makeText(ApplyForColumnActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT) {
            try {
            	// The cropper returns the bitmap in the "data" extra because crop sets
            	// return-data; any exception here is only printed.
            	myBitmap = data.getParcelableExtra("data");
                if(image == 0){
                	cardPositive.setImageBitmap(myBitmap);
                }else if(image == 1){
                	cardnNegative.setImageBitmap(myBitmap);
                }else if(image == 3){
                    columnLogo.setImageBitmap(myBitmap);
                }
                // The bitmap is written to its own file before the camera temp file is deleted.
                bitMapToFile();
                tempFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
               
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
     * 裁剪图片方法实现
     * 
     * @param uri
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Asks the system crop activity for a JPEG without face detection, returned as data rather
        // than written to a file.
        intent.putExtra("crop", "true");

        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
    
    //将Bitmap转换成File
	private void bitMapToFile(){
    	// Each call creates a new temp file in the default temp directory, with a prefix per slot,
    	// writes the bitmap at JPEG quality 100, and adds it to param as pic1, pic2 or logo, so
    	// picking a slot again attaches a fresh file.
    	if(myBitmap!=null){
    		BufferedOutputStream bos = null;
            
           try {
        	   if(image == 0){
        		   fTemp1 = File.createTempFile("card", ".jpg");
                   bos = new BufferedOutputStream(new FileOutputStream(fTemp1));
        	   }
        	   if(image ==1){
        		   fTemp2 = File.createTempFile("card2", ".jpg");
                   bos = new BufferedOutputStream(new FileOutputStream(fTemp2));
        	   }
        	   if(image == 3){
        	       logoImg = File.createTempFile("logo", ".jpg");
                   bos = new BufferedOutputStream(new FileOutputStream(logoImg));
        	   }
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file is added to param after the try block, even when the write threw an
            // IOException.
            if(image ==0){
            	param.addParam("pic1", fTemp1);
            }
            if(image ==1){
            	param.addParam("pic2", fTemp2);
            }
            if(image ==3){
                param.addParam("logo", logoImg);
            }
    	}
    }
	
	/**
	 * Counts down on the captcha button, keeping it unclickable while running and restoring it
	 * when done.
	 */
	class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // When the countdown ends, the normal background returns and the label offers a new
            // request.
            getCode.setBackgroundResource(R.drawable.infox_content_comment_bg);
            getCode.setText("重新获取");
            getCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
        	getCode.setClickable(false);
            // Integer division gives whole seconds, so 45300 ms left shows "45s后重新获取".
            getCode.setText(millisUntilFinished / 1000 + "s" + "后重新获取");

        }
    }
}
