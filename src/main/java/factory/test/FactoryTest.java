/*
 * Checks that a caller drives a conveyor and two tools without letting them overlap, and reports
 * the result in a small Swing window. A single AtomicInteger packs one flag bit per component plus
 * a termination bit. The anonymous Conveyor and each ToolTest set or clear their bit atomically
 * and inspect the value from just before the change to detect a tool running while the conveyor
 * runs, or a tool entered twice. Conveyor off() calls also drive a clock that feeds the progress
 * bar and ends in a pass after TEST_DURATION_MILLIS. Every pass or failure sets the termination
 * bit and parks the calling thread for good.
 */
package factory.test;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.InhibitedOutputStream;
import se.evsavia.cs.util.SwingAccess;

/**
 * This class contains a minimal implementation of the factory. Its purpose is to verify that the student's solution is
 * correct.
 */
public class FactoryTest {
    /**
     * Set in the static block below only when the property is absent, so a scale given at launch
     * is kept.
     */
    private static final String SCALE_KEY = "sun.java2d.uiScale";

    /**
     * Measured from the first conveyor off(); it is also the progress bar maximum, so elapsed
     * milliseconds map directly to bar positions.
     */
    private static final int TEST_DURATION_MILLIS = 5000;

    /**
     * Minimum gap between progress updates, about 30 per second, so the Swing event queue is not
     * flooded by every off() call.
     */
    private static final int TEST_UPDATE_INTERVAL_MILLIS = 33;

    /**
     * Each flag is a single bit placed 8 bits apart, so flags can be ORed into and masked out of
     * state independently.
     */
    private static final int CONVEYOR_ACTIVE = 1 << 4;
    private static final int PRESS_ACTIVE = 1 << 12;
    private static final int PAINT_ACTIVE = 1 << 20;
    private static final int TEST_TERMINATED = 1 << 28;

    /**
     * Changed only through getAndUpdate, so each check sees the exact value just before its own
     * change. It starts with CONVEYOR_ACTIVE, so the conveyor counts as running until the first
     * off().
     */
    private final AtomicInteger state;

    private final TestFrame frame;

    /**
     * -1 until the first conveyor off(); volatile so a start time written by one thread is seen by
     * the others.
     */
    private volatile long testStartTime;

    /**
     * -1 makes the first eligible off() update the bar immediately.
     */
    private volatile long lastProgressUpdate;

    private final ToolTest pressTool, paintTool;

    public FactoryTest() {
        state = new AtomicInteger(CONVEYOR_ACTIVE);
        testStartTime = -1;
        lastProgressUpdate = -1;

        pressTool = new ToolTest("press", PRESS_ACTIVE);
        paintTool = new ToolTest("paint gun", PAINT_ACTIVE);

        // Construct frame.
        frame = SwingAccess.getConfined(TestFrame::new);

        // Redirect System.out through an inhibited stream.
        PrintStream out = new PrintStream(new InhibitedOutputStream(System.err));
        // Replaces System.out for the whole JVM, so later prints by the code being checked go
        // through InhibitedOutputStream over System.err.
        System.setOut(out);
    }

    /**
     * Each call returns a new object, but all of them share one state, so they act as a single
     * conveyor.
     */
    public Conveyor getConveyor() {
        return new Conveyor() {
            @Override
            public final void on() {
                // The conveyor was just turned on.
                final int old = state.getAndUpdate(x -> x | CONVEYOR_ACTIVE);
                // Test for errors.
                if ((old & CONVEYOR_ACTIVE) == 0) {
                    // The conveyor was not on previously.
                    if ((old & PRESS_ACTIVE) != 0) {
                        // ...and the press was on.
                        testFailed("The conveyor was started while the press was active.");
                    } else if ((old & PAINT_ACTIVE) != 0) {
                        // ...and the paint gun was on.
                        testFailed("The conveyor was started while the paint gun was active.");
                    } else if ((old & TEST_TERMINATED) != 0) {
                        // The conveyor went from off to on with no tool active, but the test is
                        // already over, so the caller is parked.
                        blockCurrentThread();
                    }
                }
            }

            // Errors are checked only on a real on-to-off change, so a repeated off() only
            // advances the clock.
            @Override
            public final void off() {
                // The conveyor was just turned off.
                final int old = state.getAndUpdate(x -> x & (~CONVEYOR_ACTIVE));
                // Test for errors.
                if ((old & CONVEYOR_ACTIVE) != 0) {
                    // The conveyor was on previously.
                    if ((old & PRESS_ACTIVE) != 0) {
                        // ...and the press was on.
                        testFailed("The press was active while the conveyor was running.");
                    } else if ((old & PAINT_ACTIVE) != 0) {
                        // ...and the paint gun was on.
                        testFailed("The paint gun was active while the conveyor was running.");
                    } else if ((old & TEST_TERMINATED) != 0) {
                        // A normal stop after the test ended parks the caller instead of running
                        // the clock further.
                        blockCurrentThread();
                    }
                }

                // Test duration computation: if conveyor was just
                // turned off for the first time, start the clock.
                if (testStartTime < 0) {
                    // The first off() starts the clock, including a stop made before the conveyor
                    // was ever turned on, since state starts with the conveyor marked active.
                    testStartTime = System.currentTimeMillis();
                } else {
                    final long currTime = System.currentTimeMillis();
                    final long duration = currTime - testStartTime;

                    // Example: clock started at t=1000 and off() at t=6000 gives a duration of
                    // 5000, so the bar is filled and the test passes. At t=3000 the duration of
                    // 2000 is shown only if the last update is more than 33 ms old.
                    if (duration >= TEST_DURATION_MILLIS) {
                        frame.updateProgress(TEST_DURATION_MILLIS);
                        testPassed();
                    } else if (lastProgressUpdate < currTime - TEST_UPDATE_INTERVAL_MILLIS) {
                        frame.updateProgress(duration);
                        lastProgressUpdate = currTime;
                    }
                }
            }
        };
    }

    public Tool getPressTool() {
        return pressTool;
    }

    public Tool getPaintTool() {
        return paintTool;
    }

    /**
     * The termination bit is set before the frame is notified, so other threads that pass their
     * checks without error park from then on; the message is queued to Swing and the caller never
     * returns.
     */
    private void testFailed(String message) {
        state.getAndUpdate(x -> x | TEST_TERMINATED);
        frame.indicateFailure(message);
        blockCurrentThread();
    }

    /**
     * Same order as testFailed: mark terminated, queue the result, park.
     */
    private void testPassed() {
        state.getAndUpdate(x -> x | TEST_TERMINATED);
        frame.indicateSuccess();
        blockCurrentThread();
    }

    /**
     * The semaphore has zero permits and no other reference to it exists, so acquire waits until
     * the thread is interrupted, and the interrupt is turned into an Error.
     */
    private void blockCurrentThread() {
        try {
            new Semaphore(0).acquire();
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    /**
     * One instance per tool. active is that tool's flag bit and name fills the %s in its failure
     * messages.
     */
    private class ToolTest implements Tool {
        /**
         * Counts actions whose entry checks passed without parking; indicateSuccess reads it.
         */
        private long count = 0;

        private final int active;
        private final String name;

        public ToolTest(String name, int active) {
            this.name = name;
            this.active = active;
        }

        /**
         * Returns how many actions this tool has performed.
         * 
         * @return the number of actions this tool has performed.
         */
        public long getCount() {
            return count;
        }

        private void toolFailed(String message) {
            testFailed(String.format(message, name));
        }

        /**
         * Sets the flag, counts, then clears it, checking both edges. Errors are tested in order:
         * double entry, then conveyor running, then termination. A conveyor switched on between
         * the two edges is caught on the clear.
         */
        @Override
        public final void performAction() {
            // Tool being checked.
            final int old = state.getAndUpdate(x -> x | active);
            // Did we press while already active?
            if ((old & active) != 0) {
                toolFailed("The %s was started, then started again without stopping in between. Is it accessed from multiple threads?");
            } else if ((old & CONVEYOR_ACTIVE) != 0) {
                toolFailed("The %s was started while the conveyor was running.");
            } else if ((old & TEST_TERMINATED) != 0) {
                blockCurrentThread();
            }

            // Increase the count.
            count++;

            final int old2 = state.getAndUpdate(x -> x & (~active));
            // Did we release while already inactive?
            if ((old2 & active) == 0) {
                toolFailed("The %s was stopped, then stopped again without starting in between. Is it accessed from multiple threads?");
            } else if ((old2 & CONVEYOR_ACTIVE) != 0) {
                toolFailed("The %s was active while the conveyor was running.");
            } else if ((old2 & TEST_TERMINATED) != 0) {
                blockCurrentThread();
            }
        }

        /**
         * Returns at once without looking at the widget, unless the test has ended, in which case
         * it parks.
         */
        @Override
        public final void waitFor(Widget widget) {
            if ((state.get() & TEST_TERMINATED) != 0) {
                blockCurrentThread(); // never return
            }
        }
    }

    static {
        // If no explicit scale key is present, make the output 2x larger.
        if (System.getProperty(SCALE_KEY) == null) {
            // Scales all Java2D drawing of this process by a factor of two.
            System.setProperty(SCALE_KEY, "2.0");
        }

        // Request accelerated graphics.
        GraphicsAcceleration.enable();
    }

    private static final Dimension FRAME_SIZE = new Dimension(600, 200);

    private static final int PADDING = 24;

    static {
        // Progress bar text colors.
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        // Progress bar text colors for the text over the filled part and over the unfilled part.
        UIManager.put("ProgressBar.selectionBackground", Color.GRAY);

        try {
            // The cross-platform look and feel lets the custom progress bar colors apply; if it
            // cannot be set, the default stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
            // Keep the default look and feel.
        }
    }

    /**
     * Window showing a progress bar and a message area. Its updates go through invokeLater, so
     * they may be called from any thread.
     */
    private class TestFrame extends JFrame {
        private final JProgressBar progressBar;

        private final JTextArea messageField;

        /**
         * Bold 17 pt sans serif with extra letter tracking for the bar's caption.
         */
        private final Font headingFont = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 17), 0.08);

        private final Font infoFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

        private final Color errorColor = new Color(1.0f, 0.4f, 0.4f);

        TestFrame() {
            super("Widget Factory (test mode)");
            setPreferredSize(FRAME_SIZE);
            // Close the window = exit the application.
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            // Populate JFrame contents.

            // Vertical stack.
            JPanel layout = new JPanel(new GridLayout(0, 1, 0, PADDING));
            // Padding around the two stacked rows; GridLayout with one column gives both rows
            // equal height.
            layout.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
            add(layout, BorderLayout.CENTER);

            // The range runs from 0 to TEST_DURATION_MILLIS, so updateProgress can pass elapsed
            // milliseconds unchanged.
            progressBar = new JProgressBar(0, 0, TEST_DURATION_MILLIS);
            // Use custom set string instead of percentages.
            progressBar.setStringPainted(true);
            // The text shown in the middle.
            progressBar.setString("CONCURRENCY TEST IN PROGRESS");
            progressBar.setFont(headingFont);
            // Looking good...
            progressBar.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230), 5));

            messageField = new JTextArea("");
            messageField.setLineWrap(true);
            messageField.setWrapStyleWord(true);
            messageField.setEditable(false);
            messageField.setFont(infoFont);
            // Beautify.
            messageField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            layout.add(progressBar);
            layout.add(messageField);

            layout.setBackground(Color.WHITE);

            // Fixed size.
            setResizable(false);
            setBackground(Color.WHITE);

            // Pack/show/center.
            pack();
            // A null reference component centers the window on the screen.
            setLocationRelativeTo(null);
            setVisible(true);
        }

        // Updates the progress bar.
        // msecs = time elapsed.
        void updateProgress(long msecs) {
            // The caller passes either a duration below the limit or the limit itself, so the int
            // cast never truncates.
            SwingUtilities.invokeLater(() -> {
                progressBar.setValue((int)msecs);
                progressBar.repaint();
            });
        }

        // Indicates that the test passed successfully.
        void indicateSuccess() {
            // Decided on the Swing thread from the tool counts: no presses turns the finished
            // clock into a failure, presses with paints is a full pass, and presses alone is a
            // partial pass.
            SwingUtilities.invokeLater(() -> {
                long pressOps = pressTool.getCount();
                long paintOps = paintTool.getCount();
                if (pressOps == 0) {
                    indicateFailure(
                            String.format("0 (zero) widgets pressed in %d seconds.", TEST_DURATION_MILLIS / 1000));
                } else if (paintOps > 0) {
                    progressBar.setString("PASSED");
                    progressBar.setForeground(Color.GREEN);
                    messageField.setText(String.format(
                            "%d widgets neatly pressed and %d widgets beautifully painted. No errors detected.", pressOps,
                            paintOps));
                } else {
                    progressBar.setString("PASSED (PARTIALLY)");
                    progressBar.setForeground(Color.ORANGE);
                    messageField.setText(String.format(
                            "So far, so good: %d widgets pressed, but 0 (zero) widgets painted. You will now need to add painting to your factory!",
                            pressOps, paintOps));
                }
            });
        }

        // Indicates that the test failed with the given error message.
        // message = reason of failure.
        void indicateFailure(String message) {
            // Fills the bar completely so the error color covers its whole width.
            SwingUtilities.invokeLater(() -> {
                progressBar.setValue(TEST_DURATION_MILLIS);
                progressBar.setString("ERROR DETECTED");
                progressBar.setForeground(errorColor);
                messageField.setText(message);
            });
        }
    }
}
