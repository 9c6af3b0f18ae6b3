package unnamed;

/**
 * Stand-in for the constraint solver's anchor class (outside code under obfuscated names), with
 * only the members ChainRun uses. An anchor is one side of a widget; it connects to a target anchor
 * with a margin and remembers both until it is reset.
 */
public final class ConstraintAnchor {
    /** The widget this anchor belongs to. */
    public final ConstraintWidget d;
    /** The margin kept from the target anchor. */
    public int h;
    /** The anchor this one is connected to, or null while unconnected. */
    public ConstraintAnchor target;

    public ConstraintAnchor(ConstraintWidget owner) {
        this.d = owner;
    }

    /**
     * Connects this anchor to target with the given margin, replacing any earlier connection.
     */
    public final void a(ConstraintAnchor target, int margin) {
        this.target = target;
        this.h = margin;
    }

    /**
     * True while this anchor is connected to a target.
     */
    public final boolean h() {
        return this.target != null;
    }

    /**
     * Drops the connection and its margin.
     */
    public final void reset() {
        this.target = null;
        this.h = 0;
    }
}
