/*
 * Updates the login screen as focus moves between the two text fields with ids editText1 and
 * editText2. The focused field's underline gets the highlighted drawable and the other gets the
 * plain one. The focused field's clear button shows only when that field holds text, and the other
 * clear button is hidden. When focus enters editText2, the username is also rewritten into a full
 * address before the password field is used.
 */
package com.belrino.gvphone;

import android.view.View;

class LoginFocusListener implements android.view.View.OnFocusChangeListener {
    final BelriNoActivity activity;

    LoginFocusListener(BelriNoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        switch (view.getId()) {
            case R.id.editText1:
                if (focus) {
                    // The trim means a username of only spaces counts as empty, so its clear
                    // button stays hidden.
                    String text = activity.usernameEdit.getText().toString().trim();
                    activity.usernameLine
                            .setBackgroundResource(R.drawable.monkey_android_login_line_click);
                    activity.passwordLine
                            .setBackgroundResource(R.drawable.monkey_android_login_line);
                    if (text != null && text.length() > 0)
                        activity.usernameClear.setVisibility(View.VISIBLE);
                    else
                        activity.usernameClear.setVisibility(View.INVISIBLE);
                    activity.passwordClear.setVisibility(View.INVISIBLE);
                } else {
                    // Losing focus always hides the clear button, whatever the field holds.
                    activity.usernameClear.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.editText2:
                if (focus) {
                    String text = activity.usernameEdit.getText().toString().replaceAll("\\s", "");
                    // An empty username stays empty, and anything already containing "@" is kept
                    // as typed.
                    if (text != null && !text.equals("") && !text.contains("@")) {
                        text = (new StringBuilder(String.valueOf(text.trim())))
                                .append("@gmail.com").toString();
                    }
                    activity.usernameLine
                            .setBackgroundResource(R.drawable.monkey_android_login_line);
                    activity.passwordLine
                            .setBackgroundResource(R.drawable.monkey_android_login_line_click);
                    // The normalised username is written back each time focus enters editText2,
                    // even when it is unchanged.
                    activity.usernameEdit.setText(text);
                    String str1 = activity.passwordEdit.getText().toString();
                    // The password is not trimmed, so a password made only of spaces still shows
                    // its clear button.
                    if (str1 != null && str1.length() > 0)
                        activity.passwordClear.setVisibility(View.VISIBLE);
                    else
                        activity.passwordClear.setVisibility(View.INVISIBLE);
                    activity.usernameClear.setVisibility(View.INVISIBLE);
                } else {
                    activity.passwordClear.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
        }
    }

}
