/*
 * Test helpers for Swing windows. Work is run on the event dispatch thread through
 * EventQueue.invokeAndWait, which blocks until the work is done, so these helpers must be called
 * from a test thread and never from the event dispatch thread itself. waitUntil polls a condition
 * on the calling thread until it holds or a timeout fails the test. The lookups walk the showing
 * frames, dialogs and component trees, matching by title, type and predicate.
 */
package ralbetia;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;

/**
 * Helpers for the window tests: work on the Swing thread, wait for a condition, find windows and
 * components.
 */
public final class GuiTestSupport {

    private GuiTestSupport() {
    }

    /** Runs the call on the Swing thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        // The result and any checked or runtime exception are carried out of the lambda, so the
        // caller gets the call's own exception rather than a wrapped one; an Error thrown by the
        // call is not caught here and reaches the caller wrapped by invokeAndWait.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void runOnEdt(Runnable action) throws Exception {
        EventQueue.invokeAndWait(action);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, 10000, condition);
    }

    public static void waitUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before each 20 ms sleep and once more after the deadline passes,
        // so a condition already true returns at once and a slow one can overrun the deadline by
        // about one poll; fail throws, which ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The showing frames with this title. */
    public static List<Frame> frames(String title) {
        List<Frame> result = new ArrayList<>();
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && title.equals(frame.getTitle())) {
                result.add(frame);
            }
        }
        return result;
    }

    public static Frame waitForFrame(String title) throws InterruptedException {
        // Looks the frames up twice: once as the wait condition, then again to return the first
        // match in Frame.getFrames order.
        waitUntil("window " + title, () -> !frames(title).isEmpty());
        return frames(title).get(0);
    }

    /** The showing dialogs with this title. */
    public static List<JDialog> dialogs(String title) {
        List<JDialog> result = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                result.add((JDialog) window);
            }
        }
        return result;
    }

    /** Closes the window as its close box does. */
    public static void close(Window window) throws Exception {
        // Dispatched synchronously on the EDT, so the window's closing listeners and default close
        // operation have run when this returns.
        runOnEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** The components of this type under the container, in layout order, that pass the test. */
    public static <T extends Component> List<T> findAll(Container container, Class<T> type, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        // Depth-first and pre-order: each child is tested before its own children are searched, so
        // a match comes before its descendants in the list; the container passed in is never
        // tested itself.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                result.add(type.cast(component));
            }
            if (component instanceof Container) {
                result.addAll(findAll((Container) component, type, test));
            }
        }
        return result;
    }

    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        List<T> found = findAll(container, type, test);
        if (found.isEmpty()) {
            fail("No " + type.getSimpleName() + " found");
        }
        return found.get(0);
    }
}
