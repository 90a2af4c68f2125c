/*
 * Speaks text through a com.iflytek.cloud SpeechSynthesizer at one of three preset loudness
 * levels. The constructor registers the app id, creates the synthesizer, and picks the cloud or
 * purextts engine from Common.iFlytec. It then calls setParam, so every parameter is set before
 * toSpeech runs. toSpeech sets the music stream volume through the shared AudioManager and starts
 * synthesis with mTtsListener, which shows errors as tips. stopSpeech, pause and resume pass
 * straight to the synthesizer, and shutDown releases it; subclasses reuse mTts, mTtsListener,
 * setParam and adjustVolume.
 */
package com.gallabex.iflytek;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.utils.DLog;

public class IFlyTts {
	private static String TAG = IFlyTts.class.getSimpleName();
	public final static String PREFER_NAME = "com.iflytek.setting";
	// 语音合成对象
	protected SpeechSynthesizer mTts;
	// 默认云端发音人
	public static String voicerCloudDefault = "xiaoyan";
	// 默认本地发音人
	public static String voicerXttsDefault = "xiaoyan";
	// 引擎类型
	protected String mEngineType = "cloud";
	protected SharedPreferences mSharedPreferences;
	protected String voicer;

	protected Context context;

	/**
	 * Static, so every instance shares the AudioManager fetched by the most recent constructor.
	 */
	protected static AudioManager audioMgr = null;

	/**
	 * Stream whose volume toSpeech and adjustVolume change; it is STREAM_MUSIC, the same stream as
	 * the "stream_type" value 3 sent in setParam.
	 */
	protected int streamType;

	/**
	 * toSpeech skips adjustVolume only when the chosen level equals this value; it starts at -1,
	 * which no chosen level reaches.
	 */
	public int savedVolume = -1;

	/**
	 * Last target level chosen by toSpeech; it starts at 0 and keeps its value when toSpeech gets
	 * a level other than 1, 2 or 3.
	 */
	protected float curVolume = 0;

	/**
	 * 初始化监听。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "InitListener init() code = " + code);
			// Any non-zero code is shown to the user as a long tip that includes the code.
			if (code != 0) {
				Common.showTipLong(context, "初始化失败,错误码：" + code
						+ ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
			}
		}
	};

	protected SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
		}

		@Override
		public void onCompleted(SpeechError error) {
			// A null error means synthesis and playback finished normally, so nothing is shown.
			if (error != null) {
				Common.showTipLong(context, error.getPlainDescription(true));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			if (20001 == eventType) {
				obj.getString("audio_url");
			}
		}
	};

	public IFlyTts(Context context) {
		this.context = context;

		audioMgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		streamType = AudioManager.STREAM_MUSIC;

		// 设置应用appid，参数间使用“,”分隔
		StringBuffer param = new StringBuffer();
		param.append("appid=" + context.getString(R.string.app_id));
		param.append(",");
		param.append("engine_mode=msc");
		// The app id is registered with SpeechUtility before the synthesizer is created.
		SpeechUtility.createUtility(context, param.toString());
		// 1.创建SpeechSynthesizer对象, 第二个参数：本地合成时传入InitListener
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		// A return of 0 from Common.iFlytec selects the cloud engine; any other value selects the
		// local purextts engine, which also needs resource paths in setParam.
		if (Common.iFlytec(context) == 0) {
			// 使用云端引擎
			mEngineType = "cloud";
		} else {
			// 使用本地引擎
			mEngineType = "purextts";
		}
		setParam();
	}

	public void toSpeech(Activity activity, String text, int volume) {
		// Example with a maximum of 15: level 1 gives 3.0, level 2 gives 7.5 (set as 7 after the
		// int cast), and level 3 gives 15. Any other level leaves curVolume as it was.
		int maxVolume = audioMgr.getStreamMaxVolume(streamType);
		switch (volume) {
		case 1:
			curVolume = maxVolume * 0.2f;
			break;
		case 2:
			curVolume = maxVolume * 0.5f;
			break;
		case 3:
			curVolume = maxVolume;
			break;
		}

		if (curVolume != savedVolume)
			adjustVolume((int) curVolume);

		/**
		 * 2.合成并播放 第二个参数为合成回调监听器
		 */
		int code = mTts.startSpeaking(text, mTtsListener);
		// A non-zero return means synthesis did not start; the tip is shown on the passed activity
		// rather than on the stored context.
		if (code != 0) {
			Common.showTipLong(activity, "语音合成失败,错误码: " + code
					+ ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
		}
	}

	public void stopSpeech() {
		mTts.stopSpeaking();
	}

	public void pause() {
		mTts.pauseSpeaking();
	}

	public void resume() {
		mTts.resumeSpeaking();
	}

	public void shutDown() {
		// The null check covers the case where IflytecTtsLoop.shutDownSpeech has already destroyed
		// and cleared mTts.
		if (null != mTts) {
			mTts.destroy();
		}
	}

	/**
	 * 参数设置
	 */
	protected void setParam() {
		// 清空参数
		mTts.setParameter("params", null);
		// The voicer is assigned before the engine branch because getResourcePath builds the
		// purextts voice file name from it.
		voicer = Common.voicer(context);
		// A stored voicer of "google" is replaced with voicerCloudDefault before it is sent as
		// voice_name.
		if (voicer.equals("google"))
			voicer = voicerCloudDefault;
		// 根据合成引擎设置相应参数
		if (mEngineType.equals("cloud")) {
			mTts.setParameter("engine_type",
					"cloud");
		} else {
			mTts.setParameter("engine_type",
					"purextts");
			// 设置本地合成资源路径
			mTts.setParameter("tts_res_path", getResourcePath());
		}
		// 设置发音人
		mTts.setParameter("voice_name", voicer);

		// 设置合成语速
		mTts.setParameter("speed", "50");

		// 设置合成音调
		mTts.setParameter("pitch", "50");

		// 设置合成音量
		mTts.setParameter("volume", "100");

		// 设置播放器音频流类型
		mTts.setParameter("stream_type", "3");
		// 设置播放合成音频时请求音频焦点
		mTts.setParameter("request_audio_focus", "true");

		// 设置音频保存路径
		mTts.setParameter("audio_format", "wav");
		// The synthesized audio is also written as a wav file under msc on external storage.
		mTts.setParameter("tts_audio_path", Environment
				.getExternalStorageDirectory().toString()
				+ "/msc/tts.wav");
	}

	// 本地合成资源路径
	private String getResourcePath() {
		StringBuffer tempBuffer = new StringBuffer();
		String resourcePrefix = "tts";
		// setParam calls this only in the purextts branch, so the prefix is always xtts there.
		if (mEngineType.equals("purextts"))
			resourcePrefix = "xtts";
		// 合成通用资源
		tempBuffer.append(ResourceUtil.generateResourcePath(context,
				ResourceUtil.RESOURCE_TYPE.assets, resourcePrefix + "/common.jet"));
		tempBuffer.append(";");
		// 发音人资源
		if (mEngineType.equals("purextts"))
			tempBuffer.append(ResourceUtil.generateResourcePath(context,
					ResourceUtil.RESOURCE_TYPE.assets, resourcePrefix + "/" + voicer
							+ ".jet"));
		// Example for voicer xiaoyan: the generated path of xtts/common.jet, a semicolon, then the
		// generated path of xtts/xiaoyan.jet.
		return tempBuffer.toString();
	}

	public void adjustVolume(int curVolume) {
		// Sets an absolute index on the stream, not a relative step; FLAG_PLAY_SOUND plays the
		// system feedback sound when the volume changes.
		audioMgr.setStreamVolume(streamType, curVolume,
				AudioManager.FLAG_PLAY_SOUND);
		DLog.i("TextToSpeech", "Volume=" + audioMgr.getStreamVolume(streamType));
	}
}
