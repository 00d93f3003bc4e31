// Adapter: the event bus under the name the code calls it by; hands on to greenrobot EventBus 2.4.0.
package a.a.a;

import de.greenrobot.event.EventBus;

public class c_2 {
    private static final c_2 bus = new c_2();

    public static c_2 a() {
        return bus;
    }

    /** Registers the subscriber's onEvent methods. */
    public void a(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    /** Unregisters the subscriber. */
    public void b(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Posts the event to every subscriber. */
    public void c(Object event) {
        EventBus.getDefault().post(event);
    }
}
