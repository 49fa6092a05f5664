/*
 * Builds the screen for asking a question about a plant: text fields, a gold reward capped by the
 * user's coin balance, up to six photos, an optional voice recording and a location, all sent
 * together in one post to qa/ask. onCreate lays out the views in initView, starts loading the coin
 * balance and the weather list, then fills the location and area from stored preferences. Photos
 * arrive in onActivityResult from the camera or an image picker; each is shown in the grid and
 * written to a temporary JPEG kept in files at the same index. Choice lists open in a popup with a
 * scrolling list, and popupType decides which field the confirmed choice fills.
 */
package com.priderel.app.infox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.AKGridView;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.AudioRecorder;
import com.priderel.app.infox.myview.RecordImage;
import com.priderel.app.infox.tools.LoopListener;
import com.priderel.app.infox.tools.LoopView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 提问
 */
public class AskQuestionActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "AskQuestionActivity";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the image picker uses
     * 100 and city selection uses 3 directly.
     */
    private static final int TAKE_TAKEPHOTO = 1; // 拍照
    private static final int TAKE_CHOSEIMAGS = 2; // 选择图片

    private EditText goldEditText;
    private EditText weatherEditText;
    private EditText contentEditText;
    private EditText usewhatEditText;
    private EditText plantnameEditText;
    private TextView locationTextView;
    /**
     * Last temporary JPEG written by saveBitmapFile; each write replaces it, while the files list
     * keeps every one.
     */
    File imagefile;
    private File audioFile;
    private PopupWindow mPopupWindow;
    private ActivityTitle title;

    private LinearLayout rootview, rootparent;
    private LoopView loopView;
    private ArrayList<String> listweather;
    private ArrayList<String> listname;
    private ArrayList<String> listmeasure;
    private View falseparent;
    private Bitmap bitmap1;
    private RelativeLayout.LayoutParams layoutParams;
    private SimpleAdapter simpleAdapter;
    private AKGridView gridView1;
    /**
     * Rows for the photo grid, each a map whose one key itemImage holds a Bitmap. Its size
     * enforces the six-photo cap, and row i is meant to pair with files entry i, since removal
     * deletes the same position from both.
     */
    private ArrayList<HashMap<String, Object>> imageItem;
    private Bitmap myBitmap1;
    /**
     * Held in static fields, so each new instance's initView overwrites them with its own views.
     */
    public static ImageView playimage, delimage;

    MediaPlayer player;
    /**
     * Sent as the location parameter; the default "0:0:0" stays when the stored location cannot be
     * read.
     */
    private String location = "0:0:0";
    private String adress;
    String city;
    /**
     * Updated as the scrolling list moves; the popup's confirm button reads loopView.selectItem()
     * instead.
     */
    private String selectedItem;
    /**
     * Temporary JPEGs to upload, posted as pic_1, pic_2 and so on in list order.
     */
    private ArrayList<File> files;
    public static LocationClient mLocationClient = null;
    AudioRecorder audioRecorder;
    private RecordImage voiceimageview;
    /**
     * Chooses which field the popup's confirm button fills: 1 name, 2 weather, 3 measure, 4 gold;
     * any other value fills nothing.
     */
    private int popupType;
    /**
     * Coin balance from me/details; -1 until that reply arrives, which the gold filter treats as
     * the range -1 to 0.
     */
    int coin = -1;
    /**
     * Filled from the userId extra of the launching intent; posted as answer only when non-empty.
     */
    String answer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object right away, before any view is set
        // up.
        Application.getInstance().addActivity(AskQuestionActivity.this);
        setContentView(R.layout.infox_activity_askquestion);
        title = (ActivityTitle) findViewById(R.id.askQuesyionTitle);
        title.setTitle("提问");
        title.setViewVersible(title.titleBack, title.rightText);
        title.setViewGone(title.titleMsg, title.titleRefresh);
        title.setRightTextViewText("提交");
        answer = getIntent().getStringExtra("userId");
        System.out.println(answer);
        // initView must run before the next steps: the location block writes to locationTextView
        // and the details reply writes the hint on goldEditText.
        initView();
        getdata();
        try {
            // Reads loc and city from the JSON saved under bd.location. If a read throws
            // JSONException, the error is logged and the remaining steps of the block are skipped,
            // so the default location may stay and the label keeps its layout text.
            location = SharedPreferencesKit.getJsonObject(getApplicationContext(), "bd.location").getString("loc");
            adress = SharedPreferencesKit.getJsonObject(getApplicationContext(), "bd.location").getString("city");
            // The stored city can be the literal text "null", so it is compared as a string; then
            // an empty area is posted and the label asks the user to choose a city.
            if(adress.equals("null")){
                city = "";
                locationTextView.setText("未获取定位,请手动选择");
            }else {
                city = adress;
                locationTextView.setText(adress);
            }
        } catch ( JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The title's right text acts as the submit button.
        title.rightText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submit();
            }
        });

    }

    /**
     * Starts the weather list load and asks me/details for the coin balance. A failed or non-100
     * reply leaves coin at -1, so the gold field then accepts only 0.
     */
    private void getdata() {
        getweatherdata();
        Api.get("me/details", ApiParam.Empty, new ApiCallback(AskQuestionActivity.this, true) {

            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // A code of 100 marks success, as in the qa/ask reply; only then is the balance
                // taken and shown as the field's hint.
                if (100 == result.getCode()) {
                    try {
                        coin = result.getData().getInt("coin");
                        goldEditText.setHint("金币悬赏，可用" + coin + "个金币");
                    } catch (JSONException e) {
                        Log.e("Api", e.getMessage(), e);
                    }
                }
            }
        }, this);
    }

    /**
     * Checks the required fields, gathers every value into one parameter set, disables the submit
     * text and posts it; the reply either finishes the activity or shows a toast.
     */
    private void submit() {
        // Plant name and description are required; each failed check shows a toast and returns
        // before any request is made.
        if(plantnameEditText.getText().toString() == null || plantnameEditText.getText().toString().equals("")){
            ToastKit.showLong(AskQuestionActivity.this, "植物名称不能为空");
            title.rightText.setClickable(true);
            return;
        }
        if(contentEditText.getText().toString() == null || contentEditText.getText().toString().equals("")){
            ToastKit.showLong(AskQuestionActivity.this, "问题描述不能为空");
            title.rightText.setClickable(true);
            return;
        }
        ApiParam param = ApiParam.create();
        // With three photos the keys are pic_1, pic_2 and pic_3, in the order they were added to
        // the grid.
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                param.addParam("pic_" + (i + 1), files.get(i));
            }
        }
        // A non-null file name means a recording exists; the recorder's file path becomes the
        // voice parameter.
        if(audioRecorder.getFileName() != null){
            audioFile = new File(audioRecorder.getFilePath());
            if(audioFile != null){
                param.addParam("voice", audioFile);
            }
        }
        param.addParam("name",plantnameEditText.getText().toString());
        param.addParam("content",contentEditText.getText().toString());
        // Weather and measure are optional and sent only when the field holds text; an empty field
        // leaves the key out entirely.
        if(weatherEditText.getText().toString() == null || weatherEditText.getText().toString().equals("")){
        }else {
            param.addParam("weather",weatherEditText.getText().toString());
        }
        if(usewhatEditText.getText().toString() == null || usewhatEditText.getText().toString().equals("")){
        }else {
            param.addParam("measure",usewhatEditText.getText().toString());
        }
        // An empty gold field posts 0. Otherwise the text is parsed as an int, and the input
        // filter has already limited it to digits from 0 to coin.
        if(goldEditText.getText().toString() == null || goldEditText.getText().toString().equals("")){
            param.addParam("gold",0);
        }else{
            param.addParam("gold",Integer.parseInt(goldEditText.getText().toString()));
        }
        param.addParam("location", location);
        param.addParam("area", city);
        if(answer == null || answer.equals("")){

        }else {
            param.addParam("answer", answer);
        }


        // Disabled before the request so a second tap cannot post twice; each reply path below
        // makes it clickable again.
        title.rightText.setClickable(false);
        Api.post("qa/ask", param, new ApiCallback(this) {

            @Override
            public void handleSuccess(ApiResult result) {
                // On success a broadcast with action reflash goes out before the activity
                // finishes, for any receiver listening for that action.
                if (100 == result.getCode()) {
                    Intent intent = new Intent();
                    intent.setAction("reflash");
                    sendBroadcast(intent);
                    title.rightText.setClickable(true);
                    finish();
                } else {
                    if (TextUtils.isEmpty(result.getMsg())) {
                        ToastKit.showShort(mContext, "提交失败");
                    } else {
                        ToastKit.showShort(mContext, result.getMsg());
                    }
                }
                title.rightText.setClickable(true);
            }

            @Override
            public void handleFailure(Exception error, String content) {
                title.rightText.setClickable(true);
                ToastKit.showShort(mContext, "提交失败");
            }
        }, this);
    }

    /**
     * Looks up every view, creates the empty lists, attaches the gold filter and click handlers,
     * connects the recorder to the record view, and wires the photo grid to imageItem through a
     * SimpleAdapter.
     */
    private void initView() {
        locationTextView = (TextView) findViewById(R.id.mylocation);
        plantnameEditText = (EditText) findViewById(R.id.plantName);
        weatherEditText = (EditText) findViewById(R.id.textViewweather);
        usewhatEditText = (EditText) findViewById(R.id.textfertilization);
        goldEditText = (EditText) findViewById(R.id.textGold);
        contentEditText = (EditText) findViewById(R.id.editText1);
        playimage  = (ImageView) findViewById(R.id.id_play);
        delimage =(ImageView) findViewById(R.id.id_del);
        playimage.setOnClickListener(this);
        delimage.setOnClickListener(this);
        listweather = new ArrayList<String>();
        listname = new ArrayList<String>();
        listmeasure = new ArrayList<String>();
        files = new ArrayList<File>();

        // 设置EditText输入范围
        goldEditText.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                // The candidate value is the text as the edit leaves it: the new characters replace
                // dest from dstart to dend. Returning null keeps the edit and returning "" drops
                // it. With coin = 50, typing "4" then "7" gives 47 and is kept, while "5" then "1"
                // gives 51 and is dropped, as is "9" typed before "1". The leading "0" lets the
                // field be emptied. Non-digits, a lone "-" or a number beyond int range fail to
                // parse and are dropped too.
                try {
                    // 新输入的字符串
                    int input = Integer.parseInt("0" + dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                    if (isInRange(0, coin, input)) {
                        return null;
                    }
                } catch (NumberFormatException e) {

                }
                return "";
            }
            // Accepts c between a and b inclusive, whichever bound is larger. While coin is still
            // -1 the range is -1 to 0, so typing "5" gives 5 and is dropped; only an empty field
            // or 0 survives.
            private boolean isInRange(int a, int b, int c) {
                return b > a ? c >= a && c <= b : c >= b && c <= a;
            }
        }
        });

        // Each row reports to this activity's onClick, which switches on the clicked view's id.
        findViewById(R.id.id_namelayout).setOnClickListener(this);
        findViewById(R.id.id_weatherlayout).setOnClickListener(this);
        findViewById(R.id.id_measurelayout).setOnClickListener(this);
        findViewById(R.id.id_goldlayout).setOnClickListener(this);
        findViewById(R.id.id_locationlayout).setOnClickListener(this);
        findViewById(R.id.askQuestion_takePhoto).setOnClickListener(this);
        findViewById(R.id.askQuestion_chooseImg).setOnClickListener(this);
        // The record view gets the recorder; play, delete and submit later read the recorder's
        // file name and path.
        voiceimageview = (RecordImage) findViewById(R.id.askQuestion_voice);
        audioRecorder = new AudioRecorder();
        voiceimageview.setAudioRecord(audioRecorder);

        gridView1 = (AKGridView) findViewById(R.id.gridView1);
        imageItem = new ArrayList<HashMap<String, Object>>();
        // Maps the itemImage key to imageView1 in each cell. The binder below sets Bitmap values
        // directly and returns true; for any other value it returns false, leaving the adapter's
        // default binding in place.
        simpleAdapter = new SimpleAdapter(this, imageItem,
                R.layout.infox_griditem_imageview, new String[] {"itemImage" },
                new int[] { R.id.imageView1 });
        simpleAdapter.setViewBinder(new ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                boolean result = false;
                if (view instanceof ImageView && data instanceof Bitmap) {
                    ImageView i = (ImageView) view;
                    i.setImageBitmap((Bitmap) data);
                    result = true;
                }
                return result;
            }
        });

        gridView1.setAdapter(simpleAdapter);
        // Tapping a photo cell asks whether to remove that photo.
        gridView1.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                dialog(position);
            }
        });

        rootparent = (LinearLayout) findViewById(R.id.id_rootparent);
    }

    // 删除图片
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认移除已添加图片吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both lists lose the same index, which keeps grid row i and upload file i paired
                // for the photos that remain.
                imageItem.remove(position);
                files.remove(position);
                simpleAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds a new full-screen popup around a freshly inflated list layout on every call; the
     * previous mPopupWindow is simply replaced.
     */
    private void initPupoVindow(final ArrayList<String> list) {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.infox_pupopwindow_scrollitem_layout, null);
        initData(contentView, list);
        mPopupWindow = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A background is set together with outside-touchable so touches outside the popup's
        // content dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the popup centered over the activity's root layout; the popup's content comes from the
     * list passed in.
     */
    private void showPupop(ArrayList<String> list) {
        initPupoVindow(list);
        mPopupWindow.showAtLocation(rootparent, Gravity.CENTER, 0, 0);

    }

    /**
     * Fills the popup content: a tap on the surrounding area dismisses it, a non-looping scroll
     * list 150 px high starts at item 0, and a confirm button copies the chosen entry into the
     * field picked by popupType.
     */
    private void initData(View v, final ArrayList<String> list) {
        layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 150);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootview = (LinearLayout) v.findViewById(R.id.mRootView);
        falseparent = v.findViewById(R.id.id_falseparent);
        falseparent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopupWindow.dismiss();
            }
        });
        loopView = new LoopView(this);
        TextView view = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 5);
        view.setLayoutParams(lp);
        view.setBackgroundResource(R.drawable.infox_send_back);
        view.setText("确   定");
        view.setTextSize(20);
        view.setPadding(20, 10, 20, 10);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);

        // Turns off wrap-around, so scrolling stops at the first and last entries.
        loopView.setNotLoop();
        loopView.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                selectedItem = list.get(item);
            }
        });

        loopView.setArrayList(list);
        loopView.setPosition(0);
        loopView.setTextSize(18);
        rootview.addView(loopView, layoutParams);
        rootview.addView(view);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The index is read when confirm is tapped: with the list [sunny, rain, snow]
                // scrolled to rain, index 1 puts rain into the target field.
                int selectItem = loopView.selectItem();
                switch (popupType) {
                    case 1:
                        plantnameEditText.setText(list.get(selectItem));
                        break;

                    case 2:
                        weatherEditText.setText(list.get(selectItem));
                        break;

                    case 3:
                        usewhatEditText.setText(list.get(selectItem));
                        break;

                    case 4:
                        goldEditText.setText(list.get(selectItem));
                        break;

                    default:
                        break;
                }
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Handles clicks from the rows, the photo buttons and the audio controls, switching on the
     * view id; ids without a case do nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.id_locationlayout:

                Intent cityintent = new Intent(this,Selectcity.class);
                startActivityForResult(cityintent,3);
                break;

            case R.id.askQuestion_takePhoto:

                // Camera and picker both refuse once six photos are in the grid.
                if (imageItem.size() >= 6) {
                    ToastKit.showShort(this,"最多选择6张照片");
                    return;
                }
                Intent openCameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(openCameraIntent, TAKE_TAKEPHOTO);
                break;

            case R.id.askQuestion_chooseImg:

                if (imageItem.size() >= 6) {
                    ToastKit.showShort(this,"最多选择6张照片");
                    return;
                }
                intent = new Intent(getApplicationContext(),
                        ImageshowActivity.class);
                // The picker is told how many more photos it may return: with 2 already in the
                // grid, max is 4.
                intent.putExtra("max", 6-imageItem.size());
                startActivityForResult(intent, 100);
                break;

            case R.id.id_play:
                // Plays only when a recording exists; the play icon switches to the stop image
                // while audio plays.
                if(audioRecorder.getFileName() != null){
                    playimage.setImageResource(R.drawable.infox_stop);
                    // A player exists only during playback, so this check keeps a second player
                    // from starting over the first.
                    if (player == null) {
                        player = new MediaPlayer();
                        try {
                            player.reset();
                            player.setDataSource(audioRecorder.getFilePath());
                            player.prepare();
                            player.start();
                            // The play button stays disabled until playback completes, then the
                            // completion listener turns it back on.
                            playimage.setClickable(false);
                            player.setOnCompletionListener(new OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer arg0) {
                                    // The completion listener stops and releases the player and
                                    // clears the field, so the next tap builds a fresh one.
                                    player.stop();
                                    player.release();
                                    player = null;
                                    playimage.setImageResource(R.drawable.infox_start);
                                    playimage.setClickable(true);
                                }
                            });
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.id_del:
                // 如果正在播放，先停止播放音频
                if(player != null){
                    player.stop();
                    player.release();
                }
                player = null;
                audioRecorder.deleteOldFile();
                // Hides play and delete, resets the play icon and its clickability, and shows the
                // record view again for a new recording.
                playimage.setVisibility(View.GONE);
                delimage.setVisibility(View.GONE);
                playimage.setImageResource(R.drawable.infox_start);
                playimage.setClickable(true);
                voiceimageview.setVisibility(View.VISIBLE);
                break;

            case R.id.id_weatherlayout:
                // With an empty weather field the picker opens if the list has loaded; once the
                // field has text, a tap only focuses it for editing.
                if (TextUtils.isEmpty(weatherEditText.getText().toString())) {
                    popupType = 2;
                    if (listweather.size() > 0) {
                        showPupop(listweather);
                    } else {
                        // An empty list means the load has not completed; it is requested again
                        // and the user is asked to tap once more.
                        getweatherdata();
                        ToastKit.showShort(this, "暂未获取到列表，请重试");
                    }
                } else {
                    weatherEditText.requestFocus();
                }
                break;

            case R.id.id_goldlayout:
                goldEditText.requestFocus();
                break;

            default:
                break;
        }
    }

    /**
     * Routes results by request code: 1 adds a camera photo, 100 adds photos from the picker, and
     * 3 takes the chosen city and address.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every case reads extras from data, so a null intent ends handling here.
        if (data == null || data.equals("")) {
            return;
        }
        switch (requestCode) {
            case TAKE_TAKEPHOTO:
                if (resultCode == RESULT_OK) {
                    // The camera returns a bitmap in the data extra. The grid shows a recompressed
                    // copy, while the file saved for upload is written from the bitmap as
                    // returned.
                    Bitmap myBitmap = data.getParcelableExtra("data");
                    myBitmap1 = compressImage(myBitmap);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("itemImage", myBitmap1);
                    imageItem.add(map);
                    saveBitmapFile(myBitmap);
                    myBitmap1 = null;
                    simpleAdapter.notifyDataSetChanged();
                }
                break;

            case 100:
                // 选择图片
                if (resultCode == 100) {
                    String str = data.getStringExtra("image");
                    if(str != null && !str.equals("")){
                        String [] image = str.split(";");
                        Options options = new Options();
                        options.inSampleSize=2;
                        for(int i=0; i<image.length; i++){
                            String path = image[i];
                            Bitmap bitmap = getSmallBitmap(path);
                            // A file that does not decode as an image is left out.
                            if (bitmap == null) {
                                continue;
                            }
                            saveBitmapFile(bitmap);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("itemImage", bitmap);
                            imageItem.add(map);
                        }
                        simpleAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 3:
                // Only the area and the label change here; the location value posted stays the one
                // read in onCreate.
                if (resultCode == RESULT_OK) {
                    String adress = data.getStringExtra("adress");
                    city = data.getStringExtra("city");
                    locationTextView.setText(adress);
                }
                break;
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, the second decodes pixels at the
     * sample size picked for a 384 by 640 target. decodeFile returns null for files it cannot
     * decode.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 384,640);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 计算图片要变小的比例
            final int heightRatio = Math.round((float) height/ (float) reqHeight);
            final int widthRatio = Math.round((float) width/ (float) reqWidth);
            // Takes the smaller of the two ratios. For a 300 wide, 1000 high image, heightRatio is
            // round(1.5625) = 2 and widthRatio is round(0.78) = 1, so the sample size is 1; a 1536
            // by 2560 image gives 4 and 4, so 4.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
    /**
     * Writes the bitmap as a quality-100 JPEG into a new temporary file named with prefix letter
     * and suffix .jpg, then appends that file to the upload list.
     */
    public void saveBitmapFile(Bitmap bitmap) {
        BufferedOutputStream bos = null;
        try {
            imagefile = File.createTempFile("letter", ".jpg");
        } catch (IOException e1) {
            Log.e(TAG, e1.getMessage(), e1);
        }
        try {
            bos = new BufferedOutputStream(new FileOutputStream(imagefile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 将图片压缩到流中
            bos.flush();
            bos.close();
            // The file joins the upload list only after the write and close succeed; an
            // IOException is printed and nothing is added.
            files.add(imagefile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Re-encodes the image as JPEG at falling quality until it is small enough, then decodes those
     * bytes back into a new Bitmap.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        // Quality runs 100 first, then 80, 70 and so on, since options drops by 10 before each
        // retry; with integer division the loop stops once the data is below 101 x 1024 = 103424
        // bytes.
        int options = 90;
        while (baos.toByteArray().length / 1024 > 100) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            options -= 10;
            // 第一个参数 ：图片格式 ，第二个参数： 图片质量，100为最高，0为最差  ，第三个参数：保存压缩后的数据的流
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // The returned bitmap carries the JPEG loss of the last quality tried, not the original
        // pixels.
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }

    /**
     * Loads the measure choices from fertilizer_list.json, adding each object's title to
     * listmeasure; a failed load is ignored.
     */
    private void getmeasuredata() {
        Api.data("fertilizer_list.json", new ApiCallback(AskQuestionActivity.this, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                JSONArray jsonArray = result.getDatas();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        listmeasure.add(jsonArray.getJSONObject(i).getString(
                                "title"));
                    } catch (JSONException e) {
                        Log.e("Api", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void handleFailure(Exception error, String content) {
            }

        }, this);
    }

    /**
     * Loads weather choices from weather_type_list.json, where each entry is a plain string;
     * entries are appended to listweather, and a failed load leaves it as it was.
     */
    private void getweatherdata() {
        Api.data("weather_type_list.json", new ApiCallback(this) {

            @Override
            public void handleSuccess(ApiResult result) {
                JSONArray jsonArray = result.getDatas();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        listweather.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        Log.e("Api", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void handleFailure(Exception error, String content) {
            }

        }, this);
    }

    /**
     * Loads plant names from plant_list.json, adding each object's title to listname; a failed
     * load is ignored.
     */
    private void getnamedata() {
        Api.data("plant_list.json", new ApiCallback(this) {

            @Override
            public void handleSuccess(ApiResult result) {
                JSONArray jsonArray = result.getDatas();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        listname.add(jsonArray.getJSONObject(i).getString(
                                "title"));
                    } catch (JSONException e) {
                        Log.e("Api", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void handleFailure(Exception error, String content) {
            }

        }, this);
    }

    /**
     * Back first closes an open popup and stays on this screen; only with no popup showing does
     * back reach the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        // Other keys, and back after closing the popup, return false without reaching the
        // superclass.
        return false;
    }

}
