package com.velvitia.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Every method builds and shows its dialog at once, so the context must be able to host a window.
 */
@SuppressWarnings("unused")
public final class DialogUtil {

    /**
     * 에러 메시지를 표시하고 화면종료 시키는 알림창 띄우기<br>
     * @param context 화면종료 시키고 싶은 액티비티 인스턴스
     * @param title 알림창 타이틀
     * @param msg 표시할 메시지
     */
    public static void showAlertWithExit(Context context, String title, final String msg) {
        // context must be an Activity. The cast runs only when OK is pressed, so another context
        // shows the dialog and then throws ClassCastException. Back cancels the dialog without
        // finishing.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Activity activity = (Activity) context;
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * 앱 이름을 타이틀로 표시하는 알림창을 띄웁니다.
     * @param context Context
     * @param message 알림창에 표시할 메시지
     */
    public static void showAlertWithAppTitle(Context context, int message) {
        // Both overloads use the same fixed title; this one treats message as a string resource
        // id.
        showAlertWithTitle(context, "Sample Studio", message);
    }

    /**
     * 앱 이름을 타이틀로 표시하는 알림창을 띄웁니다.
     * @param context Context
     * @param message 알림창에 표시할 메시지
     */
    public static void showAlertWithAppTitle(Context context, String message) {
        showAlertWithTitleAndMessage(context, "Sample Studio", message);
    }

    /**
     * 메시지를 표시하는 간단한 알림창 띄우기
     * @param title 알림창 타이틀
     * @param msg 표시할 메시지
     */
    public static void showAlert(Context context, int title, int msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 메시지를 표시하는 간단한 알림창 띄우기
     * @param msg 표시할 메시지
     * @param listener 버튼을 눌렀을때 이벤트를 처리할 리스너
     */
    public static void showAlertWithListener(Context context, int title, int msg, DialogInterface.OnClickListener listener) {
        // A null context is only logged, and Logger prints nothing; the builder is still created
        // with it.
        if (context == null) {
            Logger.verbose("[Util.DialogUtil] context is null");
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .show();
    }

    /**
     * 텍스트 메시지를 표시하는 간단한 알림창 띄우기
     * @param title 알림창 타이틀
     * @param message 표시할 메시지
     */
    public static void showAlertWithMessage(Context context, int title, String message) {
        if (context == null) {
            Logger.verbose("[Util.DialogUtil] context is null");
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 메시지를 표시하는 간단한 알림창 띄우기
     * @param title 알림창 타이틀
     * @param msg 표시할 메시지
     */
    public static void showAlertWithTitle(Context context, String title, int msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 메시지를 표시하는 간단한 알림창 띄우기
     * @param title 알림창 타이틀
     * @param message 표시할 메시지
     */
    public static void showAlertWithTitleAndMessage(Context context, String title, String message) {
        if (context == null) {
            Logger.verbose("[Util.DialogUtil] context is null");
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
