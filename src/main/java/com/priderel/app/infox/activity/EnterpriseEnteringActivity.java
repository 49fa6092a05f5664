/*
 * Collects an enterprise application form with two cropped images, a licence and a logo, and posts
 * it to "apply/enterprise". Tapping an image sets choose to 1 (licence) or 2 (logo) and offers the
 * gallery or the camera. The picked picture goes to the system crop activity, and the cropped
 * bitmap is shown in the matching ImageView and written to a temporary JPEG. That JPEG is added to
 * the shared param. On submit, judgeData checks the fields, the licence file and the login state.
 * commitData then adds the text fields to that same param and posts it, so image files must be
 * added before the text.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.DateTimePickDialogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EnterpriseEnteringActivity extends BaseActivity implements View.OnClickListener {

    private ActivityTitle title;
    private EditText enterpriseName, enterpriseType, enterprisePerson, businessScope, enterpriseMomo, enterpriseSlogan;
    private TextView enterpriseTime;
    private ImageView enterpriseImg, businessImg;
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    /**
     * Name of the file the camera writes to, under external storage. It is the source for cropping
     * a camera photo.
     */
    private static final String PHOTO_FILE_NAME = "businessimg.jpg";//获取图片
    private File mfile;
    private Bitmap myBitmap;
    static Bitmap bitmap = null;
    /**
     * Created once in initView. Image files are added to it after each crop and the text fields at
     * submit, so every upload goes out in the same request.
     */
    private ApiParam param;
    /**
     * Set by onClick before the chooser opens. onActivityResult and bitMapToFile read it to tell a
     * licence (1) from a logo (2).
     */
    private int choose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_enterprise_entering);
        initView();
    }

    private void initView() {

        mfile = new File(Environment.getExternalStorageDirectory(),
                PHOTO_FILE_NAME);
        param = ApiParam.create();
        title = (ActivityTitle) findViewById(R.id.enterpriseEnteringActivityTitle);
        title.setTitle("企业入驻");
        // The title shows only the back button and the right-side "提交" text, which acts as the
        // submit button.
        title.setViewVersible(title.titleBack, title.rightText);
        title.setViewGone(title.titleMsg, title.titleRefresh);
        title.setRightTextViewText("提交");
        enterpriseName = (EditText) findViewById(R.id.edt_enterpriseName);
        enterpriseType = (EditText) findViewById(R.id.edt_enterpriseType);
        enterprisePerson = (EditText) findViewById(R.id.edt_enterpriseLegalPerson);
        enterpriseTime = (TextView) findViewById(R.id.edt_enterpriseCreateDate);
        businessScope = (EditText) findViewById(R.id.edt_enterpriseBusinessScope);
        enterpriseMomo = (EditText) findViewById(R.id.edtInformation);
        enterpriseSlogan = (EditText) findViewById(R.id.edt_enterpriseSlogan);
        enterpriseImg = (ImageView) findViewById(R.id.businessLicenseImgFrontage);
        businessImg = (ImageView) findViewById(R.id.businessLogo);

        title.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                judgeData();
            }
        });
        enterpriseTime.setOnClickListener(this);
        enterpriseImg.setOnClickListener(this);
        businessImg.setOnClickListener(this);
    }

    /*
     * 照片的抉择
     */
    private void chooseImg() {
        // The negative button opens the gallery and the positive button opens the camera.
        new AlertDialog.Builder(this).setTitle("选择图片获取方式")
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        startActivityForResult(intentFromGallery,
                                EnterpriseEnteringActivity.PHOTO_REQUEST_GALLERY);

                    }
                }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 判断存储卡是否可以用，可用进行存储
                if (hasSdcard()) {
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mfile));
                }
                startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
            }
        }).show();
    }

    /*
     * 判断sdcard是否被挂载
     */
    private boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 提交注册
     */
    private void judgeData() {
        // Checks run in this order: the text fields that must be filled, the licence file, the
        // memo, and then a stored "user.id". The first failed check shows its toast and stops. A
        // logo is not required.
        if (TextUtils.isEmpty(enterpriseName.getText().toString())
                || TextUtils.isEmpty(enterprisePerson.getText().toString())
                || TextUtils.isEmpty(enterpriseType.getText().toString())
                || TextUtils.isEmpty(enterpriseTime.getText().toString())
                || TextUtils.isEmpty(businessScope.getText().toString())
                || TextUtils.isEmpty(enterpriseSlogan.getText().toString())) {
            ToastKit.showShort(EnterpriseEnteringActivity.this, "请您填写全部必填项");
        } else if (fTemp == null) {
            ToastKit.showShort(EnterpriseEnteringActivity.this, "请选择营业执照");
        } else if (TextUtils.isEmpty(enterpriseMomo.getText().toString())) {
            ToastKit.showShort(EnterpriseEnteringActivity.this, "请输入简介信息");
        } else if (TextUtils.isEmpty(SharedPreferencesKit.getString(this,"user.id"))) {
            ToastKit.showShort(EnterpriseEnteringActivity.this, Const.UN_LOGIN_ALERT);
        } else {
            commitData();
        }
    }

    private void commitData() {
        // Blocks repeat taps while the request runs; a refusal or a failure re-enables the button.
        title.rightText.setClickable(false);

        // Text fields are added next to any image files already in param from earlier crops.
        param.addParam("uname", enterpriseName
                .getText().toString());
        param.addParam("advertise", enterpriseSlogan
                .getText().toString());
        param.addParam("type", enterpriseType
                .getText().toString());
        param.addParam("manage", enterprisePerson
                .getText().toString());
        param.addParam("date", enterpriseTime
                .getText().toString());
        param.addParam("scope", businessScope
                .getText().toString());
        param.addParam("memo", enterpriseMomo
                .getText().toString());
        Api.post("apply/enterprise", param, new ApiCallback(this) {

            @Override
            public void handleSuccess(ApiResult response) {
                // Code 100 closes the screen. Any other code shows the server message and lets the
                // user submit again.
                if (response.getCode() == 100) {
                    finish();
                } else {
                    ToastKit.showShort(EnterpriseEnteringActivity.this, response.getMsg());
                    title.rightText.setClickable(true);
                }
            }

            @Override
            public void handleFailure(Exception e, String errorMsg) {
                title.rightText.setClickable(true);
            }
        }, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // A cancelled gallery pick arrives with a null intent and is skipped; a cancelled camera
        // has no picture to crop.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (intent != null) {
                // 拿到相册图片的路径
                Uri uri = intent.getData();
                // The gallery Uri goes straight to the crop step.
                crop(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (hasSdcard()) {
                if (mfile != null) {
                    // A camera photo is cropped from mfile, where the capture intent was asked to
                    // write it.
                    crop(Uri.fromFile(mfile));
                }
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT)
                        .show();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT) {
            try {
                // The crop was started with return-data true, so the cropped bitmap arrives in the
                // "data" extra.
                myBitmap = intent.getParcelableExtra("data");

                if (choose == 1) {//营业执照
                    enterpriseImg.setImageBitmap(myBitmap);
                } else if (choose == 2) {//企业logo
                    businessImg.setImageBitmap(myBitmap);
                }
                // The bitmap is saved before mfile is deleted, and mfile is removed whether the
                // picture came from the camera or the gallery.
                bitMapToFile();
                mfile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Asks the system crop activity for a JPEG with face detection off, returned as a bitmap
        // in the result instead of as a file.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Licence file. It stays null until a licence crop is saved, and judgeData refuses to submit
     * while it is null.
     */
    File fTemp = null;

    /**
     * bitmap保存成文件
     */
    private void bitMapToFile() {
        File tempFile = null;
        if (myBitmap != null) {
            try {
                // New temp files are created on every crop, so earlier ones are not overwritten;
                // fTemp, which the licence check reads, only for a licence.
                tempFile = File.createTempFile("businessLogo", ".jpg");
                // fTemp gets a new file only when choose is 1; otherwise it keeps the licence file
                // it already had.
                fTemp = choose == 1 ? File.createTempFile("businessImg", ".jpg") : fTemp;
                // Writes the logo to tempFile when choose is 2 and the licence to fTemp otherwise,
                // as a JPEG at quality 100.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(choose == 2 ? tempFile : fTemp));
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                if (choose == 1) {//营业执照
                    // The licence goes under "pic" and the logo under "LOGO" in the shared param.
                    param.addParam("pic", fTemp);
                }
                if (choose == 2) {//企业logo
                    param.addParam("LOGO", tempFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starting date shown by the date picker, which writes the chosen date into enterpriseTime.
     */
    private final String initStartDateTime = "1980年10月31日";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edt_enterpriseCreateDate:
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(EnterpriseEnteringActivity.this, initStartDateTime);
                dateTimePicKDialog.dateTimePicKDialog(enterpriseTime);
                break;
            case R.id.businessLicenseImgFrontage:
                choose = 1;
                chooseImg();
                break;
            case R.id.businessLogo:
                choose = 2;
                chooseImg();
                break;
            default:
                break;
        }

    }
}
