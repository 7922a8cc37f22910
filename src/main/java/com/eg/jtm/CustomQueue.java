/*
 * Queue contract whose enqueue reports acceptance as a boolean.
 */
package com.eg.jtm;

public interface CustomQueue<E> {

    boolean enqueue(E offer);
    E dequeue();
}
