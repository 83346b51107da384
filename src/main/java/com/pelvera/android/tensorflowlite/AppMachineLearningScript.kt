/*
 * A script object named "ml" hears speech, classifies the recognized text with a TensorFlow Lite
 * model and runs the actions tied to the winning intent. openMic checks the RECORD_AUDIO
 * permission, loads the tokenizer vocabulary and model from the app's machine learning data on
 * first use, then starts a SpeechRecognizer on the UI thread with this object as its listener.
 * onResults turns the first hypothesis into a multi-hot vector of INPUT_SIZE floats, runs the
 * interpreter and takes the highest score of at least 0.5. It submits each of that intent's
 * actions to a single-thread executor. Actions speak through per-language TextToSpeech engines,
 * run a script or node in an AsyncTask, or send a local broadcast, and errors go to the last edit
 * view.
 */
package com.pelvera.android.tensorflowlite

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvera.android.threading.RunnableWithException
import com.pelvera.android.utils.PermissionManager
import com.pelvera.android.utils.Utils
import com.pelvera.android.utils.WrapReflection
import com.pelvera.annotations.ScriptAllowed
import com.pelvera.data.AppMachineLearningData
import com.pelvera.data.VoiceDataAction
import com.pelvera.data.VoiceDataIntent
import com.pelvera.interfaces.IXoneActivity
import com.pelvera.interfaces.IXoneAndroidApp
import com.pelvera.interfaces.IXoneApp
import org.json.JSONException
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.WrappedException
import org.tensorflow.lite.Interpreter
import xone.interfaces.IRuntimeObject
import xone.interfaces.IRuntimeScope
import xone.interfaces.IRuntimeTypeInfo
import xone.utils.BundleUtils
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * One instance is both the script function (call builds a new instance) and the
 * RecognitionListener, so the recognizer it starts reports back to that same instance.
 */
@ScriptAllowed
class AppMachineLearningScript(context: Context, app: IXoneApp?) : BaseFunction(), IRuntimeObject,
    RecognitionListener {
    /**
     * Set in init to the application context, so the object does not hold on to an activity.
     */
    private val context: Context
    /**
     * Built by the first successful openMic and reused after that; while it is null, onResults
     * fails in doClassifySequenceInternal and the error goes to handleError.
     */
    private var interpreter: Interpreter? = null
    /**
     * Maps a word to its index in the model input; each index must be below INPUT_SIZE, because
     * toFloatArray writes at that position.
     */
    private val mapVocabulary = HashMap<String?, Int>()
    /**
     * Engines keyed by language tag, or by a fixed placeholder key when no language is given; each
     * one is created once and then kept.
     */
    private val mapTextToSpeechEngines = HashMap<String?, TextToSpeech?>()
    /**
     * Created on first use by getActionsExecutor; its single thread runs actions one at a time in
     * the order they were submitted.
     */
    private var actionsExecutor: ExecutorService? = null
    /**
     * Only the latest recognizer is kept; openMic destroys the previous one before creating a new
     * one.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    override fun call(
        cx: org.mozilla.javascript.Context,
        scope: Scriptable,
        thisObj: Scriptable,
        args: Array<Any?>
    ): Any {
        // The script arguments are ignored; the new instance shares this one's context and gets
        // the current app data.
        return AppMachineLearningScript(context, appData)
    }

    // Exposes every @ScriptAllowed method as a script function property
    private fun addJavascriptFunctions() {
        // With no annotated methods found, the object exposes no script functions.
        if (lstScriptAllowedMethods.size <= 0) {
            return
        }
        for (method in lstScriptAllowedMethods) {
            // Each property is a function that calls the Java method on this instance through
            // reflection, with the script arguments.
            ScriptableObject.putProperty(this, method.name, object : BaseFunction() {
                override fun call(
                    cx: org.mozilla.javascript.Context,
                    scope: Scriptable,
                    thisObj: Scriptable,
                    args: Array<Any?>
                ): Any? {
                    return invokeJsMethod(this@AppMachineLearningScript, method, args)
                }
            })
        }
    }

    /**
     * The VBScript entry points all throw, so this object can only be used from JavaScript.
     */
    override fun Invoke(s: String, i: Int, os: Array<Any?>?): Any? {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    override fun getName(): String {
        return "ml"
    }

    override fun getDefaultMethod(): String {
        return ""
    }

    override fun getScope(): IRuntimeScope? {
        return null
    }

    override fun GetTypeInfo(s: String?): IRuntimeTypeInfo? {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    override fun GetPropertyManager(s: String?, os: Array<Any?>?): Any? {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    @ScriptAllowed
    fun openMic() {
        // The permission is checked before any model loading, so a missing permission throws
        // without touching the interpreter.
        if (!PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.RECORD_AUDIO)) {
            throw SecurityException(
                "OpenMic"
                        + "(): Permission to record audio is not granted yet"
            )
        }
        // If the app has no machine learning data, the call returns quietly without listening.
        // Because the tokenizer loads before the model, a tokenizer failure leaves the interpreter
        // null and the next call tries again.
        if (interpreter == null) {
            val data = appData.appMachineLearningData ?: return
            loadTokenizerInternal(data.jsonTokenizer)
            val buffer = Utils.toMappedByteBuffer(data.modelFile)
            val options = Interpreter.Options()
            interpreter = Interpreter(buffer, options)
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // Only one hypothesis is requested, because onResults uses only the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // Holds the recognizer created inside the UI-thread runnable.
        val recognizer = arrayOfNulls<SpeechRecognizer?>(1)

        // Android requires SpeechRecognizer to be created and used on the main thread; this call
        // waits until listening has started.
        Utils.runOnUiThreadAndWait(object : RunnableWithException<Void?>() {
            @Throws(Exception::class)
            override fun run() {
                speechRecognizer?.destroy()
                recognizer[0] = SpeechRecognizer.createSpeechRecognizer(context)
                speechRecognizer = recognizer[0]
                recognizer[0]!!.setRecognitionListener(this@AppMachineLearningScript)
                recognizer[0]!!.startListening(intent)
            }
        })
    }

    /**
     * The tokenizer JSON maps numeric string keys to words and is inverted here, so {"3":"hola"}
     * gives mapVocabulary["hola"] = 3. A non-numeric key throws NumberFormatException. If a word
     * appears twice, the key read last wins. The map is cleared first, so loading again replaces
     * the old vocabulary.
     */
    @Throws(JSONException::class)
    private fun loadTokenizerInternal(jsonTokenizer: JSONObject?) {
        if (jsonTokenizer == null) {
            throw IllegalArgumentException("Tokenizer object parameter cannot be null")
        }
        val keys = jsonTokenizer.keys()
        mapVocabulary.clear()
        while (keys.hasNext()) {
            val key = keys.next()
            val word = jsonTokenizer.getString(key)
            mapVocabulary[word] = key.toInt()
        }
    }

    /**
     * Splits on spaces, drops empty pieces and looks each word up. A word not in the vocabulary
     * becomes 0, so "hola que tal" with only hola=3 known gives [3, 0, 0]. Empty or null text
     * throws.
     */
    private fun tokenize(text: String?): IntArray {
        if (TextUtils.isEmpty(text)) {
            throw NullPointerException("Text parameter cannot be null")
        }
        val arr = text!!.split(" ".toRegex()).toTypedArray()
        val lstWords: MutableList<String?> = mutableListOf()
        for (word in arr) {
            if (TextUtils.isEmpty(word)) {
                continue
            }
            lstWords.add(word.trim { it <= ' ' })
        }
        val lstInts: MutableList<Int?> = mutableListOf()
        for (word in lstWords) {
            if (TextUtils.equals(word!!.trim { it <= ' ' }, "")) {
                continue
            }
            val iVal: Int = mapVocabulary[word] ?: 0
            lstInts.add(iVal)
        }
        return toIntArray(lstInts as MutableList<Int>?)
    }

    private fun doClassifyInternal(interpreter: Interpreter?, text: String?): FloatArray {
        if (TextUtils.isEmpty(text)) {
            throw IllegalArgumentException("Text parameter cannot be null")
        }
        return doClassifySequenceInternal(interpreter, tokenize(text))
    }

    /**
     * The input has shape [1][INPUT_SIZE] and the output has shape [1][number of result tags], so
     * output index i scores the tag jsonResults[i].
     */
    private fun doClassifySequenceInternal(interpreter: Interpreter?, sequence: IntArray?): FloatArray {
        if (sequence == null) {
            throw IllegalArgumentException("Sequence parameter cannot be null")
        }
        if (interpreter == null) {
            throw IllegalStateException("Interpreter not initialized yet")
        }
        val data = machineLearningData
        if (data == null) {
            throw IllegalStateException("Machine learning data not found")
        }
        val inputVal = Array(1) { FloatArray(INPUT_SIZE) }
        // Replaces the zero row with the encoded sequence, which is always INPUT_SIZE long.
        inputVal[0] = toFloatArray(sequence)
        val outputVal = Array(1) { FloatArray(data.jsonResults.length()) }
        interpreter.run(inputVal, outputVal)
        return outputVal[0]
    }

    private val machineLearningData: AppMachineLearningData?
        get() {
            val app = appData ?: return null
            return app.appMachineLearningData
        }

    /**
     * A null intent or an empty action list does nothing, and null actions are skipped. Each
     * action is queued, so the recognizer callback returns without waiting for it.
     */
    private fun doActions(intent: VoiceDataIntent?) {
        if (intent == null) {
            return
        }
        val lstActions = intent.actions
        if (lstActions == null || lstActions.size <= 0) {
            return
        }
        for (action in lstActions) {
            if (action == null) {
                continue
            }
            getActionsExecutor().submit(ActionCallable(this, action))
        }
    }

    /**
     * QUEUE_ADD adds each utterance after any speech already playing instead of cutting it off.
     */
    private fun doSpeakAction(action: VoiceDataAction?) {
        val textToSpeak = action!!.value
        if (TextUtils.isEmpty(textToSpeak)) {
            return
        }
        val speech = getTextToSpeechEngine(action.extras)!!
        speech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null)
    }

    /**
     * The language comes from the "language" extra. The engine is built on the UI thread, then
     * this thread waits up to 10 seconds for onInit. On failure the engine is shut down, the
     * exception is rethrown and nothing is cached, so the next call tries again. Below API 21 the
     * default locale is used even when a language is given.
     */
    private fun getTextToSpeechEngine(bundle: Bundle): TextToSpeech? {
        val sLanguage = bundle.getString("language")
        val builder = StringBuilder()
        if (TextUtils.isEmpty(sLanguage)) {
            builder.append("##DEFAULT_LANGUAGE##")
        } else {
            builder.append(sLanguage)
        }
        val sLangKey = builder.toString()
        var speech = mapTextToSpeechEngines[sLangKey]
        if (speech == null) {
            val initListener = TextToSpeechInitListener()
            var locale: Locale? = null
            val e: RunnableWithException<TextToSpeech?> = object: RunnableWithException<TextToSpeech?>() {
                private var tts: TextToSpeech? = null
                override fun run() {
                    tts = TextToSpeech(context, initListener)
                    // Locale.forLanguageTag is only available from Lollipop on.
                    if (TextUtils.isEmpty(sLanguage) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        locale = Locale.forLanguageTag(sLanguage)
                    } else {
                        locale = Locale.getDefault();
                    }
                    result = tts
                }
            }
            Utils.runOnUiThreadAndWait(e)
            speech = e.result
            try {
                initListener.blockUntilInitialized(10)
                speech!!.setLanguage(locale!!)
            } catch (ex: Exception) {
                speech?.shutdown()
                throw ex
            }
            mapTextToSpeechEngines[sLangKey] = speech
        }
        return speech
    }

    /**
     * Runs the action's script text in the current company's scope. On API 11 and later the task
     * goes to AsyncTask.SERIAL_EXECUTOR, so script actions run one after another.
     */
    private fun doExecuteScriptAction(action: VoiceDataAction?) {
        val sScript = action!!.value
        if (TextUtils.isEmpty(sScript)) {
            return
        }
        val scope = appData.currentCompany
        val extras = action.extras
        val task = ExecuteScriptActionAsyncTask(context, scope, sScript, extras)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(
            AsyncTask.SERIAL_EXECUTOR
        ) else task.execute()
    }

    private fun doExecuteNodeAction(action: VoiceDataAction?) {
        val sNode = action!!.value
        if (TextUtils.isEmpty(sNode)) {
            return
        }
        val scope = appData.currentCompany
        // Runs as a script action does, with the node named by the value in place of the script
        // text and the extras as the node's parameters.
        val task = object : ExecuteScriptActionAsyncTask(context, scope, sNode, action.extras) {
            override fun executeScript() {
                scope.ExecuteNode(sNode, params)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(
            AsyncTask.SERIAL_EXECUTOR
        ) else task.execute()
    }

    /**
     * The action value becomes the intent action, and each extra is copied as a string.
     * Bundle.getString returns null for values that are not strings. The broadcast reaches only
     * receivers registered in this app.
     */
    private fun doSendMessageAction(action: VoiceDataAction?) {
        val sMessageToSend = action!!.value
        val extras = action.extras
        val localMgr = LocalBroadcastManager.getInstance(context)
        val localIntent = Intent(sMessageToSend)
        for (sKey in extras.keySet()) {
            localIntent.putExtra(sKey, extras.getString(sKey))
        }
        localMgr.sendBroadcast(localIntent)
    }

    private fun getActionsExecutor(): ExecutorService {
        if (actionsExecutor == null) {
            actionsExecutor = Executors.newSingleThreadExecutor(ActionsExecutorThreadFactory())
        }
        return actionsExecutor!!
    }

    /**
     * Picks the highest score that reaches the threshold, keeping the first of any tie because the
     * test is a strict >. For example, [0.2, 0.7, 0.7, 0.4] with 0.5 gives index 1 and the tag
     * jsonResults[1]. If no score qualifies, fScore stays 0 and the default intent is returned.
     */
    private fun getMostProbableResult(data: AppMachineLearningData?, output: FloatArray, threshold: Float): VoiceDataIntent? {
        var fScore = 0f
        var iResultIndex = 0
        for (ixA in output.indices) {
            if (output[ixA] >= threshold && output[ixA] > fScore) {
                iResultIndex = ixA
                fScore = output[ixA]
            }
        }
        if (fScore == 0f) {
            return data!!.defaultVoiceResultTag
        }

        val sResultTag = data!!.jsonResults.getString(iResultIndex)
        return data.getVoiceDataIntent(sResultTag)
    }

    /**
     * Any failure in classification or dispatch is caught and passed to handleError, so it never
     * escapes to the recognizer.
     */
    override fun onResults(results: Bundle?) {
        try {
            val data = machineLearningData
            if (results == null || results.isEmpty || data == null) {
                return
            }

            val aResults = BundleUtils.SafeGetStringArrayList(results, SpeechRecognizer.RESULTS_RECOGNITION, null)
            if (aResults == null || aResults.size <= 0) {
                return
            }
            // Lowercases with the default locale and replaces á, é, í, ó, ú with plain vowels, so
            // accented forms match the vocabulary's keys.
            val sPreproccessedResult =
                aResults[0]!!.lowercase(Locale.getDefault()).replace("á", "a").replace("é", "e").replace("í", "i")
                    .replace("ó", "o").replace("ú", "u")

            val classify = doClassifyInternal(interpreter, sPreproccessedResult)
            if (classify.size <= 0) {
                return
            }
            // 0.5 is the minimum score an intent needs to be chosen over the default.
            val result = getMostProbableResult(data, classify, 0.5f) ?: return
            doActions(result)
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /**
     * The other recognizer callbacks are left empty; only final results drive classification.
     */
    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onError(error: Int) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onRmsChanged(rmsdB: Float) {}
    /**
     * The cast throws if the application class does not implement IXoneAndroidApp.
     */
    private val app: IXoneAndroidApp
        private get() = context.applicationContext as IXoneAndroidApp
    private val appData: IXoneApp
        private get() = app.appData()
    private val lastEditView: IXoneActivity?
        private get() = app.getLastEditView<androidx.fragment.app.FragmentActivity>()?.let { it as IXoneActivity }
    /**
     * An error is shown through the last edit view when there is one; otherwise only its stack
     * trace is printed.
     */
    private fun handleError(e: Throwable?) {
        if (e == null) {
            return
        }
        val activity = lastEditView
        if (activity != null) {
            activity.handleError(e)
        } else {
            e.printStackTrace()
        }
    }

    /**
     * Names the action thread with TAG, so it can be found in thread dumps and logs.
     */
    private class ActionsExecutorThreadFactory : ThreadFactory {
        public override fun newThread(r: Runnable?): Thread {
            val thread = Thread(r)
            thread.name = TAG
            return thread
        }
    }

    /**
     * Connects the asynchronous TextToSpeech onInit callback to the thread waiting for it. The
     * flags are volatile because one thread sets them and another polls them.
     */
    private class TextToSpeechInitListener : TextToSpeech.OnInitListener {
        @Volatile
        private var bInitializationFinished = false
        @Volatile
        private var bInitialized = false
        override fun onInit(status: Int) {
            when (status) {
                // This status leaves bInitialized false, so the waiting thread throws.
                TextToSpeech.LANG_NOT_SUPPORTED -> Utils.DebugLog(
                    TAG,
                    "TextToSpeech engine initialization error, language is not supported"
                )

                TextToSpeech.SUCCESS -> {
                    Utils.DebugLog(TAG, "TextToSpeech engine initialization OK")
                    bInitialized = true
                }

                else -> Utils.DebugLog(
                    TAG,
                    "TextToSpeech engine initialization error. Status code: $status"
                )
            }
            // Set for every status, so the waiting thread stops polling early even when
            // initialization failed.
            bInitializationFinished = true
        }

        /**
         * Polls once per second for up to iSecondsTrials seconds. A timeout and a failed status
         * both end in the same IllegalStateException.
         */
        fun blockUntilInitialized(iSecondsTrials: Int) {
            var iTrial = 0
            while (bInitializationFinished == false && iTrial < iSecondsTrials) {
                TimeUnit.SECONDS.sleep(1)
                iTrial++
            }
            if (bInitialized == false) {
                throw IllegalStateException("Cannot initialize Text-To-Speech engine")
            }
        }
    }

    /**
     * Sends one action to its handler by name; unknown names are only logged. Errors are reported
     * through handleError rather than left in the Future that submit returns and nothing reads.
     */
    private class ActionCallable(private val ml: AppMachineLearningScript, private val action: VoiceDataAction) :
        Callable<Void?> {
        override fun call(): Void? {
            try {
                val sAction = action!!.action
                if (TextUtils.isEmpty(sAction)) {
                    return null
                }
                when (sAction) {
                    "speak" -> ml.doSpeakAction(action)
                    "executeScript" -> ml.doExecuteScriptAction(action)
                    "executeNode" -> ml.doExecuteNodeAction(action)
                    "sendMessage" -> ml.doSendMessageAction(action)
                    else -> {
                        Utils.DebugLog(TAG, "Unknown action: $sAction")
                        return null
                    }
                }
            } catch (e: Exception) {
                ml.handleError(e)
            }
            return null
        }

    }

    companion object {
        private const val TAG = "XOneMachineLearning"
        /**
         * Width of the model input vector; every vocabulary index must be below it.
         */
        private const val INPUT_SIZE = 1000
        // Obtain all method annotated with a ScriptAllowed annotation
        private val lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            AppMachineLearningScript::class.java,
            ScriptAllowed::class.java
        )

        // Wraps any exception thrown by the invoked method for the script engine
        @Throws(WrappedException::class)
        private fun<T> invokeJsMethod(obj: Any?, method: Method, args: Array<Any?>?): T {
            return try {
                // The script's arguments are spread into the Java varargs call (no arguments: an
                // empty array, which methods without parameters take). Any throwable is wrapped in
                // WrappedException for the script engine.
                WrapReflection.UnsafeInvoke<T>(obj, method, *(args ?: emptyArray()))
            } catch (e: Throwable) {
                throw WrappedException(e)
            }
        }

        /**
         * A null list gives an empty array.
         */
        private fun toIntArray(lstArray: MutableList<Int>?): IntArray {
            if (lstArray == null) {
                return IntArray(0)
            }
            val aArray = IntArray(lstArray.size)
            for (ixA in lstArray.indices) {
                aArray[ixA] = lstArray[ixA]
            }
            return aArray
        }

        /**
         * Builds a multi-hot vector: each index sets its slot to 1, and repeats do not add up, so
         * [3, 0, 3] sets only slots 0 and 3. An index of INPUT_SIZE or more throws
         * ArrayIndexOutOfBoundsException.
         */
        private fun toFloatArray(aArray: IntArray?): FloatArray{
            if (aArray == null) {
                return FloatArray(0)
            }
            val aResult = FloatArray(INPUT_SIZE)
            for (ixV in aArray) {
                aResult[ixV] = 1f
            }
            return aResult
        }
    }

    /**
     * The context is stored before the functions are registered, and the application context is
     * kept rather than the one passed in.
     */
    init {
        this.context = context.applicationContext
        addJavascriptFunctions()
    }
}
