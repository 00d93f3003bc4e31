/*
 * Carries a named event on the EventBus between screens, with an optional payload and an optional
 * error.
 */
package dradazo.itaffy.me.dradazo.event;

/**
 * An event on the app's bus: its name, what it carries, and an error when it reports a failure.
 */
public class BusEvent {
    public String name;
    public Object data;
    public Object error;

    public BusEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
