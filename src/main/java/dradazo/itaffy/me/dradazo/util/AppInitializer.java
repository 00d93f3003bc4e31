/*
 * Prepares the app's language data: init loads the strings through LanguageLoader, then queues the
 * ready event on the main thread.
 */
package dradazo.itaffy.me.dradazo.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;
import app.lang.LanguageLoader;
import dradazo.itaffy.me.dradazo.event.BusEvent;

/**
 * Prepares the app at start: loads the languages, then tells the bus they are ready.
 */
public class AppInitializer {
    /**
     * Created once when the class loads, so getInstance always returns the same object.
     */
    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Application app) {
        // This runs before the post, so the strings are in place by the time any subscriber gets
        // the event.
        LanguageLoader.load(app);
        // Posted to the main looper, so that subscribers registered right after init receive it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BusEvent(LanguageLoader.eventFinished, null));
            }
        });
    }
}
