package com.belrino.moplusapp.ui;

/** What the home screen's board suggests; its type is the event its tap sends. */
public class BulletinBoard {

    static final int INVITE_BY_NUMBER = 1, INVITE_BY_GOOGLE = 2, SIGN_IN_GOOGLE = 3, ADD_NUMBER = 4, GET_CREDITS = 6;

    private final int type;

    BulletinBoard(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
