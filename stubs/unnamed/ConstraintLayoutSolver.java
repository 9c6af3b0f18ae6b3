package unnamed;

/**
 * Stand-in for the solver's flow layout (outside code under obfuscated names) that ChainRun reads
 * its widgets, padding, gaps, chain styles, biases and alignments from, with only the members
 * ChainRun uses. A style or bias entry of -1 is unset.
 */
public final class ConstraintLayoutSolver {
    /** The widgets that runs are cut from. */
    public ConstraintWidget[] a1 = new ConstraintWidget[0];
    /** How many entries of a1 are in use. */
    public int b1;
    /** Start padding. */
    public int w0;
    /** Top padding. */
    public int s0;
    /** End padding. */
    public int x0;
    /** Bottom padding. */
    public int t0;
    /** Horizontal gap between widgets and between runs. */
    public int P0;
    /** Vertical gap between widgets and between runs. */
    public int Q0;
    /** Horizontal chain style. */
    public int D0;
    /** Vertical chain style. */
    public int E0;
    /** Horizontal chain style of the first run, -1 if unset. */
    public int F0 = -1;
    /** Vertical chain style of the first run, -1 if unset. */
    public int G0 = -1;
    /** Horizontal chain style of the last run, -1 if unset. */
    public int H0 = -1;
    /** Vertical chain style of the last run, -1 if unset. */
    public int I0 = -1;
    /** Horizontal bias. */
    public float J0 = 0.5f;
    /** Vertical bias. */
    public float K0 = 0.5f;
    /** Horizontal bias of the first run. */
    public float L0 = 0.5f;
    /** Vertical bias of the first run. */
    public float M0 = 0.5f;
    /** Horizontal bias of the last run. */
    public float N0 = 0.5f;
    /** Vertical bias of the last run. */
    public float O0 = 0.5f;
    /** Horizontal alignment across a vertical run: 0 start, 1 end, 2 both sides. */
    public int R0;
    /** Vertical alignment across a horizontal run: 0 top, 1 bottom, 2 both sides, 3 baseline. */
    public int S0;

    /**
     * The widget's measured width; measureSpec is the available size, unused here.
     */
    public final int U(ConstraintWidget widget, int measureSpec) {
        return widget.q();
    }

    /**
     * The widget's measured height; measureSpec is the available size, unused here.
     */
    public final int T(ConstraintWidget widget, int measureSpec) {
        return widget.k();
    }

    /**
     * Measures widget with the given behaviour and size on each axis: it takes width and height.
     */
    public final void V(int horizontalBehavior, int width, int verticalBehavior, int height, ConstraintWidget widget) {
        widget.width = width;
        widget.height = height;
    }
}
