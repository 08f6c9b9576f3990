package factory.model;

/**
 * A tool over the conveyor: the press or the paint gun.
 */
public interface Tool {
    /**
     * Performs the tool's action on the item under it; returns once the action is over.
     */
    void performAction();

    /**
     * Blocks until the next widget of the given kind arrives at the tool's sensor.
     */
    void waitFor(Widget widget);
}
