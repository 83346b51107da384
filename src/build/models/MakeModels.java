/*
 * Writes the shipped app's two TensorFlow Lite models, small bag-of-words classifiers, in TensorFlow Lite's
 * flatbuffer format (schema 3, file identifier "TFL3") with the served flatbuffers library:
 *   java -cp flatbuffers-java-25.2.10.jar src/build/models/MakeModels.java src/main/assets/demo/files
 * clasificador.tflite (node tf_clasificar, words of files/palabras.json, classes of files/clases.json): a row of
 *   token ids of any length in, one row of scores per class out, three times (the [3, classes] TensorFlowScript reads).
 * ordenes.tflite (reserved object ml, words and tags of the app's ml.json): a multi-hot row of 1000 words in,
 *   one score per tag out.
 * Each class scores 4 for each of its words that the text holds; softmax turns these into probabilities.
 */
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MakeModels {
    // TensorFlow Lite's BuiltinOperator, TensorType and BuiltinOptions codes used here
    static final int ADD = 0, FULLY_CONNECTED = 9, RESHAPE = 22, SOFTMAX = 25, CAST = 53, EQUAL = 71, SUM = 74;
    static final byte FLOAT32 = 0, INT32 = 2, BOOL = 6;
    static final byte SOFTMAX_OPTIONS = 9;

    final FlatBufferBuilder b = new FlatBufferBuilder(1024);
    final List<Integer> tensors = new ArrayList<>(), buffers = new ArrayList<>(), operators = new ArrayList<>();
    final List<Integer> opcodes = new ArrayList<>();

    MakeModels() {
        buffers.add(table(0)); // buffer 0: no data
    }

    int table(int nData) {
        b.startTable(1);
        if (nData != 0)
            b.addOffset(0, nData, 0);
        return b.endTable();
    }

    int ints(int... values) {
        b.startVector(4, values.length, 4);
        for (int i = values.length - 1; i >= 0; i--)
            b.addInt(values[i]);
        return b.endVector();
    }

    /** A tensor, constant when data is given; returns its index. */
    int tensor(String sName, byte type, int[] shape, int[] signature, byte[] data) {
        int nBuffer = 0;
        if (data != null) {
            b.startVector(1, data.length, 16);
            for (int i = data.length - 1; i >= 0; i--)
                b.addByte(data[i]);
            buffers.add(table(b.endVector()));
            nBuffer = buffers.size() - 1;
        }
        int nShape = ints(shape), nSignature = signature == null ? 0 : ints(signature), nName = b.createString(sName);
        b.startTable(8);
        b.addOffset(0, nShape, 0);
        b.addByte(1, type, 0);
        b.addInt(2, nBuffer, 0);
        b.addOffset(3, nName, 0);
        if (nSignature != 0)
            b.addOffset(7, nSignature, 0);
        tensors.add(b.endTable());
        return tensors.size() - 1;
    }

    int tensor(String sName, byte type, int... shape) {
        return tensor(sName, type, shape, null, null);
    }

    static byte[] floats(float... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values)
            data.putFloat(value);
        return data.array();
    }

    static byte[] int32s(int... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
            data.putInt(value);
        return data.array();
    }

    void operator(int nCode, int[] inputs, int... outputs) {
        int nOptions = 0;
        if (nCode == SOFTMAX) {
            b.startTable(1);
            b.addFloat(0, 1f, 0); // beta
            nOptions = b.endTable();
        }
        if (!opcodes.contains(nCode))
            opcodes.add(nCode);
        int nInputs = ints(inputs), nOutputs = ints(outputs);
        b.startTable(5);
        b.addInt(0, opcodes.indexOf(nCode), 0);
        b.addOffset(1, nInputs, 0);
        b.addOffset(2, nOutputs, 0);
        if (nOptions != 0) {
            b.addByte(3, SOFTMAX_OPTIONS, 0);
            b.addOffset(4, nOptions, 0);
        }
        operators.add(b.endTable());
    }

    /** Weights [classes][words] of 4 where a class's words are given as word indexes. */
    static float[] weights(int nWords, int[]... classWords) {
        float[] weights = new float[classWords.length * nWords];
        for (int c = 0; c < classWords.length; c++)
            for (int nWord : classWords[c])
                weights[c * nWords + nWord] = 4f;
        return weights;
    }

    byte[] finish(int nInput, int nOutput) {
        int[] codes = new int[opcodes.size()];
        for (int i = 0; i < codes.length; i++) {
            b.startTable(4);
            b.addByte(0, (byte) (int) opcodes.get(i), 0);
            b.addInt(3, opcodes.get(i), 0);
            codes[i] = b.endTable();
        }
        int nTensors = b.createVectorOfTables(tensors.stream().mapToInt(Integer::intValue).toArray());
        int nOperators = b.createVectorOfTables(operators.stream().mapToInt(Integer::intValue).toArray());
        int nInputs = ints(nInput), nOutputs = ints(nOutput);
        b.startTable(4);
        b.addOffset(0, nTensors, 0);
        b.addOffset(1, nInputs, 0);
        b.addOffset(2, nOutputs, 0);
        b.addOffset(3, nOperators, 0);
        int nSubgraph = b.endTable();
        int nCodes = b.createVectorOfTables(codes), nSubgraphs = b.createVectorOfTables(new int[] { nSubgraph });
        int nBuffers = b.createVectorOfTables(buffers.stream().mapToInt(Integer::intValue).toArray());
        b.startTable(5);
        b.addInt(0, 3, 0);
        b.addOffset(1, nCodes, 0);
        b.addOffset(2, nSubgraphs, 0);
        b.addOffset(4, nBuffers, 0);
        b.finish(b.endTable(), "TFL3");
        return b.sizedByteArray();
    }

    /** Token ids [1, n] -> count of each word id below nWords -> scores -> softmax, repeated in 3 rows. */
    static byte[] tokenIdClassifier(int nWords, int[]... classWords) {
        MakeModels m = new MakeModels();
        int nClasses = classWords.length;
        int nIds = m.tensor("ids", FLOAT32, new int[] { 1, 1 }, new int[] { 1, -1 }, null);
        int nShape = m.tensor("column", INT32, new int[] { 2 }, null, int32s(-1, 1));
        int nColumn = m.tensor("ids_column", FLOAT32, 1, 1);
        float[] words = new float[nWords];
        for (int i = 0; i < nWords; i++)
            words[i] = i;
        int nWordIds = m.tensor("word_ids", FLOAT32, new int[] { nWords }, null, floats(words));
        int nHits = m.tensor("hits", BOOL, 1, nWords);
        int nHitValues = m.tensor("hit_values", FLOAT32, 1, nWords);
        int nAxis = m.tensor("axis", INT32, new int[] { 1 }, null, int32s(0));
        int nCounts = m.tensor("counts", FLOAT32, nWords);
        int nWeights = m.tensor("weights", FLOAT32, new int[] { nClasses, nWords }, null, floats(weights(nWords, classWords)));
        int nBias = m.tensor("bias", FLOAT32, new int[] { nClasses }, null, floats(new float[nClasses]));
        int nScores = m.tensor("scores", FLOAT32, 1, nClasses);
        int nRows = m.tensor("rows", FLOAT32, new int[] { 3, nClasses }, null, floats(new float[3 * nClasses]));
        int nRowScores = m.tensor("row_scores", FLOAT32, 3, nClasses);
        int nOutput = m.tensor("probabilities", FLOAT32, 3, nClasses);
        m.operator(RESHAPE, new int[] { nIds, nShape }, nColumn);
        m.operator(EQUAL, new int[] { nColumn, nWordIds }, nHits);
        m.operator(CAST, new int[] { nHits }, nHitValues);
        m.operator(SUM, new int[] { nHitValues, nAxis }, nCounts);
        m.operator(FULLY_CONNECTED, new int[] { nCounts, nWeights, nBias }, nScores);
        m.operator(ADD, new int[] { nScores, nRows }, nRowScores);
        m.operator(SOFTMAX, new int[] { nRowScores }, nOutput);
        return m.finish(nIds, nOutput);
    }

    /** Multi-hot words [1, nWords] -> scores -> softmax [1, classes]. */
    static byte[] multiHotClassifier(int nWords, int[]... classWords) {
        MakeModels m = new MakeModels();
        int nClasses = classWords.length;
        int nInput = m.tensor("words", FLOAT32, 1, nWords);
        int nWeights = m.tensor("weights", FLOAT32, new int[] { nClasses, nWords }, null, floats(weights(nWords, classWords)));
        int nBias = m.tensor("bias", FLOAT32, new int[] { nClasses }, null, floats(new float[nClasses]));
        int nScores = m.tensor("scores", FLOAT32, 1, nClasses);
        int nOutput = m.tensor("probabilities", FLOAT32, 1, nClasses);
        m.operator(FULLY_CONNECTED, new int[] { nInput, nWeights, nBias }, nScores);
        m.operator(SOFTMAX, new int[] { nScores }, nOutput);
        return m.finish(nInput, nOutput);
    }

    public static void main(String[] args) throws Exception {
        // palabras.json: pedido 1, urgente 2, entrega 3, factura 4, cliente 5; clases.json: urgente, entrega, factura
        Files.write(new File(args[0], "clasificador.tflite").toPath(),
                tokenIdClassifier(6, new int[] { 2 }, new int[] { 3 }, new int[] { 4, 5 }));
        // ml.json: 1 pedidos, 2 pedido, 3 clientes, 4 cliente, 5 hola; tags pedidos, clientes, saludo
        Files.write(new File(args[0], "ordenes.tflite").toPath(),
                multiHotClassifier(1000, new int[] { 1, 2 }, new int[] { 3, 4 }, new int[] { 5 }));
    }
}
