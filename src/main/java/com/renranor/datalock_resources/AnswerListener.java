package com.renranor.datalock_resources;

public interface AnswerListener {
    void onResult(String result);
}
