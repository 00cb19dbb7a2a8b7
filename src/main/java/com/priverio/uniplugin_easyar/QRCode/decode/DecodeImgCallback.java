/*
 * Outcome of a DecodeImgThread run: exactly one method is called per run, on that thread.
 */
package com.priverio.uniplugin_easyar.QRCode.decode;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);

    void onImageDecodeFailed();
}
