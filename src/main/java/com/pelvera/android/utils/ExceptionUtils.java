package com.pelvera.android.utils;

import java.util.concurrent.ExecutionException;

public class ExceptionUtils {

    /**
     * Throws the given exception as it is, checked or not, without wrapping it. Declared to
     * return a RuntimeException so callers can write "throw ExceptionUtils.throwUnchecked(e);"
     * and the compiler sees the method end there; it never returns.
     */
    public static RuntimeException throwUnchecked(Throwable throwable) {
        ExceptionUtils.<RuntimeException>throwAs(throwable);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The cause an ExecutionException carries, or the exception itself when it has none.
     */
    public static Throwable unwrapExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        return cause != null ? cause : e;
    }
}
