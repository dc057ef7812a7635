/*
 * Console logger that prefixes each message with the caller's class name.
 */
package com.fenmeto.thread.test;

public final class TestLog {

    public final static void log(Object caller,String log){
        System.out.println(caller.getClass().getName() + ": " + log);
    }
}
