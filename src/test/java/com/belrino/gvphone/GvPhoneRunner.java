package com.belrino.gvphone;

import android.app.Activity;

import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tormerio.standin.ConfigServer;
import com.tormerio.standin.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts GV Phone as a phone does, with Google's and the framework's stand-ins on this machine; prints the first screen
 * and saves its picture. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GvPhoneRunner {
    @Test
    public void run() throws Exception {
        Google google = GoogleStandIns.start();
        final PushServer push = new PushServer();
        ConfigServer config = GoogleStandIns.config(push);
        try {
            google.addAccount("alice@gmail.com", "secret");
            GoogleStandIns.runStartedServices();
            Activity screen = Screens.launch();
            GoogleStandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return push.connected();
                }
            });
            System.out.println("push: the APlus client is connected to the push stand-in " + push.directorUrl());
            System.out.println(Screens.describe(screen));
            System.out.println("saved " + Screens.snapshot(screen, new File("target/gvphone.png")));
        } finally {
            config.stop();
            push.stop();
            GoogleStandIns.stop(google);
        }
    }
}
