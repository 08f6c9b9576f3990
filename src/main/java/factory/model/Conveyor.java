package factory.model;

/**
 * The factory's conveyor belt.
 */
public interface Conveyor {
    /**
     * Starts the belt and returns.
     */
    void on();

    /**
     * Stops the belt; returns once it stands.
     */
    void off();
}
