package com.ads.push;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs, shown through the activity's fragment manager.
 */
public class BaseDialogFragment extends DialogFragment {
}
