package com.belrino.moplusapp.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrino.gvphone.R;

/** Shows a board on top of the home screen: tapping it acts, its close button dismisses it. */
public class BulletinBoardController {

    public interface BulletinListener {
        /** The board's event, with action 0 when tapped and 1 when closed. */
        void onBigBoardAction(int event, int action);
    }

    private View shown;

    public void show(final ViewGroup root, final BulletinBoard board, final BulletinListener listener) {
        if (shown != null) {
            root.removeView(shown);
        }
        LinearLayout view = new LinearLayout(root.getContext());
        view.setBackgroundColor(Color.argb(200, 0, 0, 0));
        view.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(root.getContext());
        text.setTextColor(Color.WHITE);
        text.setText(textOf(board.getType()));
        text.setPadding(24, 24, 24, 24);
        view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(root.getContext());
        close.setTextColor(Color.WHITE);
        close.setText("\u00d7");
        close.setPadding(24, 24, 24, 24);
        view.addView(close);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(shown);
                listener.onBigBoardAction(board.getType(), 0);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(shown);
                listener.onBigBoardAction(board.getType(), 1);
            }
        });
        shown = view;
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static int textOf(int type) {
        switch (type) {
            case BulletinBoard.SIGN_IN_GOOGLE:
                return R.string.setting_gmail_login;
            case BulletinBoard.ADD_NUMBER:
                return R.string.prov_verify_phone_number;
            case BulletinBoard.GET_CREDITS:
                return R.string.get_credits_title;
            default:
                return R.string.contact_addFriends;
        }
    }
}
