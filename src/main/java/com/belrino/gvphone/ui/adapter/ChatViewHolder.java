/*
 * Holds one chat row's views, which SmsChatAdapter.newView looks up once and bindView reuses.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class ChatViewHolder {

    TextView dateText;
    TextView contentText;
    ImageView chatLine1;
    ImageView chatLine2;
    ImageView retryButton;
    TextView accountTypeText;
    ProgressBar progressBar;
}
