/*
 * Stand-in for the shared EGSE framework (not in this repository): a named event that calls its
 * handlers, in the order they were added, each time it is raised.
 */
package common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Event {

    private final String name;
    private final Logger logger;
    // Handlers are added, removed and raised from several threads.
    private final List<EventHandlerInterface> handlers = new CopyOnWriteArrayList<>();

    public Event(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    public void addHandler(EventHandlerInterface handler) {
        handlers.add(handler);
    }

    /**
     * Removing a handler that is not registered, or null, does nothing.
     */
    public void removeHandler(EventHandlerInterface handler) {
        handlers.remove(handler);
    }

    /**
     * A handler's exception is logged and the remaining handlers still run.
     */
    public void raise() throws Exception {
        for (EventHandlerInterface handler : handlers) {
            try {
                handler.callback(this);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Handler of event " + name + " failed", ex);
            }
        }
    }

    public void delete() throws Exception {
        handlers.clear();
    }
}
