/*
 * Plain stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite, whose native library is built
 * for Android devices; no served package runs a .tflite model on this host): it takes the model buffer it is
 * given, refusing one that is empty or not a TensorFlow Lite model (file identifier "TFL3"), and runs no model:
 * run fills the caller's output, of whatever shape it passes, with the same score for each class (1 / classes).
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Interpreter implements AutoCloseable {

    /** The interpreter's settings; the stand-in reads none. */
    public static class Options {
    }

    private ByteBuffer model;

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() < 8)
            throw new IllegalArgumentException("The model buffer is empty");
        byte[] identifier = new byte[4];
        model.duplicate().position(4).get(identifier);
        if (!"TFL3".equals(new String(identifier, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("The buffer is not a TensorFlow Lite model");
        this.model = model;
    }

    public void run(Object input, Object output) {
        if (model == null)
            throw new IllegalStateException("The interpreter has been closed");
        if (input == null || output == null)
            throw new IllegalArgumentException("Input and output cannot be null");
        fill(output);
    }

    private static void fill(Object output) {
        if (output instanceof float[]) {
            float[] scores = (float[]) output;
            Arrays.fill(scores, 1f / scores.length);
        } else {
            for (Object row : (Object[]) output)
                fill(row);
        }
    }

    @Override
    public void close() {
        model = null;
    }
}
