package com.belrino.gvphone;

import android.app.Activity;

import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tormerio.standin.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Starts GV Phone as a phone does, with Google's stand-ins on this machine; prints the first screen and saves its picture. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GvPhoneRunner {
    @Test
    public void run() throws Exception {
        Google google = GoogleStandIns.start();
        ConfigServer config = GoogleStandIns.config();
        try {
            google.addAccount("alice@gmail.com", "secret");
            Activity screen = Screens.launch();
            System.out.println(Screens.describe(screen));
            System.out.println("saved " + Screens.snapshot(screen, new File("target/gvphone.png")));
        } finally {
            config.stop();
            GoogleStandIns.stop(google);
        }
    }
}
