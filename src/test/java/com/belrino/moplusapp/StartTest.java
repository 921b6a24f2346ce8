package com.belrino.moplusapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user starts MoPlus from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserSeesTheWelcomeScreen() {
        Activity shown = Screens.launch();
        assertTrue(shown instanceof WelcomeActivity);
        assertTrue(Screens.describe(shown).contains("Free calls to other MoPlus users"));
    }
}
