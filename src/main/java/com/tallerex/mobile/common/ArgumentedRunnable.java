/*
 * Abstract Runnable carrying one untyped argument, which callers set before run so that subclass
 * run bodies can read it back.
 */
package com.tallerex.mobile.common;

public abstract class ArgumentedRunnable implements Runnable{

    /**
     * Null until setArgument is called, and replaced by each later call.
     */
    private Object argument;

    public Object getArgument()
    {
        return argument;
    }

    public void setArgument(Object argument)
    {
        this.argument = argument;
    }

}
