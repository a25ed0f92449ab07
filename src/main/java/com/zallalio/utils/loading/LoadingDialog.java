/*
 * A dialog holding only a default ProgressBar spinner. It ignores Back and outside taps, so the
 * code that shows it must dismiss it.
 */
package com.zallalio.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 正在加载圈
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
