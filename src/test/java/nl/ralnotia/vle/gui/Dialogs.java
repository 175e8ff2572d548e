package nl.ralnotia.vle.gui;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds the modal dialogs that the program opens on another thread, and answers them.
 */
class Dialogs {

    /** Waits up to ten seconds for a showing dialog that holds a component of the type. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    Component c = ((JDialog) w).getContentPane().getComponent(0);
                    if (type.isInstance(c)) {
                        return type.cast(c);
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Chooses the option and waits until the dialog is gone. */
    static void answer(final JOptionPane pane, final int option)
            throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                pane.setValue(option);
            }
        });
        while (pane.isShowing()) {
            Thread.sleep(50);
        }
    }

    /** Clicks the button on the event thread without waiting for the dialog that it opens. */
    static void click(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                button.doClick();
            }
        });
    }

    /** Runs the main class with the arguments on a thread of its own. */
    static Thread start(final Class<?> main, final String... args) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    main.getMethod("main", String[].class).invoke(null, new Object[]{args});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        thread.start();
        return thread;
    }
}
