/*
 * Callback through which one string result reaches a listener.
 */
package com.renranor.datalock_resources;

public interface AnswerListener {
    void onResponse(String result);
}
