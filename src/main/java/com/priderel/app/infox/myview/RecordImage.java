/*
 * Push-to-talk button that records while held. A press starts the RecordStrategy and shows a
 * dialog. A background thread then counts time and reads the amplitude every 100 ms, and releasing
 * the button stops the recorder and either discards the file or delivers its path. The touch
 * handler, that thread and the main-thread Handler share recordState, recodeTime, voiceValue and
 * isCanceled. The thread loops while recordState is RECORD_ON and posts one message per tick, so
 * the dialog image changes on the UI thread. setAudioRecord must be called before a press, or the
 * press shows the dialog but records nothing.
 */
package com.priderel.app.infox.myview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AskQuestionActivity;

public class RecordImage extends ImageView {

	private Context mContext;
	private Dialog mRecordDialog;
	private static final int RECORD_ON = 1;
	private static final int RECORD_OFF = 0;
	/**
	 * Minimum kept length in seconds, compared with recodeTime on release.
	 */
	private static final int MIN_RECORD_TIME = 1;
	private int recordState = RECORD_OFF;
	/**
	 * Elapsed seconds of the current take, reset at each thread start and raised by 0.1 per tick.
	 */
	private float recodeTime = 0.0f;
	/**
	 * Latest amplitude written by the timing thread and read by setDialogImage on the UI thread.
	 */
	private double voiceValue = 0.0;
	private Thread mRecordThread;
	private ImageView dialogImg;
	private TextView dialogTextView;
	/**
	 * Set by an upward slide and cleared after every release.
	 */
	private boolean isCanceled = false;
	private RecordListener listener;
	private RecordStrategy mAudioRecorder;
	/**
	 * Y of the press, the reference point for measuring slide distance in ACTION_MOVE.
	 */
	private float downY;
	
	/**
	 * Receives the file path only for recordings that are neither cancelled nor too short.
	 */
	public interface RecordListener{
		void recordEnd(String path);
	}
	
	 public RecordImage(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context);
	    }
	 
	    public RecordImage(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context);
	    }

	    public RecordImage(Context context) {
	        super(context);
	        init(context);
	    }
	    
	private void init(Context context){
		mContext = context;
	}
	
	public void setAudioRecord(RecordStrategy record){
		this.mAudioRecorder = record;
	}
	
	public void setRecordListener(RecordListener listener){
		this.listener = listener;
	}
	
	/**
	 * Builds the dialog on first use and reuses it afterwards. Flag 1 shows the cancel prompt and
	 * any other value shows the recording prompt; ACTION_MOVE may call this many times per
	 * gesture.
	 */
	private void showVoiceDialog(int flag) {
		if (mRecordDialog == null) {
			mRecordDialog = new Dialog(mContext, R.style.Dialogstyle);
			mRecordDialog.setContentView(R.layout.infox_dialog_record);
			dialogImg = (ImageView) mRecordDialog
					.findViewById(R.id.record_dialog_img);
			dialogTextView = (TextView) mRecordDialog
					.findViewById(R.id.record_dialog_txt);
		}
		switch (flag) {
		case 1:
			dialogImg.setImageResource(R.drawable.infox_record_cancel);
			dialogTextView.setText("松开手指可取消录音");
			break;

		default:
			dialogImg.setImageResource(R.drawable.infox_record_animate_01);
			dialogTextView.setText("正在录音...向上滑动可取消录音");
			break;
		}
		dialogTextView.setTextSize(14);
		mRecordDialog.show();
	}

	private void showWarnToast(String toastText) {
		Toast toast = new Toast(mContext);
		View warnView = LayoutInflater.from(mContext).inflate(
				R.layout.infox_toast_warn, null);
		toast.setView(warnView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 计时线程
	 */
	private void callRecordTimeThread() {
		// Starts a new thread for each press; the previous thread ended once recordState became
		// RECORD_OFF.
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	private Runnable recordThread = new Runnable() {

		@Override
		public void run() {

			recodeTime = 0.0f;
			while (recordState == RECORD_ON) {
				try {
					// Ten uninterrupted ticks bring recodeTime to about 1.0, the MIN_RECORD_TIME
					// threshold.
					Thread.sleep(100);
					recodeTime += 0.1;
					// While cancelled, no amplitude is read and no message is sent, so the cancel
					// image stays in the dialog.
					if (!isCanceled) {
						voiceValue = mAudioRecorder.getAmplitude();
						recordHandler.sendEmptyMessage(1);
					}

				} catch (InterruptedException e) {
					// The interrupt from ACTION_UP lands here, and the loop re-checks recordState,
					// which is already RECORD_OFF, so the thread ends.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the view, so
	 * handleMessage runs on the UI thread, where dialogImg may be changed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler recordHandler = new Handler() {
		public void handleMessage(Message msg) {
			setDialogImage();
		}
	};

	/**
	 * Maps the amplitude onto 14 frames whose bands widen as the level rises. For example, 2500
	 * selects frame 08 and 7000 selects frame 11.
	 */
	private void setDialogImage() {
		if (voiceValue < 600.0) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_01);
		} else if (voiceValue > 600.0 && voiceValue < 1000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_02);
		} else if (voiceValue > 1000.0 && voiceValue < 1200) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_03);
		} else if (voiceValue > 1200.0 && voiceValue < 1400) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_04);
		} else if (voiceValue > 1400.0 && voiceValue < 1600) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_05);
		} else if (voiceValue > 1600.0 && voiceValue < 1800) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_06);
		} else if (voiceValue > 1800.0 && voiceValue < 2000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_07);
		} else if (voiceValue > 2000.0 && voiceValue < 3000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_08);
		} else if (voiceValue > 3000.0 && voiceValue < 4000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_09);
		} else if (voiceValue > 4000.0 && voiceValue < 6000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_10);
		} else if (voiceValue > 6000.0 && voiceValue < 8000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_11);
		} else if (voiceValue > 8000.0 && voiceValue < 10000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_12);
		} else if (voiceValue > 10000.0 && voiceValue < 12000) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_13);
		} else if (voiceValue > 12000.0) {
			dialogImg.setImageResource(R.drawable.infox_record_animate_14);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// A second press during a recording is ignored.
			if (recordState != RECORD_ON) {
				showVoiceDialog(0);
				this.setImageResource(R.drawable.infox_voice_green);
				downY = event.getY();
				if (mAudioRecorder != null) {
					// recordState becomes RECORD_ON before the thread starts, because the loop
					// would otherwise exit on its first check.
					mAudioRecorder.ready();

					recordState = RECORD_ON;
					mAudioRecorder.start();
					callRecordTimeThread();
				}
			}
			// Returning true for the press makes the view receive the later MOVE and UP events.
			return true;

		case MotionEvent.ACTION_UP:
			this.setImageResource(R.drawable.infox_voice);
			if (recordState == RECORD_ON) {

				// State goes off before the interrupt so the woken thread leaves its loop.
				recordState = RECORD_OFF;
				if (mRecordDialog.isShowing()) {
					mRecordDialog.dismiss();
				}
				mAudioRecorder.stop();
				mRecordThread.interrupt();
				voiceValue = 0.0;

				if (isCanceled) {
					mAudioRecorder.deleteOldFile();
				} else if (recodeTime < MIN_RECORD_TIME) {
					showWarnToast("时间太短  录音失败");
					mAudioRecorder.deleteOldFile();
					this.setImageResource(R.drawable.infox_voice);
				} else {
					// set recordpath
					if (listener != null)
						listener.recordEnd(mAudioRecorder.getFilePath());
					// A kept recording hides this button and shows the activity's static play and
					// delete images.
					this.setVisibility(GONE);
					AskQuestionActivity.playimage.setVisibility(View.VISIBLE);
					AskQuestionActivity.delimage.setVisibility(View.VISIBLE);
				}

				// Reset so the next press starts as a normal, uncancelled take.
				isCanceled = false;

			}
			break;

		case MotionEvent.ACTION_MOVE:

			float moveY = event.getY();

			// Y grows downward, so a positive difference is an upward slide. Above 50 px the take
			// is cancelled, below 20 px it resumes, and values in between keep the current state;
			// for example, a press at 300 and a move to 240 cancels, and a move back to 285
			// resumes.
			if (downY - moveY > 50) {
				isCanceled = true;
				showVoiceDialog(1);
				this.setImageResource(R.drawable.infox_voice);
			}
			if (downY - moveY < 20) {
				isCanceled = false;
				showVoiceDialog(0);
				this.setImageResource(R.drawable.infox_voice_green);
			}
			break;
		default:
			break;
		}
		// Every touch event is consumed by this view.
		return true;
	}

}
