/*
 * Runs the launch screen: on first run it shows a consent text with three tappable links and
 * accept/refuse buttons, then asks for storage permission, copies an obb resource while showing
 * progress, and finally hands off to MiGameUtil.initGame. Consent is kept in the "mark"
 * preferences under "isAccept", so once accepted, later launches skip the consent screen and go
 * straight to the permission request. Control passes initView, then requestPermission, then
 * unzipObbFile, then game start, each step reached only from the previous one's button or
 * callback. Denying storage permission shows a dialog that either asks again or exits.
 */
package com.zallalio.utils.game;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dasinwong.easypermission.EasyPermission;
import com.dasinwong.easypermission.PermissionListener;
import com.dasinwong.easypermission.PermissionResult;
import com.zallalio.tocatownworld.R;
import com.zallalio.utils.dialog.DialogUtil;
import com.zallalio.utils.loading.LoadingDialog;
import com.zallalio.utils.obb.FileUtil;
import com.zallalio.utils.progressbar.NumberProgressBar;

import java.util.Map;

/**
 * 启动页：包含权限申请，obb解压和开启游戏
 */
public class StartActivity extends Activity {

    private static final String TAG = "StartActivity";

    private TextView welcomeTitleTv;                // TextView 欢迎标题
    private TextView appIntroTv;                    // TextView 游戏简介
    private NumberProgressBar progressBar;          // ProgressBar 带数字的进度条
    private TextView promptTv;                      // TextView 窗口提示
    private Button acceptBtn;                       // Button 同意按钮
    private Button refuseBtn;                       // Button 拒绝按钮

    /**
     * Opened in initView and then written by both consent buttons, so the buttons' listeners
     * depend on initView having set it first.
     */
    private SharedPreferences sp;                   // SharedPreferences 保存数据

    private LoadingDialog loadingDialog;            // 正在加载圈

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // initView also starts the flow, so on an already-consented launch the permission request
        // begins during onCreate.
        initView();
    }

    /**
     * 初始化页面布局
     */
    private void initView() {
        welcomeTitleTv = findViewById(R.id.tv_welcomeTitle);
        appIntroTv = findViewById(R.id.tv_appIntro);
        progressBar = findViewById(R.id.progress_obb);
        promptTv = findViewById(R.id.tv_prompt);
        acceptBtn = findViewById(R.id.btn_accept);
        refuseBtn = findViewById(R.id.btn_refuse);

        String appName;
        // Reads the label resource id of this app's own package; if the package lookup fails, a
        // generic phrase is used instead so the welcome title still shows.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int appNameId = pi.applicationInfo.labelRes;
            appName = getResources().getString(appNameId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = "本游戏";
        }

        welcomeTitleTv.setText("欢迎使用《" + appName + "》");

        sp = getSharedPreferences("mark",MODE_PRIVATE);
        boolean isAccept = sp.getBoolean("isAccept", false);
        // An absent key reads as false, so a fresh install and a user who refused both see the
        // consent layout.
        if (!isAccept) {
            findViewById(R.id.ll_start).setVisibility(View.VISIBLE);
            String adStr = "我们根据最新的监管要求更新了本游戏的《隐私政策》和《用户协议》，请确认您进入游戏前已阅读并同意其中全部条款。\n\n本游戏接入了小米游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《小米游戏服务隐私政策》。\n\n为了本游戏的正常运行，"+ appName +"需要您授权相关的权限，权限使用说明请参考隐私政策说明。";
            SpannableString spannableString = new SpannableString(adStr);
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    DialogUtil.showPrivacy(StartActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    //改变颜色和下划线
                    ds.setColor(Color.parseColor("#2196F3"));
                    ds.setUnderlineText(true);
                }
            };
            // Each link span runs from its title's first occurrence up to the phrase that directly
            // follows it; "《隐私政策》" is 6 chars and "和《用户协议》" comes right after, so the span is [i,
            // i+6). Every anchor phrase must stay in adStr, because indexOf returns -1 when a
            // phrase is missing and setSpan rejects negative positions.
            int privacyIndex1 = adStr.indexOf("《隐私政策》");
            int privacyIndex2 = adStr.indexOf("和《用户协议》");
            spannableString.setSpan(privacySpan, privacyIndex1, privacyIndex2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    DialogUtil.showAgreement(StartActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    //改变颜色和下划线
                    ds.setColor(Color.parseColor("#2196F3"));
                    ds.setUnderlineText(true);
                }
            };
            // The first "《用户协议》" is the only one in adStr, and the span stops where "，请确认您进入游戏"
            // begins, covering just the bracketed title.
            int agreementIndex1 = adStr.indexOf("《用户协议》");
            int agreementIndex2 = adStr.indexOf("，请确认您进入游戏");
            spannableString.setSpan(agreementSpan, agreementIndex1, agreementIndex2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ClickableSpan migamePrivacySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MiGameUtil.openMiGamePrivacy(StartActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    //改变颜色和下划线
                    ds.setColor(Color.parseColor("#2196F3"));
                    ds.setUnderlineText(true);
                }
            };
            // The span ends at the full stop before the second paragraph break, so the link covers
            // only the bracketed service policy title.
            int migameIndex1 = adStr.indexOf("《小米游戏服务隐私政策》");
            int migameIndex2 = adStr.indexOf("。\n\n为了本游戏");
            spannableString.setSpan(migamePrivacySpan, migameIndex1, migameIndex2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans,
            // and the three links would never fire their onClick.
            appIntroTv.setMovementMethod(LinkMovementMethod.getInstance());
            appIntroTv.setText(spannableString);

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply() writes in the background, so the flag is saved without blocking the
                    // tap handler.
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("isAccept", true);
                    edit.apply();
                    // Both buttons are hidden before requesting permission so a second tap cannot
                    // start another request.
                    acceptBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                    requestPermission();
                }
            });

            refuseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor edit = sp.edit();
                    // Writing false keeps the consent screen showing on the next launch before the
                    // exit.
                    edit.putBoolean("isAccept", false);
                    edit.apply();
                    MiGameUtil.exitMiGame(StartActivity.this);
                }
            });
        } else {
            // Consent was already given on an earlier launch, so the consent layout stays hidden
            // and the flow goes straight to permissions.
            requestPermission();
        }
    }

    /**
     * 向用户请求权限
     */
    private void requestPermission() {
        // Runtime permission requests only exist from API 23; on older versions permissions come
        // with the install, so the copy step starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.with(this)
                    .listen(new PermissionListener() {
                        @Override
                        public void onComplete(Map<String, PermissionResult> resultMap) {
                            // Only the storage entry decides the outcome; a missing entry gives
                            // null, which does not equal GRANTED, so it counts as denied.
                            // Confirming the dialog calls requestPermission again, which can
                            // repeat until the user allows the permission or chooses exit.
                            if (!PermissionResult.GRANTED.equals(resultMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                                MiGameUtil.showCustomDialogWithCancel(
                                        StartActivity.this,
                                        "警告",
                                        "手机存储权限用于读写游戏数据以保证游戏的正常运行，拒绝该权限将导致游戏无法运行。",
                                        "允许该权限",
                                        "拒绝并退出",
                                        new DialogUtil.DialogClickListener() {
                                            @Override
                                            public void onConfirmClick() {
                                                requestPermission();
                                            }

                                            @Override
                                            public void onCancleClick() {
                                                MiGameUtil.exitGame(StartActivity.this);
                                            }
                                        });
                                // Returning here stops the denied path from falling through to the
                                // obb copy.
                                return;
                            }
                            unzipObbFile();
                        }
                    })
                    .autoRequest();
        } else {
            unzipObbFile();
        }
    }


    /**
     * 处理obb资源，完成后开启游戏
     */
    private void unzipObbFile() {
        if (FileUtil.getInstance(this).isObbExist()) {
            /**
             * 复制obb资源并显示进度
             */
            progressBar.setVisibility(View.VISIBLE);
            promptTv.setVisibility(View.VISIBLE);
            // Both onComplete and onIsExist lead to initGame, so the game starts whether the file
            // was just copied or already present. onError only shows the message on screen and in
            // a toast, leaving the user on this screen without starting the game.
            FileUtil.getInstance(this).CopyObbToSDCard("save.obb", new FileUtil.FileCopyCallback() {
                @Override
                public void onUpdateProgress(int progress) {
                    // Passes each progress value from the copy callback straight to the numbered
                    // bar.
                    progressBar.setProgress(progress);
                }

                @Override
                public void onComplete() {
                    Toast.makeText(StartActivity.this, "资源解压完毕", Toast.LENGTH_SHORT).show();
                    promptTv.setText("资源解压完毕");
                    MiGameUtil.initGame(StartActivity.this);
                }

                @Override
                public void onIsExist() {
                    MiGameUtil.initGame(StartActivity.this);
                }

                @Override
                public void onError(String error) {
                    promptTv.setText(error);
                    Toast.makeText(StartActivity.this, "资源解压失败：" + error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // runOnUiThread runs the start at once when already on the main thread and otherwise
            // posts it there, so initGame always runs on the main thread whichever caller reached
            // this branch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MiGameUtil.initGame(StartActivity.this);
                }
            });
        }
    }
}
