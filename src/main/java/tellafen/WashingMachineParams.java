/*
 * Fixed size constants for the machine, its hatch window and the clothes.
 */
package tellafen;

public interface WashingMachineParams {

    public static final int HATCH_WINDOW_DIAMETER = 280;

    public static final int MACHINE_WIDTH = 500;
    public static final int MACHINE_HEIGHT = 585;

    /**
     * Width equals height, so the clothes size is square.
     */
    public static final int CLOTHES_WIDTH = 224;
    public static final int CLOTHES_HEIGHT = 224;

}
