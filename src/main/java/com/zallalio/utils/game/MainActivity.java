/*
 * Runs the inherited licence, permission and Unity start-up, then has MimoAdUtil add its ad
 * container to the activity's root content view. It keeps that helper for the activity's lifetime.
 */
package com.zallalio.utils.game;

import android.os.Bundle;

import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.utils.ViewUtil;
import com.zallalio.utils.ad.MimoAdUtil;

/**
 * 游戏主界面
 */
public class MainActivity extends RenraTiaGameActivity {

    private MimoAdUtil mimoAdUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mimoAdUtil = new MimoAdUtil();
        mimoAdUtil.initMimoAdContainer(this, ViewUtil.getRootContainer(this));
    }
}
