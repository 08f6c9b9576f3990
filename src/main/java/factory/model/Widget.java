package factory.model;

/**
 * The kinds of widget that the factory makes.
 */
public enum Widget {
    /**
     * Tools count arrivals by ordinal, and the simulation picks each of these with equal chance.
     */
    ORANGE_MARBLE, GREEN_BLOB, BLUE_EGG
}
