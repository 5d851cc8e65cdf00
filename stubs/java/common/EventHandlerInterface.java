/*
 * Stand-in for the shared EGSE framework (not in this repository): the handler that an Event
 * calls when it is raised.
 */
package common;

public interface EventHandlerInterface {

    void callback(Event source) throws Exception;
}
