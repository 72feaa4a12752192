package com.norbero.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.Html;
import android.util.Patterns;
import android.view.Surface;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norbero.cloud.R;

/**
 * Helpers shared by the screens. Each EditText check shows its own error on the field and returns
 * false when the text is not valid.
 */
public class Utils {

    /**
     * Keeps the activity in the orientation it has now, so turning the phone does not restart it.
     */
    public static void lockScreenRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (portrait) {
            activity.setRequestedOrientation(reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Spinner initSpinner(Activity activity, int spinnerId, int arrayId) {
        return initSpinner(activity, spinnerId, activity.getResources().getStringArray(arrayId));
    }

    public static Spinner initSpinner(Activity activity, int spinnerId, String[] items) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Selects a position, which is ignored when it is not in the list (-1 marks an unknown value),
     * and enables or disables the spinner.
     */
    public static void updateSpinner(Spinner spinner, int position, boolean enabled) {
        updateSpinner(spinner, position);
        spinner.setEnabled(enabled);
    }

    public static void updateSpinner(Spinner spinner, int position) {
        // The items may have changed since the adapter was set.
        if (spinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
        }
        if (position >= 0 && position < spinner.getCount()) {
            spinner.setSelection(position, false);
        }
    }

    /** The field must not be empty. */
    public static boolean checkEditText(Context context, EditText editText) {
        return check(context, editText, editText.getText().toString().trim().length() > 0, R.string.error_empty_field);
    }

    /** A first name or surname: letters, spaces, apostrophes and hyphens. */
    public static boolean checkEditTextName(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, editText.getText().toString().trim().matches("[\\p{L} '\\-]{1,50}"), R.string.error_name);
    }

    public static boolean checkEditTextMail(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, isMail(editText.getText().toString().trim()), R.string.error_mail);
    }

    /** 3 to 30 letters, digits, dots, hyphens or underscores. */
    public static boolean checkEditTextUsername(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, editText.getText().toString().matches("[A-Za-z0-9._\\-]{3,30}"), R.string.error_username);
    }

    /** At least 6 characters, without spaces. */
    public static boolean checkEditTextPassword(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, editText.getText().toString().matches("\\S{6,}"), R.string.error_password);
    }

    /** A device PIN: 4 to 16 letters or digits. */
    public static boolean checkEditTextPin(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, editText.getText().toString().matches("[A-Za-z0-9]{4,16}"), R.string.error_pin);
    }

    /** A TCP port, 1 to 65535. */
    public static boolean checkEditTextServerPort(Context context, EditText editText) {
        boolean valid;
        try {
            int port = Integer.parseInt(editText.getText().toString().trim());
            valid = port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            valid = false;
        }
        return check(context, editText, valid, R.string.error_port);
    }

    /** One or more e-mail addresses, separated by commas or semicolons. */
    public static boolean checkEditTextServerMailInEvent(Context context, EditText editText) {
        if (!checkEditText(context, editText)) {
            return false;
        }
        boolean valid = true;
        for (String address : editText.getText().toString().split("[,;]")) {
            valid &= isMail(address.trim());
        }
        return check(context, editText, valid, R.string.error_mail);
    }

    /** An e-mail subject or body: not empty and at most 255 characters. */
    public static boolean checkEditTextSubjectBodyEmail(Context context, EditText editText) {
        return checkEditText(context, editText)
                && check(context, editText, editText.getText().length() <= 255, R.string.error_too_long);
    }

    private static boolean isMail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    private static boolean check(Context context, EditText editText, boolean valid, int message) {
        if (valid) {
            editText.setError(null);
        } else {
            editText.setError(Html.fromHtml("<font color='red'>" + context.getString(message) + "</font>"));
            editText.requestFocus();
        }
        return valid;
    }
}
