/*
 * Callback taking any number of T arguments and returning an R.
 */
package com.neo.util;

public interface RunnableArgs<T,R> {
    R run(T... argv);
}
