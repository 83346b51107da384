package com.pelvera.android.framework;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.features.XOneSpeechRecognitionManager;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.notifications.XOneNotificationButton;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The "ui" object of scripts. A message box is shown by the front screen of the app and the
 * calling script thread waits for its answer, which the box reports back here: accept 1,
 * cancel 2, yes 6, no 7 (the text typed into an input box, type 10, is kept too). It also plays
 * sounds and vibrations through the app's global UI sound manager, speaks texts, listens for
 * speech, posts notifications, reports progress in the front screen's wait dialog and records
 * audio.
 */
@ScriptAllowed
public class XoneGlobalUI extends BaseFunction implements IRuntimeObject
{
	private static final String TAG = "UI";
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneGlobalUI.class, ScriptAllowed.class);
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

	/** -1 while no answer has been given to the box being shown. */
	private volatile int nMessageBoxResponseButton = -1;
	private volatile String sMessageBoxText;

	public XoneGlobalUI()
	{
		addJavascriptFunctions();
	}

	public int getMessageBoxResponseButton()
	{
		return nMessageBoxResponseButton;
	}

	public void setMessageBoxResponseButton(int nButton)
	{
		nMessageBoxResponseButton = nButton;
	}

	/**
	 * Called by the boxes when a button is clicked (or the box is cancelled, with 0).
	 */
	public void setMessageBoxButtonClick(int nButton)
	{
		nMessageBoxResponseButton = nButton;
	}

	public void setMessageBoxText(CharSequence sText)
	{
		sMessageBoxText = sText == null ? null : sText.toString();
	}

	/**
	 * A name as a script writes it: spaces around it and one pair of enclosing quotes go.
	 * " 'NAME' " gives NAME.
	 */
	public static String cleanScriptStringValue(String sValue)
	{
		if (sValue == null)
			return null;

		String sClean = sValue.trim();
		if (sClean.length() >= 2)
		{
			char cFirst = sClean.charAt(0);
			char cLast = sClean.charAt(sClean.length() - 1);
			if ((cFirst == '"' || cFirst == '\'') && cFirst == cLast)
				sClean = sClean.substring(1, sClean.length() - 1).trim();
		}
		return sClean;
	}

	/**
	 * MsgBox(message[, title[, options]]): shows the box and returns the code of the button
	 * pressed. Must be called from a script thread, never from the UI thread.
	 */
	@ScriptAllowed
	public int msgBox(Object... args) throws InterruptedException
	{
		Utils.CheckNullParameters("MsgBox", args);
		Utils.CheckIncorrectParamRange("MsgBox", args, 1, 3);

		String sMessage = StringUtils.SafeToString(args[0]);
		String sTitle = args.length > 1 ? StringUtils.SafeToString(args[1]) : "";
		int nOptions = args.length > 2 ? NumberUtils.SafeToInt(args[2]) : 0;

		return showMessageBoxAndWait(nOptions, sTitle, sMessage, "##DEFAULT##", null, 0);
	}

	/**
	 * MsgBoxWithSound(message, title, options, sound, vibrate, repeat).
	 */
	@ScriptAllowed
	public int msgBoxWithSound(Object... args) throws InterruptedException
	{
		Utils.CheckNullParameters("MsgBoxWithSound", args);
		Utils.CheckIncorrectParamCount("MsgBoxWithSound", args, 6);

		return showMessageBoxAndWait(NumberUtils.SafeToInt(args[2]),
				StringUtils.SafeToString(args[1]),
				StringUtils.SafeToString(args[0]),
				StringUtils.SafeToString(args[3]),
				StringUtils.SafeToString(args[4]),
				NumberUtils.SafeToInt(args[5]));
	}

	/**
	 * InputBox(message[, title]): a box with a text field; the text typed when accepted, null
	 * when cancelled.
	 */
	@ScriptAllowed
	public String inputBox(Object... args) throws InterruptedException
	{
		Utils.CheckNullParameters("InputBox", args);
		Utils.CheckIncorrectParamRange("InputBox", args, 1, 2);

		String sTitle = args.length > 1 ? StringUtils.SafeToString(args[1]) : "";
		synchronized (this)
		{
			if (showMessageBoxAndWait(10, sTitle, StringUtils.SafeToString(args[0]), "##DEFAULT##", null, 0) != 1)
				return null;
			return sMessageBoxText;
		}
	}

	/**
	 * Shows a box through the app and blocks the calling thread, polling every 100 ms, until a
	 * button answer is stored.
	 */
	private synchronized int showMessageBoxAndWait(int nOptions, String sTitle, String sMessage, String sSound, String sVibrate, int nRepeat) throws InterruptedException
	{
		Utils.CheckIfUserInterfaceThread("MessageBox");

		nMessageBoxResponseButton = -1;
		sMessageBoxText = null;
		getApp().showMessageBox(nOptions, sTitle, sMessage, sSound, sVibrate, nRepeat);

		int nResponse = nMessageBoxResponseButton;
		while (nResponse < 0)
		{
			Thread.sleep(100);
			nResponse = nMessageBoxResponseButton;
		}
		return nResponse;
	}

	/**
	 * PlaySoundAndVibrate(sound[, vibrate[, repeat]]): sound is a file of the app or
	 * "##DEFAULT##" for the notification sound; any vibrate value vibrates.
	 */
	@ScriptAllowed
	public int playSoundAndVibrate(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamRange("PlaySoundAndVibrate", args, 1, 3);

		SoundManagerSettings settings = new SoundManagerSettings()
				.setVibration(args.length > 1 ? StringUtils.SafeToString(args[1]) : null)
				.setRepeatCount(args.length > 2 ? NumberUtils.SafeToInt(args[2]) : 0);
		settings.addSound(StringUtils.SafeToString(args[0]));

		SoundManager soundManager = SoundManager.getGlobalUiInstance();
		soundManager.refresh(settings);
		soundManager.playSound();
		soundManager.doDefaultVibration();
		return 0;
	}

	@ScriptAllowed
	public void stopPlaySoundAndVibrate()
	{
		SoundManager.disposeGlobalUiInstance();

		Vibrator vibrator = (Vibrator) getApp().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.cancel();
	}

	/**
	 * Speak(language, text): spoken by the engine of that language (its default one when empty).
	 */
	@ScriptAllowed
	public void speak(Object... args)
	{
		Utils.CheckIncorrectParamCount("Speak", args, 2);

		TextToSpeechManager.speak(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
	}

	/**
	 * Recognize(language, onRecognize[, onError[, onReadyForSpeech[, onBeginningOfSpeech[,
	 * onRmsChanged[, onBufferReceived[, onEndOfSpeech[, onPartialResults[, onEvent]]]]]]]]):
	 * listens on the front screen; the callbacks run with the calling script's self.
	 */
	@ScriptAllowed
	public void recognize(Object... args)
	{
		Utils.CheckIncorrectParamRange("Recognize", args, 2, 10);

		Function[] callbacks = new Function[9];
		for (int i = 1; i < args.length; i++)
			if (args[i] instanceof Function)
				callbacks[i - 1] = (Function) args[i];
		IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
		XOneSpeechRecognitionManager.recognize(new XOneSpeechRecognitionListener(activity, getSelfObject(),
				StringUtils.SafeToString(args[0]), callbacks[0], callbacks[1], callbacks[2], callbacks[3],
				callbacks[4], callbacks[5], callbacks[6], callbacks[7], callbacks[8]));
	}

	/**
	 * ShowNotification(smallIcon, largeIcon, title, text, ticker, node, id[, sound[, vibration[,
	 * parameters[, buttons]]]]): a tap runs the node on the calling script's self. Each button is
	 * an object {id, title, node, parameters, directReply, directReplyLabel}.
	 */
	@ScriptAllowed
	public void showNotification(Object... args)
	{
		Utils.CheckIncorrectParamRange("ShowNotification", args, 7, 11);

		IXoneObject self = getSelfObject();
		String sSound = args.length > 7 ? StringUtils.SafeToString(args[7]) : null;
		File sound = TextUtils.isEmpty(sSound) ? null : Utils.getFileFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), sSound);
		XOneNotificationButton[] buttons = null;
		if (args.length > 10 && args[10] instanceof NativeArray)
		{
			NativeArray array = (NativeArray) args[10];
			buttons = new XOneNotificationButton[(int) array.getLength()];
			for (int i = 0; i < buttons.length; i++)
			{
				Scriptable button = (Scriptable) array.get(i, array);
				buttons[i] = new XOneNotificationButton(NumberUtils.SafeToInt(getButtonValue(button, "id")),
						StringUtils.SafeToString(getButtonValue(button, "title")),
						self,
						StringUtils.SafeToString(getButtonValue(button, "node")),
						(Serializable) getButtonValue(button, "parameters"),
						Boolean.TRUE.equals(getButtonValue(button, "directReply")),
						StringUtils.SafeToString(getButtonValue(button, "directReplyLabel")));
			}
		}
		XOneNotificationManager.getInstance().doShowNotification((Context) getApp(),
				StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]),
				StringUtils.SafeToString(args[2]), StringUtils.SafeToString(args[3]), StringUtils.SafeToString(args[4]),
				self, StringUtils.SafeToString(args[5]), NumberUtils.SafeToInt(args[6]), sound,
				args.length > 8 ? StringUtils.SafeToString(args[8]) : null,
				args.length > 9 ? (Serializable) args[9] : null,
				buttons);
	}

	/** A value of a button object, null where it has none. */
	private static Object getButtonValue(Scriptable object, String sName)
	{
		Object value = ScriptableObject.getProperty(object, sName);
		return value == Scriptable.NOT_FOUND ? null : value;
	}

	/**
	 * SetMaxWaitDialog(max): the front screen shows its wait dialog with that maximum.
	 */
	@ScriptAllowed
	public void setMaxWaitDialog(Object... args)
	{
		Utils.CheckIncorrectParamCount("SetMaxWaitDialog", args, 1);

		Bundle bundle = new Bundle();
		bundle.putInt("max", NumberUtils.SafeToInt(args[0]));
		sendToCurrentHandler(Utils.SET_MAX_WAIT_DIALOG, bundle);
	}

	/**
	 * UpdateWaitDialog(title, message, value): the wait dialog closes when value reaches its
	 * maximum.
	 */
	@ScriptAllowed
	public void updateWaitDialog(Object... args)
	{
		Utils.CheckIncorrectParamCount("UpdateWaitDialog", args, 3);

		Bundle bundle = new Bundle();
		bundle.putString("title", StringUtils.SafeToString(args[0]));
		bundle.putString("message", StringUtils.SafeToString(args[1]));
		bundle.putInt("value", NumberUtils.SafeToInt(args[2]));
		sendToCurrentHandler(Utils.UPDATE_WAIT_DIALOG, bundle);
	}

	/**
	 * StartAudioRecord(file[, maxDuration[, callbackNode[, destinationProperty]]]): records the
	 * microphone into a file of the app (3GPP, AMR narrow band). When the maximum duration is
	 * reached, the front screen's object gets the file's path in the property and runs the node.
	 */
	@ScriptAllowed
	public void startAudioRecord(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamRange("StartAudioRecord", args, 1, 4);

		MediaRecorderManager recorder = MediaRecorderManager.getInstance();
		recorder.reset();
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(Utils.getPathFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), StringUtils.SafeToString(args[0])));
		if (args.length > 1)
			recorder.setMaxDuration(NumberUtils.SafeToInt(args[1]));
		recorder.setCallbackNode(args.length > 2 ? StringUtils.SafeToString(args[2]) : null);
		recorder.setDestinationProperty(args.length > 3 ? StringUtils.SafeToString(args[3]) : null);
		recorder.start();
	}

	private static void sendToCurrentHandler(int nWhat, Bundle bundle)
	{
		Handler handler = getApp().getCurrentHandler();
		android.os.Message message = handler.obtainMessage(nWhat);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	private static IXoneObject getSelfObject()
	{
		Object self = XOneJavascript.getGlobalScope().get("self");
		return self instanceof IXoneObject ? (IXoneObject) self : null;
	}

	private static IXoneAndroidApp getApp()
	{
		return xoneApp.get();
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return this;
	}

	@Override
	public Object Invoke(String name, int nInvokeType, Object[] args) throws Exception
	{
		switch (name.toLowerCase(Locale.US))
		{
			case "msgbox":
				return msgBox(args);
			case "msgboxwithsound":
				return msgBoxWithSound(args);
			case "inputbox":
				return inputBox(args);
			case "playsoundandvibrate":
				return playSoundAndVibrate(args);
			case "stopplaysoundandvibrate":
				stopPlaySoundAndVibrate();
				return null;
			case "speak":
				speak(args);
				return null;
			case "recognize":
				recognize(args);
				return null;
			case "shownotification":
				showNotification(args);
				return null;
			case "setmaxwaitdialog":
				setMaxWaitDialog(args);
				return null;
			case "updatewaitdialog":
				updateWaitDialog(args);
				return null;
			case "startaudiorecord":
				startAudioRecord(args);
				return null;
			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name)
	{
		return lstTypeInfoList.get(name.toLowerCase(Locale.US));
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args)
	{
		return null;
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();

		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("message", 1, false);
		ti.AddParam("title", 1, true);
		ti.AddParam("options", 2, true);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("message", 1, false);
		ti.AddParam("title", 1, false);
		ti.AddParam("options", 2, false);
		ti.AddParam("sound", 1, false);
		ti.AddParam("vibrate", 1, false);
		ti.AddParam("repeat", 2, false);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("InputBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("message", 1, false);
		ti.AddParam("title", 1, true);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("sound", 1, false);
		ti.AddParam("vibrate", 1, true);
		ti.AddParam("repeat", 2, true);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("Speak", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("language", 1, false);
		ti.AddParam("text", 1, false);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("Recognize", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("language", 1, false);
		for (String sCallback : new String[] { "onRecognize", "onError", "onReadyForSpeech", "onBeginningOfSpeech", "onRmsChanged", "onBufferReceived", "onEndOfSpeech", "onPartialResults", "onEvent" })
			ti.AddParam(sCallback, 8, !"onRecognize".equals(sCallback));
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("ShowNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("smallIcon", 1, false);
		ti.AddParam("largeIcon", 1, false);
		ti.AddParam("title", 1, false);
		ti.AddParam("text", 1, false);
		ti.AddParam("ticker", 1, false);
		ti.AddParam("node", 1, false);
		ti.AddParam("id", 2, false);
		ti.AddParam("sound", 1, true);
		ti.AddParam("vibration", 1, true);
		ti.AddParam("parameters", 8, true);
		ti.AddParam("buttons", 8, true);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("SetMaxWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("max", 2, false);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("UpdateWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("title", 1, false);
		ti.AddParam("message", 1, false);
		ti.AddParam("value", 2, false);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		ti = new XoneVBSTypeInfoHolder("StartAudioRecord", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("file", 1, false);
		ti.AddParam("maxDuration", 2, true);
		ti.AddParam("callbackNode", 1, true);
		ti.AddParam("destinationProperty", 1, true);
		lst.put(ti.getName().toLowerCase(Locale.US), ti);

		return lst;
	}

	private void addJavascriptFunctions()
	{
		for (final Method method : lstScriptAllowedMethods)
		{
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction()
			{
				@Override
				public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args)
				{
					return RuntimeObjectTools.invokeJsMethod(XoneGlobalUI.this, method, args);
				}
			});
		}
	}
}
