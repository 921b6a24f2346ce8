package com.belrino.moplusapp;

import android.app.Activity;

import com.belrino.moplusserver.MoPlusServer;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Starts MoPlus as a phone does, against its server stand-in on this machine; prints the screen and saves target/moplus.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoPlusRunner {

    @Test
    public void start() throws Exception {
        MoPlusServer server = MoPlusServer.start();
        try {
            TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.CSCF_PROXY, server.address());
            TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.FILE_PROXY, server.fileAddress());
            TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.INVITATION, server.invitationAddress());
            Activity screen = Screens.launch();
            System.out.println(Screens.describe(screen));
            System.out.println("saved " + Screens.snapshot(screen, new File("target/moplus.png")));
        } finally {
            server.stop();
        }
    }
}
