/*
 * Lets the user set a nickname and an avatar, and the two are saved independently. Picking an
 * image goes gallery or camera, then a system crop that returns a bitmap. That bitmap is shown and
 * uploaded at once to "me/uploadAvatar" and its "header" is stored. "完成" only posts the nickname
 * to "me/update"; on code 100 the name is stored and next decides the destination. The destination
 * comes from personActivity and the steps parsed by optionalSteps. tempFile is shared by the
 * camera and crop results and is deleted once a crop result arrives.
 */
package com.priderel.app.infox.activity;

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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置昵称和头像
 * <p>
 * Opened right after register (no extras): "完成" goes on to the optional onboarding steps of
 * app.config_json "reg_optional_step", or the main screen. Opened from the Me page (extra
 * personActivity="person", with icon and name): "完成" goes back there.
 */
public class SetNameAndIconActivity extends BaseActivity implements View.OnClickListener {
	private ActivityTitle title;
	private ImageView iconImageView;
	private EditText nameEditText;
	/** "person" when opened from PersonalActivity */
	private String personActivity;

	/** 拍照的照片存储位置 */
	private File tempFile;
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

	/**
	 * The three request codes must stay distinct, because onActivityResult tells the results apart
	 * by them alone.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 从相机中选择
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 调用系统裁剪功能

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_setnameandicon);
		personActivity = getIntent().getStringExtra("personActivity");

		title = (ActivityTitle) findViewById(R.id.setNameAndIconTitle);
		title.setTitle("设置昵称和头像");
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
		title.setRightTextViewText("完成");
		title.rightText.setOnClickListener(this);

		// The camera writes to this fixed path on external storage. The same file is reused for
		// every shot.
		tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
		iconImageView = (ImageView) findViewById(R.id.setNameAndIconUserIcon);
		nameEditText = (EditText) findViewById(R.id.setNameAndIconUserName);
		iconImageView.setOnClickListener(this);

		String name = getIntent().getStringExtra("name");
		// Intent extras win. When they are empty the stored values are used, and the post-register
		// path passes no extras, so it always uses the stored values.
		if (TextUtils.isEmpty(name)) {
			name = SharedPreferencesKit.getString(this, Const.SP_KEY_USER_NAME);
		}
		String icon = getIntent().getStringExtra("icon");
		if (TextUtils.isEmpty(icon)) {
			icon = SharedPreferencesKit.getString(this, Const.SP_KEY_USER_HEADER);
		}
		nameEditText.setText(name);
		nameEditText.setSelection(name.length());
		// No image is requested for an empty icon, so the layout's own picture stays.
		if (!TextUtils.isEmpty(icon)) {
			AppKit.SetUserImg(icon, iconImageView);
		}
	}

	@Override
	public void onClick(View view) {
		// The right text belongs to ActivityTitle rather than to this layout, so it is matched by
		// reference instead of by id.
		if (view == title.rightText) {
			commitName();
		} else if (view.getId() == R.id.setNameAndIconUserIcon) {
			new AlertDialog.Builder(this).setTitle("选择图片获取方式").setNegativeButton("相册", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 从相册中去获取
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				}
			}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 调用照相机
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Without mounted storage the camera gets no output path. onActivityResult
					// then checks storage again and shows a toast instead of cropping.
					if (hasSdcard()) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
					}
					startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
				}
			}).show();
		}
	}

	private void commitName() {
		final String nickName = nameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(nickName)) {
			ToastKit.showShort(this, "请输入昵称");
			return;
		}
		// The length is counted in chars after trimming. For example, 8 Chinese characters pass
		// and 9 are rejected.
		if (nickName.length() > 8) {
			ToastKit.showShort(this, "输入的昵称过长");
			return;
		}
		// The button is disabled until either callback runs, so a second request cannot start.
		title.rightText.setClickable(false);
		Api.post("me/update", ApiParam.create().addParam("apiver", "2").addParam("nickname", nickName), new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				title.rightText.setClickable(true);
				if (result.getCode() == 100) {
					// The name is stored only after the server accepts it, and before
					// refreshRongIMUser is called.
					SharedPreferencesKit.putString(mContext, Const.SP_KEY_USER_NAME, nickName);
					AppKit.refreshRongIMUser(mContext);
					next();
				} else {
					ToastKit.showShort(SetNameAndIconActivity.this, TextUtils.isEmpty(result.getMsg()) ? "保存失败" : result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// A failure only re-enables the button; this callback shows no message itself.
				title.rightText.setClickable(true);
			}
		}, this);
	}

	/** Back to the Me page, or on to the first optional onboarding step with the rest in "setpList". */
	private void next() {
		// The Me page path ends here, with no onboarding steps and no new MainActivity.
		if ("person".equals(personActivity)) {
			finish();
			return;
		}
		ArrayList<String> steps = optionalSteps();
		Intent intent;
		if (steps.isEmpty()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			// remove(0) takes the first step off, so the list passed on holds only the later
			// steps. For example, [columnist, tag] opens SubscriptionColumnActivity with STEPLIST
			// [tag].
			String step = steps.remove(0);
			if ("columnist".equals(step)) {
				intent = new Intent(this, SubscriptionColumnActivity.class);
			} else if ("enterprise".equals(step)) {
				intent = new Intent(this, SubscriptionColumntwoActivity.class);
			} else {
				// After filtering, "tag" is the only other name possible.
				intent = new Intent(this, LableBindingActivity.class);
			}
			intent.putStringArrayListExtra(Const.STEPLIST, steps);
		}
		startActivity(intent);
		// This screen finishes after starting the next one, so Back from the next screen does not
		// return here.
		finish();
	}

	/**
	 * The known step names of app.config_json "reg_optional_step", in order: a JSON array of names or
	 * one string of comma-separated names. Unknown names are left out, since the step screens have
	 * no screen for them.
	 */
	private ArrayList<String> optionalSteps() {
		ArrayList<String> steps = new ArrayList<String>();
		JSONObject config = SharedPreferencesKit.getJsonObject(this, Const.SP_KEY_CONFIG_JSON);
		// A missing config or key gives null, which yields an empty list and so the main screen.
		Object value = config == null ? null : config.opt("reg_optional_step");
		JSONArray array = null;
		try {
			if (value instanceof JSONArray) {
				array = (JSONArray) value;
			} else if (value instanceof String && ((String) value).trim().startsWith("[")) {
				array = new JSONArray(((String) value).trim());
			}
		} catch (JSONException e) {
			Log.e("Api", e.getMessage(), e);
		}
		ArrayList<String> names = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				names.add(array.optString(i));
			}
		} else if (value instanceof String) {
			// For example, "columnist, tag,foo" splits into "columnist", " tag" and "foo", which
			// become [columnist, tag] after trimming and filtering. Duplicates are kept, so
			// "tag,tag" gives two steps.
			for (String name : ((String) value).split(",")) {
				names.add(name);
			}
		}
		for (String name : names) {
			name = name.trim();
			// The names are matched after trimming and are case-sensitive.
			if ("columnist".equals(name) || "enterprise".equals(name) || "tag".equals(name)) {
				steps.add(name);
			}
		}
		return steps;
	}

	private void upload(Bitmap bitmap) {
		File fTemp = null;
		try {
			fTemp = File.createTempFile("letter", ".jpg");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fTemp));
			// The bitmap is written at JPEG quality 100 into a fresh temp file for each upload.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			Log.e("Api", e.getMessage(), e);
			// On a write failure nothing is uploaded and no toast is shown, though the preview
			// already shows the new image.
			return;
		}
		Api.post("me/uploadAvatar", ApiParam.create().addParam("file", fTemp), new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					try {
						// The local header is updated only on code 100, with the "header" value
						// the server returns.
						SharedPreferencesKit.putString(mContext, Const.SP_KEY_USER_HEADER, result.getData().getString("header"));
						AppKit.refreshRongIMUser(mContext);
					} catch (JSONException e) {
						Log.e("Api", e.getMessage(), e);
					}
				} else {
					ToastKit.showShort(SetNameAndIconActivity.this, TextUtils.isEmpty(result.getMsg()) ? "头像上传失败" : result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(SetNameAndIconActivity.this, "头像上传失败");
			}
		}, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery result ignores resultCode: a cancel gives no data, and nothing happens.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null && data.getData() != null) {
				crop(data.getData());
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				if (hasSdcard()) {
					crop(Uri.fromFile(tempFile));
				} else {
					ToastKit.showShort(this, "未找到存储卡，无法存储照片！");
				}
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			if (data != null) {
				// The bitmap comes inline under "data" because crop() sets "return-data".
				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap != null) {
					iconImageView.setImageBitmap(bitmap);
					upload(bitmap);
				}
			}
			// The file is deleted after every crop result, cancelled ones and gallery crops
			// included.
			tempFile.delete();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 检查设备是否存在SDCard */
	private boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 裁剪图片：1:1, 250x250, returned inline under "data" */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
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
}
