/*
 * Checks a server for a newer build and, once the user agrees, downloads and installs it.
 * checkUpdate fetches a version number on a background thread and posts either an update prompt or
 * an up-to-date toast to the caller's thread; confirming the prompt starts onUpdateVersion. That
 * method streams the package to external storage behind a progress dialog, checks that its package
 * name and signatures match the installed app, and only then hands it to install. The downloaded
 * file is kept in the static m_apkFile, which install reads.
 */
package com.renmedex.vehimanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateApp {

    public static final String TAG = "UpdateApp";
    /**
     * Set by each download and read by install, so it points to a finished file only after a
     * download has completed.
     */
    public static File m_apkFile;
    /**
     * One shared client with 10 second connect, read and write timeouts; reusing it lets all calls
     * share its connection pool.
     */
    public static OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(10, TimeUnit.SECONDS).
                readTimeout(10, TimeUnit.SECONDS).
                writeTimeout(10, TimeUnit.SECONDS).build();

    // the update server is the setting vehi.update.url
    private static String updateUrl(String file) {
        // Falls back to a local server on port 8898 when the property is unset, then appends the
        // path, so "/version.txt" is fetched from the root of that server.
        return System.getProperty("vehi.update.url", "http://localhost:8898") + file;
    }

    public static void checkUpdate(final Context context, final boolean showMsg) {
        // Created on the calling thread, so the UI work below is posted back there; the caller
        // needs a thread with a Looper.
        final Handler handler = new Handler();
        final Request request = new Request.Builder()
                .get()
                .tag(context)
                .url(updateUrl("/version.txt")).build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    } else {
                        // The body must be a bare integer; surrounding whitespace is trimmed, so a
                        // body of 32 followed by a newline parses as 32.
                        int versionCode = Integer.parseInt(response.body().string().trim());
                        // Only a number above 31 prompts; an equal or lower number shows the
                        // up-to-date toast, and only when showMsg is true.
                        if(versionCode > 31) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CommonAlertDlg.Popup(context, "更新提示！", "检测到有可用的版本更新，请确认是否应用本次更新", new Runnable() {
                                        @Override
                                        public void run() {
                                            UpdateApp.onUpdateVersion(context);
                                        }
                                    });
                                }
                            });
                        } else if(showMsg) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    // Network errors, non-success codes and unparsable bodies all end here, and
                    // the user is shown nothing.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void onUpdateVersion(final Context context) {
        final Handler handler = new Handler();
        // Not cancelable by back or an outside touch, so it stays until the download ends or
        // fails.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("下载更新进度");
        progressDialog.show();
        final Request request = new Request.Builder()
                .url(updateUrl("/vehicle.apk")).build();
        // 下载失败：关闭进度框并提示
        final Runnable failed = new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                Toast.makeText(context, "下载更新失败", Toast.LENGTH_LONG).show();
            }
        };
        // enqueue runs these callbacks on a worker thread, so the failed runnable is posted
        // through the handler to reach the UI.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(failed);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                long total = 0;
                try {
                    // 储存下载文件的目录
                    File fileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/baiding");
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    m_apkFile = new File(fileDir + "/baiding.apk");
                    // Any earlier download is deleted first so the new file starts empty.
                    if(m_apkFile.exists()) {
                        m_apkFile.delete();
                    }
                    m_apkFile.createNewFile();
                    Log.e(TAG, m_apkFile.getAbsolutePath());
                    is = response.body().byteStream();
                    // 总下载长度
                    long sum = response.body().contentLength();
                    fos = new FileOutputStream(m_apkFile);
                    long lastTime = System.currentTimeMillis();
                    while ((len = is.read(buf)) != -1) {
                        // 写入到文件
                        fos.write(buf, 0, len);
                        total += len; // 总共下载的大小
                        long currentTime =  System.currentTimeMillis();
                        // Progress refreshes at most once a second: with 512000 of 1024000 bytes
                        // read, percent is 50.0 and the bar shows 50; ceil rounds a 0.2 percent
                        // start up to 1.
                        if (currentTime - lastTime > 1000) {
                            double percent = (double) total / (double) sum * 100;
                            progressDialog.setProgress((int) Math.ceil(percent));
                            lastTime = currentTime;
                        }
                    }
                    // 下载完成
                    fos.flush();
                    // The dialog closes before the check; the file is then installed only if it
                    // passes isSignedLikeThisApp, otherwise it is deleted with only a log entry.
                    progressDialog.cancel();
                    // 调用安装
                    if (isSignedLikeThisApp(m_apkFile, context)) {
                        install(m_apkFile, context);
                    } else {
                        Log.e(TAG, "apk signature mismatch");
                        m_apkFile.delete();
                    }
                } catch (IOException e) {
                    // Posted for any I/O error while preparing the file, reading the body or
                    // writing.
                    handler.post(failed);
                } finally {
                    // Both streams are closed on every path, and errors while closing are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the archive can be parsed, has at least one signature, carries this
     * app's package name, and its signature array equals the installed one element by element; if
     * the installed package is not found, it also returns false.
     */
    private static boolean isSignedLikeThisApp(File apk, Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void install(File file, Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, a file URI cannot be shared with another app, so a FileProvider
        // content URI with the package name as authority is used, plus read permission for the
        // installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(
                    FileProvider.getUriForFile(context, "com.renmedex.vehimanagement", m_apkFile),
                    "application/vnd.android.package-archive");
        } else {
            Log.w(TAG, "正常进行安装");
            i.setDataAndType(Uri.fromFile(m_apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(i);
    }
}
