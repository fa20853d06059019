package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B test -Dtest=AppStart), not a test: does the host's part. It starts the
 * stand-in server, points the address settings at it, launches MainActivity as the launcher would
 * and writes a picture of its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            TestSupport.pointAtStandIn(server);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertNotNull(activity.findViewById(R.id.toolbar));
        } finally {
            server.stop(0);
        }
    }
}
