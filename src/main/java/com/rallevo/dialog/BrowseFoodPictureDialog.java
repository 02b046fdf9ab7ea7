/*
 * A dialog that only passes construction and onCreate through to the platform Dialog, with no
 * content view set.
 */
package com.rallevo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class BrowseFoodPictureDialog extends Dialog {

    public BrowseFoodPictureDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
