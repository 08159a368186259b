/*
 * Shows alert dialogs with one, two or three buttons and reports the pressed button to native
 * code, using a separate native method for each button. Each ShowDialog call returns at once after
 * posting the dialog build to the main thread's looper, where Android dialogs are created and
 * shown. Back presses and outside taps cannot dismiss these dialogs. A button press, which calls
 * its native callback before cancelling, is the way they close.
 */
package com.fensaria.ark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/*********** Show Dialog with callbacks to native code *************/
public class DialogBox
{
    private static final String tag = "DialogBox";
    /**
     * Set by ArkUtil.init. Each ShowDialog checks it and returns without showing anything while it
     * is null, but builds the dialog with ArkUtil.getContext().
     */
    public static Context m_context = null;

    public static DialogBox _instance = null;
    
    /**
     * Get DialogBox instance object
     * @return
     */
    public static Object instance()
    {
        Log.v(tag,"Getting plugin Instance");
        // Created on the first call and reused after that.
        if(_instance == null)
            _instance = new DialogBox();
        return _instance;
    }

    public static void ShowDialog(final String title, final String message, final String btn1text)
    {
        if(m_context == null)
            return;

        // Can be called from any thread. The title, message and label are final so the posted
        // Runnable can capture them.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ArkUtil.getContext());
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(btn1text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The native callback runs on the main thread, before the dialog is
                        // cancelled.
                        DialogClickBTN1();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * The negative button reports through DialogClickBTN2, so native code tells the buttons apart
     * by which callback fires.
     */
    public static void ShowDialog(final String title, final String message, final String btn1text, final String btn2text)
    {
        if(m_context == null)
            return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ArkUtil.getContext());
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(btn1text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogClickBTN1();
                        dialog.cancel();
                    }
                });
                dialogBuilder.setNegativeButton(btn2text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogClickBTN2();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * The third label goes on the neutral button, which reports through DialogClickBTN3.
     */
    public static void ShowDialog(final String title, final String message, final String btn1text, final String btn2text, final String btn3text)
    {
        if(m_context == null)
            return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ArkUtil.getContext());
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(btn1text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogClickBTN1();
                        dialog.cancel();
                    }
                });
                dialogBuilder.setNegativeButton(btn2text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogClickBTN2();
                        dialog.cancel();
                    }
                });
                dialogBuilder.setNeutralButton(btn3text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogClickBTN3();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Declared native, one per button position; each is called with no arguments on the main
     * thread.
     */
    public static native void DialogClickBTN1();
    public static native void DialogClickBTN2();
    public static native void DialogClickBTN3();

}
