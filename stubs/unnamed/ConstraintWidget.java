package unnamed;

/**
 * Stand-in for the constraint solver's widget class (outside code under obfuscated names), with
 * only the members ChainRun uses: the five anchors, the measured size, visibility, the dimension
 * behaviours and the chain style and bias a run writes.
 */
public final class ConstraintWidget {
    /** Left anchor. */
    public final ConstraintAnchor I = new ConstraintAnchor(this);
    /** Top anchor. */
    public final ConstraintAnchor J = new ConstraintAnchor(this);
    /** Right anchor. */
    public final ConstraintAnchor K = new ConstraintAnchor(this);
    /** Bottom anchor. */
    public final ConstraintAnchor L = new ConstraintAnchor(this);
    /** Baseline anchor. */
    public final ConstraintAnchor M = new ConstraintAnchor(this);
    /** Whether the widget has a baseline. */
    public boolean E;
    /** Visibility: 0 visible, 8 gone. */
    public int g0;
    /** Dimension behaviour per axis (horizontal, vertical): 1 a fixed size, 3 match constraint. */
    public int[] p0 = {1, 1};
    /** Horizontal match-constraint default: 0 shares the run's free length. */
    public int r;
    /** Vertical match-constraint default: 0 shares the run's free length. */
    public int s;
    /** Horizontal chain style. */
    public int i0;
    /** Vertical chain style. */
    public int j0;
    /** Horizontal bias. */
    public float d0 = 0.5f;
    /** Vertical bias. */
    public float e0 = 0.5f;
    /** Measured width. */
    public int width;
    /** Measured height. */
    public int height;

    public ConstraintWidget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Resets all five anchors.
     */
    public final void D() {
        this.I.reset();
        this.J.reset();
        this.K.reset();
        this.L.reset();
        this.M.reset();
    }

    /**
     * Connects one of this widget's anchors, from, to target with the given margin.
     */
    public final void f(ConstraintAnchor from, ConstraintAnchor target, int margin) {
        from.a(target, margin);
    }

    /**
     * The measured height; 0 while the widget is gone.
     */
    public final int k() {
        return this.g0 == 8 ? 0 : this.height;
    }

    /**
     * The measured width; 0 while the widget is gone.
     */
    public final int q() {
        return this.g0 == 8 ? 0 : this.width;
    }
}
