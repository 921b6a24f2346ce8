/*
 * Field holder for one row's icon, name, snippet, time, new-message count and status icon views.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class ConversationViewHolder {
    ImageView iconView;
    TextView nameText;
    TextView snippetText;
    TextView timeText;
    TextView newMsgCountText;
    ImageView statusIcon;
}
