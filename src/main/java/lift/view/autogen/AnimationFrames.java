/*
 * Holds fixed pose data for drawing a passenger sprite: five frames for an angry animation,
 * sixteen for a walking cycle, one still waiting pose, and the sprite's 32 by 60 size. Each frame
 * is built from 26 float literals passed straight to the AnimationFrame constructor, so nothing
 * here runs beyond array construction at class load. STEP_SIZE is computed from
 * WALKING_FRAMES.length during static initialization, so it relies on the walking array being
 * declared above it. Changing the number of walking frames changes the step size as well.
 */
package lift.view.autogen;

import lift.AnimationFrame;

public class AnimationFrames {
    /**
     * Sprite bounds; only the width is used in this class, as the numerator of STEP_SIZE.
     */
    public static final int PASSENGER_WIDTH = 32;
    public static final int PASSENGER_HEIGHT = 60;

    /**
     * Five frames whose first 18 values are identical, so only the trailing eight change over the
     * sequence. In every frame the 20th value equals the 24th and the 22nd equals the 26th, while
     * the 21st and 25th stay at 6.98 and 27.10; keep those pairings when editing a frame so the
     * paired entries stay matched.
     */
    public static final AnimationFrame[] ANGRY_FRAMES = new AnimationFrame[] {
    		new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 29.20f, 19.39f, 44.56f, 21.06f, 56.50f, 23.41f, 56.50f, 14.69f, 44.56f, 13.01f, 56.50f, 10.60f, 56.50f, 11.00f, 24.35f, 6.98f, 26.26f, 23.41f, 24.35f, 27.10f, 26.26f),
    		new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 29.20f, 19.39f, 44.56f, 21.06f, 56.50f, 23.41f, 56.50f, 14.69f, 44.56f, 13.01f, 56.50f, 10.60f, 56.50f, 11.00f, 23.16f, 6.98f, 25.07f, 23.41f, 23.16f, 27.10f, 25.07f),
    		new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 29.20f, 19.39f, 44.56f, 21.06f, 56.50f, 23.41f, 56.50f, 14.69f, 44.56f, 13.01f, 56.50f, 10.60f, 56.50f, 11.00f, 21.96f, 6.98f, 23.87f, 23.41f, 21.96f, 27.10f, 23.87f),
    		new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 29.20f, 19.39f, 44.56f, 21.06f, 56.50f, 23.41f, 56.50f, 14.69f, 44.56f, 13.01f, 56.50f, 10.60f, 56.50f, 9.86f, 18.94f, 6.98f, 15.04f, 23.41f, 18.94f, 27.10f, 15.04f),
    		new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 29.20f, 19.39f, 44.56f, 21.06f, 56.50f, 23.41f, 56.50f, 14.69f, 44.56f, 13.01f, 56.50f, 10.60f, 56.50f, 8.72f, 15.92f, 6.98f, 6.21f, 23.41f, 15.92f, 27.10f, 6.21f),
    };

    /**
     * Sixteen frames; the 1st, 3rd and 5th values are the same in all of them (18.45, 17.17,
     * 14.76) while the rest vary from frame to frame. The array length is the divisor of
     * STEP_SIZE, so adding or dropping a frame shifts the step.
     */
    public static final AnimationFrame[] WALKING_FRAMES = new AnimationFrame[] {
    		new AnimationFrame(18.45f, 8.36f, 17.17f, 14.64f, 14.76f, 31.03f, 19.86f, 39.39f, 11.14f, 49.42f, 13.08f, 54.43f, 16.23f, 42.65f, 13.95f, 56.10f, 18.65f, 56.82f, 16.50f, 26.98f, 21.06f, 31.67f, 14.29f, 21.33f, 21.13f, 27.21f),
    		new AnimationFrame(18.45f, 8.99f, 17.17f, 15.04f, 14.76f, 31.27f, 19.25f, 39.95f, 12.08f, 50.13f, 14.83f, 54.83f, 14.62f, 41.78f, 11.87f, 54.99f, 16.57f, 56.82f, 13.69f, 24.51f, 17.44f, 30.56f, 14.22f, 22.44f, 21.40f, 27.29f),
    		new AnimationFrame(18.45f, 9.63f, 17.17f, 15.44f, 14.76f, 31.51f, 18.65f, 40.58f, 13.01f, 50.93f, 16.64f, 55.23f, 13.01f, 40.90f,  9.79f, 53.95f, 14.49f, 56.82f, 10.87f, 22.12f, 13.82f, 29.44f, 14.22f, 23.55f, 21.74f, 27.45f),
    		new AnimationFrame(18.45f, 9.71f, 17.17f, 16.15f, 14.76f, 31.99f, 18.72f, 41.38f, 15.83f, 52.76f, 19.92f, 54.43f, 12.55f, 41.14f,  7.98f, 53.32f, 12.34f, 56.66f, 10.87f, 21.88f, 12.48f, 30.32f, 16.84f, 23.87f, 24.29f, 27.93f),
    		new AnimationFrame(18.45f, 9.79f, 17.17f, 16.87f, 14.76f, 32.47f, 18.78f, 42.25f, 18.65f, 54.59f, 23.21f, 53.71f, 12.08f, 41.38f,  6.24f, 52.68f, 10.20f, 56.50f, 10.87f, 21.64f, 11.14f, 31.19f, 19.52f, 24.19f, 26.83f, 28.41f),
    		new AnimationFrame(18.45f, 10.27f, 17.17f, 17.35f, 14.76f, 32.94f, 19.39f, 42.97f, 20.73f, 54.75f, 25.36f, 53.08f, 11.81f, 42.57f,  5.03f, 52.28f,  8.59f, 56.34f,  9.66f, 21.41f,  9.53f, 31.03f, 20.66f, 24.67f, 27.97f, 26.50f),
    		new AnimationFrame(18.45f, 10.74f, 17.17f, 17.90f, 14.76f, 33.42f, 19.99f, 43.77f, 22.81f, 54.91f, 27.51f, 52.52f, 11.54f, 43.77f,  3.82f, 51.88f,  7.04f, 56.18f,  8.45f, 21.17f,  7.92f, 30.88f, 21.87f, 25.15f, 29.12f, 24.67f),
    		new AnimationFrame(18.45f, 11.06f, 17.17f, 17.90f, 14.76f, 33.74f, 20.73f, 43.77f, 24.49f, 54.11f, 28.85f, 52.12f, 10.40f, 43.21f,  2.75f, 51.33f,  5.17f, 56.18f,  7.65f, 20.37f,  5.43f, 29.76f, 21.74f, 24.51f, 29.72f, 22.84f),
    		new AnimationFrame(18.45f, 11.38f, 17.17f, 17.90f, 14.76f, 34.06f, 21.47f, 43.77f, 26.16f, 53.32f, 30.19f, 51.72f,  9.26f, 42.73f,  1.74f, 50.85f,  3.35f, 56.18f,  6.84f, 19.58f,  3.02f, 28.65f, 21.60f, 23.87f, 30.32f, 21.01f),
    		new AnimationFrame(18.45f, 11.06f, 17.17f, 17.98f, 14.76f, 33.74f, 21.67f, 43.77f, 25.96f, 54.91f, 29.85f, 52.68f,  9.93f, 42.89f,  1.81f, 49.58f,  2.15f, 55.62f,  8.72f, 20.77f,  6.17f, 30.88f, 22.34f, 24.75f, 30.66f, 23.00f),
    		new AnimationFrame(18.45f, 10.74f, 17.17f, 18.14f, 14.76f, 33.42f, 21.87f, 43.77f, 25.76f, 56.50f, 29.52f, 53.63f, 10.60f, 43.13f,  1.88f, 48.38f,  1.01f, 55.15f, 10.60f, 21.96f,  9.39f, 33.18f, 23.14f, 25.62f, 30.99f, 24.99f),
    		new AnimationFrame(18.45f, 10.27f, 17.17f, 18.30f, 14.76f, 32.94f, 20.73f, 44.40f, 23.61f, 56.90f, 27.51f, 54.67f, 11.67f, 43.45f,  2.62f, 49.66f,  3.82f, 55.38f, 11.00f, 22.68f, 10.20f, 33.18f, 22.14f, 25.94f, 29.85f, 26.90f),
    		new AnimationFrame(18.45f,  9.79f, 17.17f, 18.46f, 14.76f, 32.47f, 19.59f, 45.12f, 21.47f, 57.29f, 25.49f, 55.70f, 12.75f, 43.77f,  3.35f, 50.93f,  6.71f, 55.70f, 11.40f, 23.40f, 11.07f, 33.18f, 21.20f, 26.26f, 28.71f, 28.81f),
    		new AnimationFrame(18.45f,  9.47f, 17.17f, 18.30f, 14.76f, 32.15f, 18.92f, 44.40f, 19.86f, 57.14f, 24.15f, 56.10f, 13.95f, 43.93f,  5.03f, 50.53f,  8.05f, 55.46f, 12.48f, 22.12f, 13.48f, 32.31f, 20.86f, 26.02f, 27.57f, 29.68f),
    		new AnimationFrame(18.45f,  9.15f, 17.17f, 18.14f, 14.76f, 31.83f, 18.25f, 43.77f, 18.25f, 57.06f, 22.81f, 56.50f, 15.16f, 44.08f,  6.71f, 50.13f,  9.39f, 55.23f, 13.55f, 20.85f, 15.97f, 31.51f, 20.53f, 25.78f, 26.43f, 30.56f),
    		new AnimationFrame(18.45f,  8.75f, 17.17f, 16.39f, 14.76f, 31.43f, 17.24f, 43.21f, 16.10f, 56.58f, 20.73f, 56.66f, 17.51f, 41.70f,  8.92f, 49.73f, 11.20f, 54.83f, 13.89f, 21.09f, 18.52f, 29.36f, 18.52f, 26.34f, 23.75f, 31.11f),
    };

    /**
     * A single frame rather than an array; its first five values match the start of every angry
     * frame, and the rest differ.
     */
    public static final AnimationFrame WAITING_FRAME = new AnimationFrame(17.04f, 6.21f, 17.04f, 13.53f, 17.04f, 30.80f, 17.04f, 42.02f, 17.04f, 53.32f, 20.73f, 52.68f, 14.29f, 44.56f, 12.34f, 56.02f, 16.30f, 57.29f, 11.34f, 22.44f, 11.87f, 30.24f, 21.27f, 24.11f, 23.75f, 30.24f);

    /**
     * Width divided by frame count: 32 / 16 = 2.0, so stepping this far once per walking frame
     * covers exactly one passenger width over a full cycle. The double cast keeps a fractional
     * result if the count stops dividing 32; 15 frames would give about 2.133 instead of the
     * integer 2.
     */
    public static final double STEP_SIZE = PASSENGER_WIDTH / (double) WALKING_FRAMES.length;
}
