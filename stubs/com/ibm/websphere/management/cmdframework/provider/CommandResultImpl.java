/*
 * Stand-in for the command framework's result object; it travels over JMX, so the value and the
 * exception must be serializable.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandResult;

import java.io.Serializable;

public class CommandResultImpl implements CommandResult, Serializable {
    private Object result;
    private Throwable exception;

    public boolean isSuccessful() {
        return exception == null;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
