// The start command (see the README): starts the API stand-in on 127.0.0.1, runs MainActivity in
// Robolectric (its host) with the api_domains setting pointed at it, lets the splash run out, prints
// the texts that the main screen shows and writes a PNG of it to target/main-screen.png.
package localapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.vpn.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * NATIVE graphics mode is what lets the PNG show the screen, because in Robolectric's legacy mode
 * draw leaves the bitmap blank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (ApiServer api = new ApiServer()) {
            AppHost host = new AppHost(api.url());
            MainActivity activity = host.launch();
            host.run(Duration.ofSeconds(13));
            System.out.println("API stand-in: " + api.url() + ", initialize requests: " + api.initializeRequests.size());
            View screen = activity.getWindow().getDecorView();
            System.out.println("Main screen texts:");
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
