/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite, whose native library is built for
 * Android devices only): hands the model on to TensorFlow Lite through the served JavaCPP presets
 * (org.bytedeco:tensorflow-lite), with the members the program calls. As TensorFlow Lite's own Java interpreter,
 * run resizes the input to the shape of the caller's array where they differ, and copies the output tensor into
 * the caller's array, which must have its shape. Inputs and outputs are float arrays.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteOk;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteIntArray;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Interpreter implements AutoCloseable {

    /** The interpreter's settings; the program sets none. */
    public static class Options {
    }

    // the model reads its buffer, and the interpreter its operators' resolver, for as long as they live
    private BytePointer modelData;
    private FlatBufferModel model;
    private BuiltinOpResolver resolver;
    private org.bytedeco.tensorflowlite.Interpreter interpreter;

    public Interpreter(ByteBuffer buffer, Options options) {
        if (buffer == null || buffer.capacity() == 0)
            throw new IllegalArgumentException("The model buffer is empty");
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        modelData = new BytePointer(bytes);
        model = FlatBufferModel.VerifyAndBuildFromBuffer(modelData, bytes.length);
        if (model == null || model.isNull())
            throw new IllegalArgumentException("The buffer is not a TensorFlow Lite model");
        resolver = new BuiltinOpResolver();
        interpreter = new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);
        if (new InterpreterBuilder(model, resolver).apply(interpreter) != kTfLiteOk || interpreter.AllocateTensors() != kTfLiteOk)
            throw new IllegalArgumentException("TensorFlow Lite cannot run this model");
    }

    public void run(Object input, Object output) {
        if (interpreter == null)
            throw new IllegalStateException("The interpreter has been closed");
        int nInput = interpreter.inputs().get(0);
        int[] inputShape = shapeOf(input);
        if (!Arrays.equals(inputShape, shapeOf(interpreter.tensor(nInput).dims()))
                && (interpreter.ResizeInputTensor(nInput, inputShape) != kTfLiteOk || interpreter.AllocateTensors() != kTfLiteOk))
            throw new IllegalArgumentException("The model's input cannot take the shape " + Arrays.toString(inputShape));
        copy(input, interpreter.typed_input_tensor_float(0), 0, true);
        if (interpreter.Invoke() != kTfLiteOk)
            throw new IllegalStateException("The model failed to run");
        int[] outputShape = shapeOf(interpreter.tensor(interpreter.outputs().get(0)).dims());
        if (!Arrays.equals(outputShape, shapeOf(output)))
            throw new IllegalArgumentException("The model's output of shape " + Arrays.toString(outputShape)
                    + " cannot be copied to an array of shape " + Arrays.toString(shapeOf(output)));
        copy(output, interpreter.typed_output_tensor_float(0), 0, false);
    }

    private static int[] shapeOf(Object array) {
        int[] shape = new int[0];
        for (Object part = array; part != null && part.getClass().isArray(); part = Array.getLength(part) > 0 ? Array.get(part, 0) : null) {
            shape = Arrays.copyOf(shape, shape.length + 1);
            shape[shape.length - 1] = Array.getLength(part);
        }
        return shape;
    }

    private static int[] shapeOf(TfLiteIntArray dims) {
        int[] shape = new int[dims.size()];
        for (int i = 0; i < shape.length; i++)
            shape[i] = dims.data(i);
        return shape;
    }

    /** Copies the floats of the array, row after row, to or from the tensor's data from this index on; returns the index after them. */
    private static long copy(Object array, FloatPointer data, long nIndex, boolean bToTensor) {
        if (data == null)
            throw new IllegalArgumentException("The model's tensors are not of type float");
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            if (bToTensor)
                data.position(nIndex).put(values);
            else
                data.position(nIndex).get(values);
            return nIndex + values.length;
        }
        for (Object row : (Object[]) array)
            nIndex = copy(row, data, nIndex, bToTensor);
        return nIndex;
    }

    @Override
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            model.close();
            resolver.close();
            modelData.close();
        }
        interpreter = null;
    }
}
