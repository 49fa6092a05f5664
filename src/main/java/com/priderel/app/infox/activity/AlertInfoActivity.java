/*
 * Loads the logged-in member's profile into an edit form, lets the user replace the front and back
 * ID card photos, and posts the edited profile to "me/update". One shared ApiParam, `param`,
 * collects values over the activity's life: sex when a radio is checked, pic1/pic2 after each
 * crop, and the text fields on submit. A card image goes from chooseImg to onActivityResult
 * (gallery or camera), then through crop to onActivityResult again with PHOTO_REQUEST_CUT, which
 * calls upload(). The `image` field says which card is being replaced. commit checks the required
 * fields in a fixed order and stops at the first one that fails, with a toast.
 */
package com.priderel.app.infox.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.DateTimePickDialogUtil;
import com.priderel.app.infox.tools.RegexKit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class AlertInfoActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private TextView birthDay;
	private EditText userName, userAddress, userEmail, userQQ, userCardId,
			userMemo;
	private String gender;
	private RadioButton male, female;
	private ImageView cardPositive, cardnNegative;
	/**
	 * Card slot being replaced: 0 is the front, 1 is the back. onClick sets it before chooseImg,
	 * and the crop result and upload() read it.
	 */
	private int image;
	private ActivityTitle title;
	/**
	 * Initial date the birthday picker opens on.
	 */
	private final String initStartDateTime = "1980年10月31日";
	private Uri photoUri;
	private static final int PHOTO_REQUEST_CAMERA = 1;// 相机
	private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	static Bitmap bitmap = null;
	private Bitmap myBitmap;
	private static final String PHOTO_FILE_NAME = "card_photo.jpg";
	/**
	 * Same path the camera intent is told to write to, so the camera result can crop this file.
	 */
	private File tempFile;
	/**
	 * A single instance for the whole activity, so parameters added in separate callbacks all go
	 * out with the final post.
	 */
	private ApiParam param;
	/**
	 * Server image references for the two cards, filled by initData. commit treats an empty one as
	 * "no card on the server".
	 */
	private String card1, card2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_alertinfo);
		initView();
		initData();
	}

	private void initData() {
		// The profile is requested only when a user id is stored; otherwise the form keeps the
		// defaults set in initView.
		if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
			String url = "member/info/m_"
					+ SharedPreferencesKit.getString(this, "user.id") + ".json";
			Api.data(url, new ApiCallback(this) {

				@Override
				public void handleSuccess(ApiResult result) {

					try {
						// Every getString runs before any view is filled, so one missing key
						// throws and leaves all text fields as they were.
						String name = result.getData().getString("title");
						String gender = result.getData().getString("sex");
						String birth = result.getData().getString("bir");
						String address = result.getData().getString("addr");
						String eMail = result.getData().getString("mail");
						String QQ = result.getData().getString("qq");
						card1 = result.getData().getString("pic1");
						card2 = result.getData().getString("pic2");
						String memo = result.getData().getString("memo");
						userName.setText(name);
						birthDay.setText(birth);
						userMemo.setText(memo);
						userQQ.setText(QQ);
						userEmail.setText(eMail);
						userAddress.setText(address);

						// Any value other than "m" or "f" leaves the male default from initView.
						// setChecked here also fires onCheckedChanged, which updates the sex
						// parameter.
						if (gender.equals("m")) {
							male.setChecked(true);
						}
						if (gender.equals("f")) {
							female.setChecked(true);
						}
						AppKit.SetNormalImg(card1, cardPositive);
						AppKit.SetNormalImg(card2, cardnNegative);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void handleFailure(Exception e, String msg) {
				}
			}, this);
		}
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.infox_alertInfoActivity_title);
		title.setTitle("修改资料");
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		// The right-hand title text serves as the submit button (see onClick).
		title.setRightTextViewText("提交");
		// 拍照临时文件
		tempFile = new File(Environment.getExternalStorageDirectory(),
				PHOTO_FILE_NAME);

		// Created before the radio defaults are set, because onCheckedChanged writes into it.
		param = ApiParam.create();
		birthDay = (TextView) findViewById(R.id.userBirthday);
		userAddress = (EditText) findViewById(R.id.alertInfoAddress);
		userName = (EditText) findViewById(R.id.alertInfoUserName);
		userQQ = (EditText) findViewById(R.id.alertInfoQQ);
		userEmail = (EditText) findViewById(R.id.alertInfoEmail);
		userCardId = (EditText) findViewById(R.id.alertInfoActivitCardNumber);
		userMemo = (EditText) findViewById(R.id.alertInfoMemo);
		male = (RadioButton) findViewById(R.id.rbMale);
		female = (RadioButton) findViewById(R.id.rbFemale);
		cardPositive = (ImageView) findViewById(R.id.cardImgFrontage);// 证件正面
		cardPositive.setOnClickListener(this);
		cardnNegative = (ImageView) findViewById(R.id.cardImgback);// 证件反面
		cardnNegative.setOnClickListener(this);
		male.setOnCheckedChangeListener(this);
		female.setOnCheckedChangeListener(this);
		// The default sex is put into param up front, so a submit always carries one even if the
		// radios are never touched.
		gender = "m";
		male.setChecked(true);
		param.addParam("sex", gender);

		title.rightText.setOnClickListener(this);
		// 出生年月日联动时间控件
		findViewById(R.id.birthDayLayout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each card click records its slot first, so the asynchronous pick and crop results know
		// which ImageView and parameter to update.
		case R.id.cardImgFrontage:
			image = 0;
			chooseImg();
			break;
		case R.id.cardImgback:
			image = 1;
			chooseImg();
			break;

		case R.id.birthDayLayout:
			new DateTimePickDialogUtil(this,
					initStartDateTime).dateTimePicKDialog(birthDay);
			break;

		// Submitting requires a stored user id, the same check initData uses.
		case R.id.infox_activitytitle_rightText:
			// 提交
			if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this,
					"user.id"))) {
				commit();
			} else {
				ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Checking one radio also unchecks the other and fires this listener with isChecked false.
		// Only the checked event changes gender.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.rbMale:
				gender = "m";
				param.addParam("sex", gender);
				break;
			case R.id.rbFemale:
				gender = "f";
				param.addParam("sex", gender);
				break;
			}
		}
	}

	/**
	 * 选择图片
	*/
	private void chooseImg() {
		// The negative button opens the gallery and the positive button opens the camera. Both
		// reach onActivityResult with their own request code.
		new AlertDialog.Builder(this)
				.setTitle("选择图片获取方式")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 调用相册
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent,
								PHOTO_REQUEST_GALLERY);
					}
				})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 调用相机拍照
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// Without mounted storage, no output file is set, and the camera
								// result branch then shows the no-storage toast instead of
								// cropping.
								if (hasSdcard()) {
									ContentValues values = new ContentValues();
									photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													Environment
															.getExternalStorageDirectory(),
													PHOTO_FILE_NAME)));
								}
								startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
							}
						}).show();
	}
	/**
	 * 判断是否有SD卡
	 */
	private boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery branch ignores resultCode. A cancelled pick normally returns null data, and
		// then nothing happens.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			// 从相册返回的数据
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				crop(uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// 从相机返回的数据
			if (hasSdcard()) {
				if (tempFile != null) {
					// The camera wrote into PHOTO_FILE_NAME on external storage, which is the same
					// file as tempFile, so that file is cropped.
					crop(Uri.fromFile(tempFile));
				}
			} else {
				Toast.makeText(AlertInfoActivity.this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == PHOTO_REQUEST_CUT) {
			// 从剪切图片返回的数据
			try {
				// Crop was started with return-data true, so the cropped image comes back as a
				// Bitmap in the "data" extra. If data is null, the exception is caught and logged.
				myBitmap = data.getParcelableExtra("data");
				if (image == 0) {
					cardPositive.setImageBitmap(myBitmap);
				}
				if (image == 1) {
					cardnNegative.setImageBitmap(myBitmap);
				}
				upload();
				// The camera temp file is deleted only after upload() has encoded the bitmap into
				// its own temp file.
				tempFile.delete();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 剪切图片
	 */
	private void crop(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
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
		// The bitmap comes back in the result intent instead of being written to a file.
		intent.putExtra("return-data", true);
		// 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	/**
	 * A non-null value means that card was newly picked in this session. commit uses this to
	 * decide whether the card must be re-encoded from the ImageView.
	 */
	File fTemp1 = null;
	File fTemp2 = null;
	/**
	 * Writes myBitmap to a fresh temp file for the current slot and registers it as pic1 or pic2.
	 * Each pick makes a new file, and the later addParam call for the same key is the one made
	 * last.
	 */
	private void upload() {

		if (myBitmap != null) {
			BufferedOutputStream bos = null;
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
				// JPEG quality 100, so the cropped 250×250 image is re-encoded with minimal loss.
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

	private void commit() {
		// Required checks run in this order: name, birthday, ID number (non-empty, then RegexKit
		// format), memo, then the card photos. Each value is added to param as soon as it passes,
		// before the next check.
		if (TextUtils.isEmpty(userName.getText().toString())) {
			// 真实姓名
			ToastKit.showShort(this, "请输入真实姓名");
		} else {
			param.addParam("title", userName.getText().toString());

			if (TextUtils.isEmpty(birthDay.getText().toString())) {
				// 出生年月
				ToastKit.showShort(this, "请选择出生年月");
			} else {
				param.addParam("bir", birthDay.getText().toString());

				if (TextUtils.isEmpty(userCardId.getText().toString())) {
					// 身份证号码
					ToastKit.showShort(this, "请输入身份证号码");
				} else if (!RegexKit.personIdValidation(userCardId.getText()
						.toString())) {
					ToastKit.showShort(this, "请输入正确的身份证号码");
				} else {
					param.addParam("identity", userCardId.getText().toString());
					if (TextUtils.isEmpty(userMemo.getText().toString())) {
						// 个人简介
						ToastKit.showShort(this, "请输入个人简介");
					} else {
						param.addParam("memo", userMemo.getText().toString());
						// With no newly picked front photo, the front card and a back card not newly
						// picked are re-encoded from the ImageViews' drawing caches. A card that is
						// neither newly picked nor on the server aborts the submit.
						if (fTemp1 == null) {
							if (TextUtils.isEmpty(card1)) {
								// 证件照正面
								ToastKit.showShort(this, "请选择证件照正面");
								return;
							} else {
								// The drawing cache has to be enabled before getDrawingCache
								// returns the view's rendered bitmap. The cache is turned off
								// again only after a successful post.
								cardPositive.setDrawingCacheEnabled(true);
								param.addParam("pic1", upload(cardPositive.getDrawingCache()));
							}
							if (fTemp2 == null && TextUtils.isEmpty(card2)) {
								// 证件照反面
								ToastKit.showShort(this, "请选择证件照反面");
								return;
							} else if (fTemp2 == null) {
								cardnNegative.setDrawingCacheEnabled(true);
								cardnNegative.getDrawingCache();
								param.addParam("pic2", upload(cardnNegative.getDrawingCache()));
							}
						} else if (fTemp2 == null) {
							if (TextUtils.isEmpty(card2)) {
								// 证件照反面
								ToastKit.showShort(this, "请选择证件照反面");
								return ;
							} else {
								cardnNegative.setDrawingCacheEnabled(true);
								cardnNegative.getDrawingCache();
								param.addParam("pic2", upload(cardnNegative.getDrawingCache()));
							}
						}
						// Optional fields go with this post.
						if (!TextUtils.isEmpty(userAddress.getText().toString())) {
							param.addParam("addr", userAddress.getText().toString());
						}
						if (!TextUtils.isEmpty(userEmail.getText().toString())) {
							param.addParam("mail", userEmail.getText().toString());
						}

						if (!TextUtils.isEmpty(userQQ.getText().toString())) {
							param.addParam("qq", userQQ.getText().toString());
						}
						// Blocks a second submit while the post is in flight. Failure re-enables
						// the button, and success closes the activity.
						title.rightText.setClickable(false);
						Api.post("me/update", param, new ApiCallback(this) {
							@Override
							public void handleSuccess(ApiResult result) {
								cardPositive.setDrawingCacheEnabled(false);
								cardnNegative.setDrawingCacheEnabled(false);
								finish();
							}
							@Override
							public void handleFailure(Exception e, String msg) {
								title.rightText.setClickable(true);
							}
						}, this);

					}

				}

			}

		}

	}

	/**
	 * Encodes any bitmap into a new temp JPEG and returns it. A null bitmap returns null, and an
	 * IOException returns the file as far as it was written.
	 */
	private File upload(Bitmap bitmap) {
		File fTemp1 = null;
		if (bitmap != null) {
			BufferedOutputStream bos = null;
			try {
				fTemp1 = File.createTempFile("card", ".jpg");
				bos = new BufferedOutputStream(new FileOutputStream(fTemp1));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fTemp1;

	}

}
