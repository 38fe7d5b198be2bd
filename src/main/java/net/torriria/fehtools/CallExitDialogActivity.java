/*
 * Shows a three-button confirmation dialog as soon as it starts and acts on the choice. Exiting
 * stops FrontViewService. Reviewing opens the store page for the id in the url_market string, then
 * stops the service too. Cancelling only closes. The dialog is built and shown in onCreate, so
 * each launch of this activity shows it once.
 */
package net.torriria.fehtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Host for the exit confirmation dialog only. Every button, and cancelling the dialog, calls
 * finish(), so this activity never stays open after a choice.
 */
public class CallExitDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //終了確認ダイアログを表示する
        new AlertDialog.Builder(this)
                .setTitle(R.string.txt_exit_dialog_title)
                .setMessage(R.string.txt_exit_dialog_message)
                .setPositiveButton(R.string.txt_exit_dialog_btn_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitTool();
                        finish();
                    }
                })
                .setNeutralButton(R.string.txt_exit_dialog_btn_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startReview();
                        finish();
                    }
                })
                .setNegativeButton(R.string.txt_exit_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void exitTool(){
        //　ツールを終了
        Intent svc = new Intent(CallExitDialogActivity.this, FrontViewService.class);
        stopService(svc);
    }

    private void startReview(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getString(R.string.url_market)));
        // Opens the store page in a new task, apart from this activity, which finishes as soon as
        // the click handler returns.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        exitTool();
    }
}
