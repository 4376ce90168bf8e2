package com.brirolio.lcdapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the app under Robolectric (the host), grants the location it asks for,
 * feeds one GPS fix (AppRun.start), prints the texts on screen at the intro and then at the parcours' menu,
 * and writes the window as target/start-intro.png and target/start-menu.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        AppRun run = AppRun.start();
        System.out.println("== intro: " + run.texts());
        run.screenshot(new File("target/start-intro.png"));
        run.settle(3000);
        System.out.println("== menu: " + run.texts());
        run.screenshot(new File("target/start-menu.png"));
    }
}
