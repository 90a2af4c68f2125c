/*
 * An activity that starts dictation as soon as it opens and hands the recognized text back to its
 * caller. onCreate builds the layout, registers the app id and creates the recognizer. If the
 * recognizer exists, startIat applies setParam and begins listening with mRecognizerListener. That
 * listener shows progress tips, scales the microphone icon with input volume and appends each
 * parsed result to the text field. The last result, the stop button or the cancel button end the
 * activity through returnActivity, which puts the field's text in the "TEXT" extra; onDestroy
 * cancels and destroys the recognizer.
 */
package com.gallabex.iflytek;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.gallabex.R;
import com.gallabex.display.Common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class voiceInput extends Activity implements View.OnClickListener {
	private static String TAG = "IatDemo";
	public static final int VOICE_VOLUME = 1;
	public static final int RECORD_STOP = 2;
	private Activity activity;
	// 语音听写对象
	private SpeechRecognizer mIat;
	// 语音听写UI
	private RecognizerDialog mIatDialog;
	// 用HashMap存储听写结果
	private static HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

	private EditText mResultText;
	private Toast mToast;
	private SharedPreferences mSharedPreferences;
	// 引擎类型
	private String mEngineType = "cloud";
	public static final String PREFER_NAME = "com.iflytek.setting";
	private ImageView micLevel;
	private Drawable drawable;
	private int ret = 0; // 函数调用返回值
	
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			// Any non-zero init code is shown as a long tip together with the code.
			if (code != 0) {
				Common.showTipLong(activity, "初始化失败，错误码：" + code
						+ ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
			}
		}
	};

	/**
	 * 听写监听器。
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
			Common.showTipLong(activity, getString(R.string.iat_start));
		}

		@Override
		public void onError(SpeechError error) {
			// Errors are only shown; the activity stays open, so the user can still press stop or
			// cancel.
			Common.showTipLong(activity, error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
			Common.showTipLong(activity, getString(R.string.iat_end));
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Results arrive in parts. JsonParser turns each part's JSON into plain text, which is
			// appended to the field, and the cursor moves to the end.
			if (results != null) {
				String text = results.getResultString();
				text = JsonParser.parseIatResult(text);

				mResultText.append(text);
				mResultText.setSelection(mResultText.length());
				// Only the final part closes the activity with RESULT_OK, so all earlier parts are
				// already in the field.
				if (isLast) {
					returnActivity(RESULT_OK);
				}
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// 按音量大小更新麦克风图标的级别
			if (volume <= 0)
				volume = 1;
			else if (volume >= 20)
				volume = 20;
			// Volume is clamped to 1..20 and mapped linearly onto the drawable level: 1 gives
			// 2640, 10 gives 6600 and 20 gives 11000. The icon starts at 2000, set in initLayout.
			drawable.setLevel(2200 + 440 * volume);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			if (20001 == eventType) {
				// For event 20001 the Bundle's "audio_url" value is logged as the session id.
				String sid = obj.getString("audio_url");
				Log.d(TAG, "session id =" + sid);
			}
		}
	};
	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
		public void onResult(RecognizerResult results, boolean isLast) {
			Log.d(TAG, "recognizer result：" + results.getResultString());
			String text = JsonParser.parseIatResult(results.getResultString());
			mResultText.append(text);
			mResultText.setSelection(mResultText.length());
			// On the dialog path the activity closes with RESULT_OK after the first result it
			// receives, whether or not that result is the last.
			returnActivity(RESULT_OK);
		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {

			Common.showTipLong(activity, error.getPlainDescription(true));
		}
	};

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_input);
		// initLayout must run after setContentView because it looks up views in voice_input.
		initLayout();
		// 设置应用appid，参数间使用“,”分隔
		StringBuffer param = new StringBuffer();
		param.append("appid=" + getString(R.string.app_id));
		param.append(",");
		param.append("engine_mode=msc");
		// The app id is registered before the recognizer and the dialog are created.
		SpeechUtility.createUtility(this, param.toString());

		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);

		// 听写UI对话框
		mIatDialog = new RecognizerDialog(this, mInitListener);

		mSharedPreferences = getSharedPreferences(PREFER_NAME,
				Activity.MODE_PRIVATE);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// mResultText must be found before startIat, which clears it and later appends results to
		// it.
		mResultText = (EditText) findViewById(R.id.iat_text);
		// Without a recognizer the buttons show why instead.
		if (mIat != null)
			startIat();

	}

	private void initLayout() {
		findViewById(R.id.iat_stop).setOnClickListener(this);
		findViewById(R.id.iat_cancel).setOnClickListener(this);
		micLevel = (ImageView) findViewById(R.id.img_mic);
		drawable = micLevel.getDrawable();
		// Starting level for the microphone icon, used until the first volume callback.
		drawable.setLevel(2000);
	}

	/**
	 * 开始录音
	 */
	private void startIat() {
		mResultText.setText(null);// 清空显示内容
		mIatResults.clear();
		// 设置参数
		setParam();
		boolean isShowDialog = false;
		if (isShowDialog) {
			// 显示听写对话框
			mIatDialog.setListener(mRecognizerDialogListener);
			mIatDialog.show();
			Common.showTipLong(activity, getString(R.string.text_begin));
		} else {
			// 不显示听写对话框
			ret = mIat.startListening(mRecognizerListener);
			// A non-zero return from startListening means listening did not start; only an error
			// tip is shown and the activity stays open.
			if (ret != 0) {
				Common.showTipLong(activity, getString(R.string.iat_error));
			} else {
				Common.showTipLong(activity, getString(R.string.text_begin));
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (null == mIat) {
			// 创建单例失败
			Common.showTipLong(activity,
					"创建对象失败，请确认 libmsc.so 放置正确，\n" + " 且有调用 createUtility 进行初始化");
			return;
		}
		switch (view.getId()) {
		// 取消听写
		case R.id.iat_cancel:
			// Cancel discards the session, but returnActivity still sends the text collected so
			// far, with RESULT_CANCELED.
			mIat.cancel();
			Common.showTipLong(activity, getString(R.string.iat_cancel));
			returnActivity(RESULT_CANCELED);
			break;

		// 停止听写
		case R.id.iat_stop:
			// Recording stops and the activity finishes at once with RESULT_OK and the text
			// already in the field, without waiting for results still being recognized.
			mIat.stopListening();
			Common.showTipLong(activity, getString(R.string.iat_end));
			returnActivity(RESULT_OK);
			break;
		}
	}

	private void returnActivity(int resultCode) {
		// The launching intent itself is reused as the result intent, so its original extras go
		// back along with "TEXT".
		Intent intent = getIntent();
		intent.putExtra("TEXT", mResultText.getText().toString());
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * 参数设置
	 */
	public void setParam() {

		// 清空参数
		mIat.setParameter("params", null);
		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		// 设置返回结果格式
		mIat.setParameter("result_type", "json");

		// Local resource paths are set only when mEngineType is "local"; otherwise only the engine
		// type is sent.
		if (mEngineType.equals("local")) {
			// 设置本地识别资源
			mIat.setParameter("asr_res_path", getResourcePath());
		}

		mSharedPreferences.getString("iat_language_preference",
				"mandarin");
		// The dictation language follows the device default locale. Chinese gives zh_cn with the
		// mandarin accent, Japanese gives ja_jp, and anything else gives en_us; the two
		// non-Chinese cases clear the accent with null.
		String language = Locale.getDefault().getLanguage();
		if (language.equals(Locale.CHINESE.getLanguage())
				|| language.equals(Locale.CHINA.getLanguage())) {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", "mandarin");
		} else if (language.equals(Locale.JAPANESE.getLanguage())
				|| language.equals(Locale.JAPAN.getLanguage())) {
			// 设置语言
			mIat.setParameter("language", "ja_jp");
			// 设置语言区域
			mIat.setParameter("accent", null);
		} else {
			// 设置语言
			mIat.setParameter("language", "en_us");
			// 设置语言区域
			mIat.setParameter("accent", null);
		}
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", "5000");

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mIat.setParameter("vad_eos", "1500");
		// 设置标点符号,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt", "1");
		// 设置音频保存路径
		mIat.setParameter("audio_format", "wav");
		// Recorded audio is also saved as a wav file under msc on external storage.
		mIat.setParameter("asr_audio_path", Environment
				.getExternalStorageDirectory().toString()
				+ "/msc/iat.wav");
	}

	// 本地识别资源路径
	private String getResourcePath() {
		StringBuffer tempBuffer = new StringBuffer();
		String resourcePrefix = "iat/";
		// 识别通用资源
		tempBuffer.append(ResourceUtil.generateResourcePath(activity,
				ResourceUtil.RESOURCE_TYPE.assets, resourcePrefix
						+ "common.jet"));
		tempBuffer.append(";");
		// 识别16k资源
		tempBuffer
				.append(ResourceUtil.generateResourcePath(activity,
						ResourceUtil.RESOURCE_TYPE.assets, resourcePrefix + "sms_16k.jet"));

		// The result is two generated asset paths joined by a semicolon: iat/common.jet, then
		// iat/sms_16k.jet.
		return tempBuffer.toString();
	}

	public void shutDownIat() {
		// Cancels any running session before destroying the recognizer; onDestroy repeats the same
		// steps.
		if (null != mIat) {
			// 退出时释放连接
			mIat.cancel();
			mIat.destroy();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancel comes before destroy, so an active session is stopped before the recognizer is
		// released.
		if (null != mIat) {
			// 退出时释放连接
			mIat.cancel();
			mIat.destroy();
		}
	}

}
