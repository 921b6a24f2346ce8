package com.belrino.moplusapp;

import android.os.Environment;

import com.belrino.testing.AddressBook;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** Ann's account signed in on the phone, Bob's on the MoPlus server stand-in; the phone's address book holds Bob (his number as typed in) and Carol, who has no account. */
abstract class TwoAccounts extends WithServer {

    static final String ANN = "+16505550101", BOB = "+16505550102", CAROL = "+16505550199";

    JSONObject ann;
    JSONObject bob;
    AddressBook addressBook;
    long bobInBook;

    @Before
    public void signInAnn() throws Exception {
        ann = signIn("TEL", ANN);
        bob = server.createAccount("Bob Ray", "TEL", BOB);
        addressBook = AddressBook.install();
        bobInBook = addressBook.add("Bob Ray", "(650) 555-0102");
        addressBook.add("Carol Diaz", CAROL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
