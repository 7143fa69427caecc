/*
 * Shows an AlertDialog titled "Mensagem" through overloads that fill in the missing callbacks and
 * button labels. Passing onClick gives a dismissible dialog with confirm and cancel buttons.
 * Without onClick, the dialog has only the confirm button and cannot be dismissed any other way.
 */
package com.neo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Message {



    public static void show(Context context, String message) {
        show(context, message, null);
    }

    public static void show(Context context, String message, Runnable onClick) {
        show(context, message, onClick, null);
    }

    public static void show(Context context, String message, Runnable onClick, Runnable onCancelClick) {
        // Supplies the default labels used for the two buttons.
        show(context,message,onClick,onCancelClick,"Confirma","Cencela");
    }
    public static void show(Context context, String message, Runnable onClick, Runnable onCancelClick, String confirmText, String cancelText) {

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle("Mensagem");
        if (onClick != null){

            dlgAlert.setPositiveButton(confirmText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onClick.run();
                        }
                    });

            if (onCancelClick != null){
                dlgAlert.setNegativeButton(cancelText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onCancelClick.run();
                            }
                        });
            }
            else{
                // A null listener means the cancel button only closes the dialog.
                dlgAlert.setNegativeButton(cancelText,
                        null);
            }

            dlgAlert.setCancelable(true);
        }
        else {

            dlgAlert.setPositiveButton(confirmText,
                    null);
            // The back key and touches outside the dialog do not close it here, so the single
            // button is the only way out.
            dlgAlert.setCancelable(false);
        }
        dlgAlert.create().show();
    }
}
