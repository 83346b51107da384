/*
 * Exposes a TensorFlow Lite text classifier to Rhino scripts. Each method marked ScriptAllowed is
 * found by reflection once, and each instance registers it as a script function that forwards to
 * invokeJsMethod. A script must load a word dictionary, a results map and a model before calling
 * classifyText. Classification splits the text into words, maps them to vocabulary ids, pads the
 * ids, runs the interpreter and keeps the first output row. getResults then pairs each score at or
 * above a threshold with the label at the same index of the results map.
 */
package com.pelvera.android.tensorflowlite

import android.content.Context
import android.os.Build
import com.pelvera.android.javascript.RhinoUtils
import com.pelvera.android.utils.Utils
import com.pelvera.android.utils.WrapReflection
import com.pelvera.annotations.ScriptAllowed
import com.pelvera.interfaces.IXoneApp
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.WrappedException
import org.tensorflow.lite.Interpreter
import xone.interfaces.IRuntimeObject
import xone.interfaces.IRuntimeScope
import xone.interfaces.IRuntimeTypeInfo
import xone.utils.NumberUtils
import xone.utils.StringUtils

@ScriptAllowed
class TensorFlowScript(context: Context, private val appData: IXoneApp) : BaseFunction(), IRuntimeObject {

    /**
     * Maps each word to its integer id and is filled by loadWordDictionaryInternal. Its size also
     * sets the padded input length in padSequence.
     */
    private val mapVocabulary  = HashMap<String, Int>()
    private val context: Context
    private var interpreter: Interpreter? = null
    /**
     * Labels whose positions match the model's output scores. Its length sets the width of the
     * output buffer.
     */
    private var jsonResultsMap: JSONArray? = null
    /**
     * Scores from the last classifyText call, which getResults reads.
     */
    private var mostProbableResult: FloatArray? = null

    init {
        // Keeps the application context, which each new instance created by call() receives.
        this.context = context.applicationContext
        addJavascriptFunctions()
    }

    /**
     * Calling this object as a function from script returns a fresh instance with its own
     * interpreter, vocabulary and results state.
     */
    override fun call(cx: org.mozilla.javascript.Context, scope: Scriptable, thisObj: Scriptable, args: Array<Any>): Any? {
        return TensorFlowScript(context, appData)
    }

    private fun addJavascriptFunctions() {
        // The annotated method list is shared by all instances. Each method name becomes a
        // property on this instance, bound to this instance.
        if (lstScriptAllowedMethods.size > 0) {
            for (method in lstScriptAllowedMethods) {
                ScriptableObject.putProperty(this, method.name, object : BaseFunction() {
                    override fun call(context: org.mozilla.javascript.Context, scope: Scriptable, thisObj: Scriptable, args: Array<Any?>): Any? {
                        // The script argument array is passed whole, and invokeJsMethod spreads it
                        // into the method's varargs.
                        return invokeJsMethod<Any>(this@TensorFlowScript, method, args)
                    }
                })
            }
        }
    }

    override fun getName(): String {
        return "TensorFlow"
    }

    override fun getDefaultMethod(): String {
        return ""
    }

    override fun getScope(): IRuntimeScope {
        return appData as IRuntimeScope
    }

    /**
     * The VBScript entry points all throw, so only calls through the JavaScript properties are
     * served.
     */
    override fun Invoke(s: String, i: Int, vArgs: Array<Any>): Any {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    override fun GetTypeInfo(s: String): IRuntimeTypeInfo {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    override fun GetPropertyManager(s: String, vArgs: Array<Any>): Any {
        throw UnsupportedOperationException("Not implemented on VBScript")
    }

    /**
     * Loads a word dictionary from a file.
     *
     * @param args The name of the dictionary file to load from the app's directory.
     */
    @ScriptAllowed
    @Throws(IOException::class, JSONException::class)
    fun loadWordDictionary(vararg args: Any?) {
        Utils.CheckNullParameters("LoadWordDictionary", args)
        Utils.CheckIncorrectParamCount("LoadWordDictionary", args, 1)
        val dicFileName = StringUtils.SafeToString(args[0], null)
        if (dicFileName.isNullOrEmpty()) {
            throw IllegalArgumentException("LoadWordDictionary(): Dictionary file does not exist")
        }

        // The name is resolved to a file by searching the app's directories. A missing result is
        // rejected by loadWordDictionaryInternal.
        val dictionaryFile = Utils.getFileFromAllDirectories(appData.applicationName, appData.appPath, dicFileName)
        loadWordDictionaryInternal(dictionaryFile)
    }

    /**
     * Loads the results map from a file.
     *
     * @param args The name of the results map file to load from the app's directory.
     */
    @ScriptAllowed
    @Throws(IOException::class, JSONException::class)
    fun loadResultsMap(vararg args: Any?) {
        Utils.CheckNullParameters("LoadResultsMap", args)
        Utils.CheckIncorrectParamCount("LoadResultsMap", args, 1)
        val mapFileName = StringUtils.SafeToString(args[0], null)
        if (mapFileName.isNullOrEmpty()) {
            throw IllegalArgumentException("LoadResultsMap(): Results map file does not exist")
        }

        val resultsMapFile = Utils.getFileFromAllDirectories(appData.applicationName, appData.appPath, mapFileName)
        // The file must hold a JSON array, where position i is the label for output score i.
        val results = Utils.readFile(resultsMapFile, "UTF-8").toString()
        jsonResultsMap = JSONArray(results)
    }

    /**
     * Loads a model from a file.
     *
     * @param args The name of the model file to load from the app's directory.
     */
    @ScriptAllowed
    fun loadModel(vararg args: Any?) {
        Utils.CheckNullParameters("LoadModel", args)
        Utils.CheckIncorrectParamCount("LoadModel", args, 1)
        val modelFileName = StringUtils.SafeToString(args[0], null)
        if (modelFileName.isNullOrEmpty()) {
            throw IllegalArgumentException("LoadModel(): Model file does not exist")
        }

        val modelFile = Utils.getFileFromAllDirectories(appData.applicationName, appData.appPath, modelFileName)
        if (modelFile == null) {
            throw IllegalArgumentException("Model file parameter cannot be null")
        }
        else if (!modelFile.exists()) {
            throw IllegalArgumentException("Model file " + modelFile.absolutePath + " does not exist")
        }
        else if (!modelFile.isFile) {
            throw IllegalArgumentException("Path " + modelFile.absolutePath + " is not a file")
        }

        // Any previous interpreter is closed before it is replaced, so loading a second model does
        // not leave the first one open.
        val mfModel = Utils.toMappedByteBuffer(modelFile)
        val tfliteOptions = Interpreter.Options()
        interpreter?.close()
        interpreter = Interpreter(mfModel, tfliteOptions)
    }

    /**
     * Classifies a text.
     *
     * @param args The text to be classified.
     */
    @ScriptAllowed
    fun classifyText(vararg args: Any?) {
        Utils.CheckNullParameters("ClassifyText", args)
        Utils.CheckIncorrectParamCount("ClassifyText", args, 1)
        val text = StringUtils.SafeToString(args[0])
        if (text.isNullOrEmpty()) {
            throw IllegalArgumentException("ClassifyText(): Empty text parameter")
        }

        // This replaces the previous scores. It throws if no model or results map has been loaded
        // yet.
        mostProbableResult = doClassifyInternal(interpreter, text)
    }

    /**
     * Retrieves the classification results as a NativeArray based on the provided threshold.
     *
     * @param args The threshold value to filter the classification results.
     *
     * @return A NativeArray containing the classification results with an accuracy at or above the threshold.
     *         If there are no results, an empty NativeArray is returned.
     */
    @ScriptAllowed
    @Throws(JSONException::class)
    fun getResults(vararg args: Any?) : NativeArray? {
        Utils.CheckNullParameters("GetResults", args)
        Utils.CheckIncorrectParamCount("GetResults", args, 1)
        // A non-numeric threshold falls back to 0, which keeps every non-negative score.
        val threshold = NumberUtils.SafeToFloat(args[0], 0f)

        if (mostProbableResult == null || mostProbableResult!!.isEmpty()) {
            return NativeArray(0L)
        }

        val list = ArrayList<NativeObject>()
        // For example, scores [0.1, 0.7, 0.2] with threshold 0.5 yield one object: accuracy 0.7
        // and the label at index 1.
        for (i in mostProbableResult!!.indices) {
            if (mostProbableResult!![i] >= threshold) {
                val obj = NativeObject().apply {
                    RhinoUtils.SafePutFloat(this, "accuracy", mostProbableResult!![i])
                    // The score at index i is labeled with entry i of the results map. The output
                    // width was taken from that map's length when the scores were produced.
                    RhinoUtils.SafePutString(this, "result", jsonResultsMap!!.getString(i))
                }
                list.add(obj)
            }
        }
        return NativeArray(list.toTypedArray())
    }

    /**
     * Releases resources used by the TensorFlow Lite interpreter.
     *
     * Closes the interpreter if it is not null.
     */
    @ScriptAllowed
    fun release() {
        interpreter?.close()
    }

    companion object {
        /**
         * This is computed once for the class, and every instance registers the same methods.
         */
        private val lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(TensorFlowScript::class.java, ScriptAllowed::class.java)
        @JvmStatic
        fun <T> invokeJsMethod(o: Any, method: Method, args: Array<Any?>?): T {
            try {
                // The script's arguments are spread into the Java varargs call (no arguments: an empty
                // array, which methods such as release() take). Any failure is wrapped so Rhino
                // reports it to the script as an error.
                @Suppress("UNCHECKED_CAST") return WrapReflection.UnsafeInvoke(o, method, *(args ?: emptyArray())) as T
            }
            catch (e: Throwable) {
                throw WrappedException(e)
            }
        }
    }

    private fun loadWordDictionaryInternal(dictionaryFile: File?) {
        if (dictionaryFile == null) {
            throw IllegalArgumentException("Word dictionary file parameter cannot be null")
        }
        else if (!dictionaryFile.exists() || !dictionaryFile.isFile) {
            throw IOException("Word dictionary file does not exist")
        }

        val jsonString = Utils.readFile(dictionaryFile).toString()
        val jsonObject = JSONObject(jsonString)

        var wordKey: String?
        var wordValue: Int

        val iterator = jsonObject.keys()
        // The map is cleared first, so loading a second dictionary replaces the vocabulary instead
        // of merging into it. Each value must be readable as an int, or getInt throws.
        mapVocabulary.clear()
        while (iterator.hasNext()) {
            wordKey = iterator.next()
            wordValue = jsonObject.getInt(wordKey)
            mapVocabulary[wordKey] = wordValue
        }
    }

    private fun tokenize(text: String) : IntArray {
        if (text.isEmpty()) {
            throw NullPointerException("Text parameter cannot be null")
        }

        // The split is on single spaces only. For example, "hi  there" gives ["hi", "", "there"],
        // and the empty part is dropped on the next line. Tabs and newlines stay inside tokens
        // until trim removes them from the ends.
        val lstTextTokens = text.split(" ")
        val arrTokens : IntArray
        val result = ArrayList<String>()

        lstTextTokens.forEach { s -> if(s.isEmpty()) { } else result.add(s.trim()) }

        val list = ArrayList<Int>()
        result.forEach { s ->
            if (s.trim().equals("")) { }
            else {
                val value = mapVocabulary[s]
                // A word missing from the vocabulary becomes 0, the same value used for padding.
                list += value ?: 0
            }
        }
        arrTokens = list.toIntArray()
        return arrTokens
    }

    private fun padSequence(sequence: IntArray?) : IntArray {
        if (sequence == null) {
            throw IllegalArgumentException("Sequence parameter cannot be null")
        }
        val vocabularyLen = mapVocabulary.size

        // A sequence longer than the vocabulary is returned as a copy without truncation. One of
        // equal length is returned unchanged. A shorter one is padded with trailing zeros; for
        // example, [3, 7] with a vocabulary of 5 becomes [3, 7, 0, 0, 0].
        return if (sequence.size > vocabularyLen) sequence.clone()
        else if (compare(sequence.size.toLong(), vocabularyLen.toLong()) >= 0) sequence
        else {
            val list = sequence.toIntArrayList()
            repeat (vocabularyLen - sequence.size) {
                list.add(0)
            }
            list.toIntArray()
        }
    }

    private fun doClassifySequenceInternal(interpreter: Interpreter?, sequence: IntArray?) : FloatArray {
        if (sequence == null) {
            throw IllegalArgumentException("Sequence parameter cannot be null")
        }
        else if (interpreter == null) {
            throw IllegalStateException("Interpreter not initialized yet")
        }
        else if (jsonResultsMap == null) {
            throw IllegalStateException("Results map not initialized yet")
        }

        // The input is a batch of one row, with each token id converted to float. The model's
        // input shape must accept this row length.
        val input = Array(1) { FloatArray(sequence.size) }
        sequence.forEachIndexed { index, value -> input[0][index] = value.toFloat() }

        // Three rows are allocated, each as wide as the results map, but only row 0 is returned as
        // the scores.
        val output = Array(3) { FloatArray(jsonResultsMap!!.length()) {0f} }
        interpreter.run(input, output)
        return output[0]
    }

    private fun doClassifyInternal(interpreter: Interpreter?, text: String?) : FloatArray {
        // Empty text is rejected here as well as in classifyText, because tokenize also throws on
        // empty input.
        if (text.isNullOrEmpty()) {
            throw IllegalArgumentException("Text parameter cannot be null")
        }
        val tokenized = tokenize(text)
        val padded = padSequence(tokenized)
        return doClassifySequenceInternal(interpreter, padded)
    }

    /**
     * Copies the boxed list into a primitive array that is used as model input.
     */
    private fun ArrayList<Int>.toIntArray() : IntArray {
        val arr = IntArray(size)
        for (i in 0 until size) {
            arr[i] = this[i]
        }
        return  arr
    }

    private fun IntArray.toIntArrayList() : ArrayList<Int> {
        val list = ArrayList<Int>()
        this.forEach { value -> list.add(value) }
        return list
    }

    /**
     * Compares two long values.
     *
     * @param x The first long value to compare.
     * @param y The second long value to compare.
     * @return -1, 0 or 1 as x is less than, equal to, or greater than y.
     */
    private fun compare(x: Long, y: Long): Int {
        // On KITKAT and later this uses Long.compareTo. On older versions it computes the same -1,
        // 0 or 1 by hand.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) x.compareTo(y) else if (x < y) -1 else (if ((x == y)) 0 else 1)
    }
}
