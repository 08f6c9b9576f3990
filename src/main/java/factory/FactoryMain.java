package factory;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.simulation.Factory;

/**
 * Starts the factory and controls it: one thread presses each green blob, another paints each
 * orange marble. The conveyor stands while a tool acts. With the argument "test", the controller
 * is run against the factory's test mode instead.
 */
public class FactoryMain {
    /**
     * Number of tools acting right now, guarded by the FactoryMain.class lock. The conveyor is
     * restarted only when this falls back to zero.
     */
    private static int activeTools = 0;

    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("test")) {
            Factory.enableTestMode();
        }
        control(new Factory());
    }

    static void control(Factory factory) {
        Conveyor conveyor = factory.getConveyor();
        conveyor.on();
        startTool(conveyor, factory.getPressTool(), Widget.GREEN_BLOB);
        startTool(conveyor, factory.getPaintTool(), Widget.ORANGE_MARBLE);
    }

    private static void startTool(Conveyor conveyor, Tool tool, Widget widget) {
        new Thread(() -> {
            while (true) {
                tool.waitFor(widget);
                // Stops the belt before acting. off() returns only once the belt stands, so the
                // tool acts on an item that is still. The lock is held during that wait, so the
                // other tool's bookkeeping waits too.
                synchronized (FactoryMain.class) {
                    activeTools++;
                    conveyor.off();
                }
                tool.performAction();
                synchronized (FactoryMain.class) {
                    // Only the last tool to finish restarts the belt; otherwise one tool finishing
                    // would start the belt under the other.
                    if (--activeTools == 0) {
                        conveyor.on();
                    }
                }
            }
        }).start();
    }
}
