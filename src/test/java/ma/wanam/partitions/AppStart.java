/*
 * Builds the main screen on the reset sample phone under Robolectric, with native graphics so that
 * drawing produces real pixels. It has no assertions and only reports what was shown.
 */
package ma.wanam.partitions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on the sample phone (not a test: `mvn -B test -Dtest=AppStart`). Prints the
 * partitions the main screen lists and draws the screen into target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SamplePhone.reset();
        // setup runs create, start and resume, so the list is filled and the window laid out
        // before it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lstPartitions);
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is MainActivity's label string, in the form name (device path).
            System.out.println("partition: " + list.getItemAtPosition(i));
        }

        View screen = activity.getWindow().getDecorView();
        // Width and height come from the layout done by setup. A zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project folder,
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // The quality value has no effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }
}
