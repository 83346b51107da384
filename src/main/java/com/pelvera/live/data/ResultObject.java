/*
 * Carries either a result or the exception raised while producing it; getException casts the
 * stored exception to whatever exception type the caller's context expects.
 */
package com.pelvera.live.data;

public class ResultObject<X> {

    private X                   result;
    private Exception           exception;

    public void setResult(X result) {
        this.result = result;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public X getResult() {
        return this.result;
    }

    public <T extends Exception> T getException() {
        return (T) this.exception;
    }
}
