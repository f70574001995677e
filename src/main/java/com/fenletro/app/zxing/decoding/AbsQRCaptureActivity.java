/*
 * Abstract BaseActivity contract for a QR capture screen: subclasses expose a Handler and a
 * ViewfinderView, redraw the viewfinder, and take each decoded Result with its barcode bitmap.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.fenletro.app.zxing.view.ViewfinderView;
import com.netease.cc.cclivehelper.base.BaseActivity;

public abstract class AbsQRCaptureActivity extends BaseActivity {

    public abstract Handler getHandler();
    public abstract void drawViewfinder();
    public abstract void handleDecode(final Result result, Bitmap barcode);

    public abstract ViewfinderView getViewfinderView();

}
