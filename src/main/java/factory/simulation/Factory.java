package factory.simulation;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.test.FactoryTest;
import factory.view.FactoryView;

import se.evsavia.cs.util.GraphicsAcceleration;

/**
 * Represents the widget factory controlled by the user.
 */
public class Factory {
    /**
     * Whether testing mode has been enabled yet. Volatile to enforce memory ordering.
     */
    private static volatile boolean testModeEnabled;

    /**
     * Set by the constructor and checked by enableTestMode, so test mode cannot be switched on
     * once a view or test frame exists.
     */
    private static volatile boolean instanceCreated;

    static {
        // Request accelerated graphics.
        GraphicsAcceleration.enable();

        testModeEnabled = false;
        instanceCreated = false;
    }

    /**
     * Instructs this class to open a test frame instead of the factory view window. Must be called before any
     * {@link Factory} objects are created.
     * 
     * @throws Error if a {@link Factory} object has already been created, that is, if the view has already been
     *             constructed.
     */
    public static void enableTestMode() {
        if (instanceCreated) {
            throw new Error("must enable test mode before creating Factory objects");
        } else {
            testModeEnabled = true;
        }
    }

    private final Conveyor conveyor;
    private final Tool press, painter;

    public Factory() {
        instanceCreated = true;

        // The mode is read once, when the object is built. Later enableTestMode calls throw,
        // because instanceCreated is already true.
        if (testModeEnabled) {
            // Run tests instead of factory.
            FactoryTest test = new FactoryTest();
            conveyor = test.getConveyor();
            press = test.getPressTool();
            painter = test.getPaintTool();
        } else {
            FactoryView view = new FactoryView();
            // The simulation is started before its conveyor and tools are handed out.
            view.startSimulation();
            conveyor = view.getConveyor();
            press = view.getPressTool();
            painter = view.getPaintTool();
        }
    }

    /**
     * Returns the conveyor of the factory.
     * 
     * @return the conveyor of the factory.
     */
    public Conveyor getConveyor() {
        return conveyor;
    }

    /**
     * Returns the press tool of the factory.
     * 
     * @return the press tool of the factory.
     */
    public Tool getPressTool() {
        return press;
    }

    /**
     * Returns the paint gun of the factory.
     * 
     * @return the paint gun of the factory.
     */
    public Tool getPaintTool() {
        return painter;
    }
}
