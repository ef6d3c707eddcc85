package com.alnolia.dlmd;

import android.content.Intent;

/**
 * Receives the result of a request made through ActivityStarter.
 */
public interface OnActivityResultListener {
    /**
     * resultCode is the activity's result code, such as RESULT_OK; data may be null.
     */
    void onActivityResult(int resultCode, Intent data);
}
