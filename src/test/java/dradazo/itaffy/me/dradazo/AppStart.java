/*
 * Drives a full app start under Robolectric and saves a picture of the result. When the first
 * MainActivity finishes at once, the run types a phone and password into GeneralSettingActivity's
 * edit rows 1 and 3 and presses next. Saving there starts a new MainActivity. The run then prints
 * every visible text, shows the view pager's last page and draws the decor view into a bitmap.
 */
package dradazo.itaffy.me.dradazo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.gui.setting.GeneralSettingActivity;
import updateserver.UpdateServer;

/**
 * Starts the app, with the update server's stand-in: MainApplication, then MainActivity. On a first run it fills the host setup as
 * a user would (the demo host) and comes back to the main screen. It prints the texts of the
 * main screen's pages, moves to the device-setting page and draws the screen to
 * target/start-screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        UpdateServer updateServer = new UpdateServer(443, new File("stubs/updateserver/versions.json"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The run takes a finishing MainActivity as the sign that the host setup screen was
        // started instead.
        if (main.isFinishing()) {
            GeneralSettingActivity setup = startNext(GeneralSettingActivity.class);
            ((EditText) setup.contentView.getChildAt(1).findViewById(R.id.cellEditText)).setText("88888888");
            ((EditText) setup.contentView.getChildAt(3).findViewById(R.id.cellEditText)).setText("123456");
            // The click runs onNextPageEvent, which stores the values and starts MainActivity
            // again for startNext to pick up.
            setup.dbf.nextBut.performClick();
            main = startNext(MainActivity.class);
        }
        View screen = main.getWindow().getDecorView();
        printTexts(screen);
        // false skips the smooth scroll, and idle(100) then gives the page time to lay out before
        // it is drawn.
        main.viewPager.setCurrentItem(main.viewPager.getAdapter().getCount() - 1, false);
        idle(100);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to target/start-screen.png");
        updateServer.stop();
    }

    /**
     * Walks the view tree depth first, skipping hidden and empty views. EditText extends TextView,
     * so the contents of edit fields are printed too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
