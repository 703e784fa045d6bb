/*
 * Implements the native progress callback with an empty body, so progress reports are ignored.
 */
package com.brarorio.nortemex.widget;

import com.brarorio.nortemex.NorteMexNative;

class ObjectAnimateMenuProgressCallback implements NorteMexNative.IProgressCallBack {
    @Override
    public void progressCallBack(int progress) {

    }
}
