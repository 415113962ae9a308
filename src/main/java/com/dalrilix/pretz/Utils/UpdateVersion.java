/*
 * Checks the server for a newer app version and drives the update flow through dialogs.
 * checkVersion sends the current version name and, in its asynchronous callback, either toasts
 * that the app is current or opens updateDialog. That dialog's update button calls downloadApk,
 * which shows a progress dialog, downloads the archive, verifies it with isSignedLikeApp and hands
 * it to installApk. A failed or cancelled download closes the progress dialog and reshows the
 * version dialog.
 */
package com.dalrilix.pretz.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.flyco.animation.FadeExit.FadeExit;
import com.flyco.animation.FlipEnter.FlipVerticalEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.Arrays;

public class UpdateVersion {

    /**
     * Always returns false; the outcome arrives later in the handler. With isIndex true, the
     * up-to-date and failure messages stay silent through canToast.
     */
    public static boolean checkVersion(final Activity context, final boolean isIndex) {
        final String versionName = VersionInfo.getVerName(context);
        RestClient.checkVersion(versionName, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing "enable", "lastest", "version" or "downloadUrl" field throws, and
                    // the catch only prints it, so neither a dialog nor a toast appears.
                    boolean canUse = response.getBoolean("enable");
                    JSONObject latestVersion = response.getJSONObject("lastest");
                    // Plain string equality: any differing version name, higher or lower, opens
                    // the update dialog, e.g. "1.2" against "1.2.0".
                    if (versionName.equals(latestVersion.getString("version"))) {
                        canToast(isIndex, context, "已经是最新版了");
                    } else {
                        updateDialog(context, canUse, latestVersion.getString("downloadUrl"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                canToast(isIndex, context, "检查更新失败,请重试");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes JSON-body failures to the string overload so both failure kinds give the
                // same toast; a null body becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
        return false;
    }

    public static void canToast(boolean isIndex, Context context, String info) {
        if (!isIndex) {
            MyToast.showToastShort(context, info);
        }
    }

    public static NormalDialog updateDialog(final Activity context, boolean canUse, final String url) {
        final NormalDialog dialog = new NormalDialog(context);
        dialog.isTitleShow(false)
                .content("发现一个新版本,是否更新?")
                .contentGravity(Gravity.CENTER)
                .contentTextColor(context.getResources().getColor(R.color.black_666))
                .btnTextColor(context.getResources().getColor(R.color.black_666), context.getResources().getColor(R.color.background))
                .widthScale(0.85f)
                .showAnim(new FlipVerticalEnter())
                .show();
        // When canUse is false, back press and outside touch can't close the dialog, which leaves
        // only exit or update.
        dialog.setCancelable(canUse);
        dialog.setCanceledOnTouchOutside(canUse);
        OnBtnClickL onUpdate = new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                // downloadApk keeps this dialog and shows it again if the download fails or is
                // cancelled.
                dialog.dismiss();
                downloadApk(context, url, dialog);
            }
        };
        OnBtnClickL onBtnClickL = null;
        if (canUse) {
            dialog.btnText("下次再说", "更新");
            onBtnClickL = new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            };
        } else {
            // Blocking case: the left button closes the dialog and finishes the calling activity.
            dialog.btnText("退出", "更新");
            onBtnClickL = new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                    context.finish();
                }
            };
        }
        // Listeners go in left-to-right order, matching the btnText labels, so in both branches
        // the update handler is on the right button.
        dialog.setOnBtnClickL(onBtnClickL, onUpdate);
        return dialog;
    }

    public static void downloadApk(final Context context, final String url, final NormalDialog versionDialog) {
        final NormalDialog downloadDialog = new NormalDialog(context) {
            @Override
            public View onCreateView() {
                View view = LayoutInflater.from(this.context).inflate(R.layout.download_dialog, null);
                ll_container.addView(view);
                return ll_container;
            }

            @Override
            public void setUiBeforShow() {

            }
        };
        downloadDialog.isTitleShow(false)
                .widthScale(0.85f)
                .showAnim(new FlipVerticalEnter())
                .dismissAnim(new FadeExit())
                .show();
        // Not cancellable, so it closes only through its cancel button or the failure path.
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        final NumberProgressBar progress = (NumberProgressBar) downloadDialog.findViewById(R.id.progress);
        final TextView cancel = (TextView) downloadDialog.findViewById(R.id.cancel);
        // False means a click cancels the download. It becomes true only after a verified
        // download, turning the button into a repeat of the install. The click handler casts this
        // tag, so it must be set before any click.
        cancel.setTag(false);
        Uri downloadUri = Uri.parse(url);
        // A fixed file name, so each download writes to the same path in the app's external cache
        // directory.
        final String filePath = context.getExternalCacheDir().toString() + "/update.apk";
        Uri destinationUri = Uri.parse(filePath);
        final ThinDownloadManager manager = new ThinDownloadManager();
        DownloadRequest request = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int i) {
                        // Only an archive of this app, signed like it, is offered for install.
                        if (!isSignedLikeApp(context, filePath)) {
                            // Reuses the failure path: releases the manager, closes the progress
                            // dialog and reshows the version dialog without installing.
                            onDownloadFailed(i, 0, "signature");
                            return;
                        }
                        manager.release();
                        cancel.setText("安装");
                        cancel.setTag(true);
                        installApk(context, filePath);
                    }

                    @Override
                    public void onDownloadFailed(int i, int i1, String s) {
                        // Reshowing the version dialog lets the user retry or, in the blocking
                        // case, exit.
                        manager.release();
                        downloadDialog.dismiss();
                        versionDialog.show();
                    }

                    @Override
                    public void onProgress(int i, long l, int i1) {
                        progress.setProgress(i1);
                    }
                });
        manager.add(request);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a verified download the tag is false, so a click cancels all requests and
                // returns to the version dialog.
                if ((boolean) v.getTag()) {
                    //安装
                    installApk(context, filePath);
                } else {
                    //取消
                    manager.cancelAll();
                    manager.release();
                    downloadDialog.dismiss();
                    versionDialog.show();
                }
            }
        });
    }

    /**
     * True only when the archive parses, has signatures and carries this app's package name, and
     * its signature array equals the installed app's element by element in order. An unreadable
     * archive gives null info and so false, as does a lookup failure for the app itself.
     */
    private static boolean isSignedLikeApp(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        try {
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return apk != null && apk.signatures != null && context.getPackageName().equals(apk.packageName)
                    && Arrays.equals(apk.signatures, app.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent();
        // Needed because context may not be an activity, and starting an activity from other
        // contexts requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


}
