/*
 * Collects a consecutive range of the solver's a1 widgets into one run, laid out as a row when
 * orientation is 0 and as a column otherwise, and then wires their anchors. Callers add widgets
 * one at a time, which grows count and the size totals and picks as head the widget with the
 * largest cross-axis size; distributeMatchSize can then share free space among the widgets counted
 * in matchCount and rebuild those totals. applyConstraints uses firstIndex and count to find the
 * same widgets again in a1. It links them to each other, to the run's four outer anchors and, for
 * runs after the first, back to the previous run, taking gaps, styles, biases and alignment from
 * the solver.
 */
package unnamed;

public final class ChainRun {
    public ConstraintAnchor bottomAnchor;
    public int bottomMargin;
    public int count;
    public ConstraintAnchor endAnchor;
    public int endMargin;
    /**
     * Index in a1 of this run's first widget; the run covers a1[firstIndex] through a1[firstIndex
     * + count - 1], clipped at b1.
     */
    public int firstIndex;
    /**
     * Widget with the largest cross-axis size seen so far; ties keep the earlier widget because
     * the comparison is strict, and applyConstraints aligns the other widgets against its anchors.
     */
    public ConstraintWidget head;
    public int headSize;
    public final ConstraintLayoutSolver layout;
    /**
     * Number of added widgets whose p0 entry for the run's axis is 3; add counts their main-axis
     * size as zero.
     */
    public int matchCount;
    public int maxSize;
    public int measureSpec;
    public int orientation;
    public int startMargin;
    public ConstraintAnchor startAnchor;
    public int topMargin;
    public ConstraintAnchor topAnchor;
    /**
     * In a row this is the sum of widths plus one P0 gap for each widget whose g0 is not 8, and
     * maxSize is the head's height; in a column the roles swap, with maxSize summing heights and
     * Q0 gaps and totalSize holding the head's width.
     */
    public int totalSize;

    public ChainRun(ConstraintLayoutSolver layout, int orientation, ConstraintAnchor startAnchor, ConstraintAnchor topAnchor, ConstraintAnchor endAnchor, ConstraintAnchor bottomAnchor, int measureSpec) {
        this.layout = layout;
        this.head = null;
        this.headSize = 0;
        this.totalSize = 0;
        this.maxSize = 0;
        this.firstIndex = 0;
        this.count = 0;
        this.matchCount = 0;
        this.orientation = orientation;
        this.startAnchor = startAnchor;
        this.topAnchor = topAnchor;
        this.endAnchor = endAnchor;
        this.bottomAnchor = bottomAnchor;
        // The four margins start from the solver's w0, s0, x0 and t0; update can replace them
        // later.
        this.startMargin = layout.w0;
        this.topMargin = layout.s0;
        this.endMargin = layout.x0;
        this.bottomMargin = layout.t0;
        this.measureSpec = measureSpec;
    }

    public final void add(ConstraintWidget widget) {
        int orientation = this.orientation;
        int measureSpec = this.measureSpec;
        ConstraintLayoutSolver solver = this.layout;
        if (orientation == 0) {
            int width = solver.U(widget, measureSpec);
            if (widget.p0[0] == 3) {
                this.matchCount++;
                width = 0;
            }
            // Example with P0 = 8 and widths 50, 0 (a match widget forced to zero) and 30, none
            // with g0 of 8: totalSize becomes 58, then 66, then 104. A gap follows every widget
            // including the last, and getWidth removes that trailing one.
            this.totalSize = width + (widget.g0 != 8 ? solver.P0 : 0) + this.totalSize;
            int height = solver.T(widget, this.measureSpec);
            // Replacing the head also resets maxSize, so in a row maxSize always equals the
            // current head's height.
            if (this.head == null || this.headSize < height) {
                this.head = widget;
                this.headSize = height;
                this.maxSize = height;
            }
        } else {
            // Column case, mirroring the row: heights and Q0 gaps sum into maxSize, and the widest
            // widget becomes head with its width stored in totalSize.
            int width = solver.U(widget, measureSpec);
            int height = solver.T(widget, this.measureSpec);
            if (widget.p0[1] == 3) {
                this.matchCount++;
                height = 0;
            }
            this.maxSize = height + (widget.g0 != 8 ? solver.Q0 : 0) + this.maxSize;
            if (this.head == null || this.headSize < width) {
                this.head = widget;
                this.headSize = width;
                this.totalSize = width;
            }
        }
        this.count++;
    }

    /**
     * runIndex is 0 for the first run, and lastRun marks the run whose head also ties to the far
     * outer anchor. reverse walks a row's widgets from last to first, while in a column it swaps
     * which side of the head the widgets align to.
     */
    public final void applyConstraints(int runIndex, boolean reverse, boolean lastRun) {
        int runCount = this.count;
        ConstraintLayoutSolver solver = this.layout;
        // D() runs on every widget in range first, even when the method then returns because the
        // run has no head.
        for (int k = 0; k < runCount && this.firstIndex + k < solver.b1; k++) {
            ConstraintWidget widget = solver.a1[this.firstIndex + k];
            if (widget != null) {
                widget.D();
            }
        }
        if (runCount == 0 || this.head == null) {
            return;
        }
        // True only when this run is both the first and the last, that is the only run; its
        // widgets then stretch to the outer anchors instead of to the head.
        boolean singleLastRun = lastRun && runIndex == 0;
        int firstVisible = -1;
        int lastVisible = -1;
        // firstVisible and lastVisible hold loop counters k, not a1 positions, of the first and
        // last widgets whose g0 is 0, counted in the same order as the row loop below; both stay
        // -1 when no widget qualifies.
        for (int k = 0; k < runCount; k++) {
            int position = reverse ? (runCount - 1) - k : k;
            if (this.firstIndex + position >= solver.b1) {
                break;
            }
            ConstraintWidget widget = solver.a1[this.firstIndex + position];
            if (widget != null && widget.g0 == 0) {
                if (firstVisible == -1) {
                    firstVisible = k;
                }
                lastVisible = k;
            }
        }
        int orientation = this.orientation;
        ConstraintWidget head = this.head;
        if (orientation != 0) {
            head.i0 = solver.D0;
            ConstraintAnchor headLeft = head.I;
            ConstraintAnchor headRight = head.K;
            int startOffset = this.startMargin;
            // Every run after the first sits one P0 gap further from the start anchor.
            if (runIndex > 0) {
                startOffset += solver.P0;
            }
            // In reverse, headRight takes startOffset against endAnchor, and only the last run
            // ties headLeft, using endMargin.
            if (reverse) {
                headRight.a(this.endAnchor, startOffset);
                if (lastRun) {
                    headLeft.a(this.startAnchor, this.endMargin);
                }
                // For later runs, the widget reached through the outer anchor's d gets a link back
                // to this head, so neighbouring runs are joined in both directions.
                if (runIndex > 0) {
                    this.endAnchor.d.I.a(headRight, 0);
                }
            } else {
                headLeft.a(this.startAnchor, startOffset);
                if (lastRun) {
                    headRight.a(this.endAnchor, this.endMargin);
                }
                if (runIndex > 0) {
                    this.startAnchor.d.K.a(headLeft, 0);
                }
            }
            ConstraintWidget previous = null;
            // Column widgets are always visited in a1 order, whatever reverse is.
            for (int k = 0; k < runCount && this.firstIndex + k < solver.b1; k++) {
                ConstraintWidget widget = solver.a1[this.firstIndex + k];
                if (widget != null) {
                    ConstraintAnchor left = widget.I;
                    ConstraintAnchor top = widget.J;
                    ConstraintAnchor right = widget.K;
                    if (k == 0) {
                        widget.f(top, this.topAnchor, this.topMargin);
                        int verticalStyle = solver.E0;
                        float verticalBias = solver.K0;
                        // Style and bias come from E0 and K0, unless this run starts at a1[0] and
                        // G0 is not -1 (then G0 and M0 are used), or else it is the last run and
                        // I0 is not -1 (then I0 and O0).
                        if (this.firstIndex == 0 && solver.G0 != -1) {
                            verticalBias = solver.M0;
                            verticalStyle = solver.G0;
                        } else if (lastRun && solver.I0 != -1) {
                            verticalBias = solver.O0;
                            verticalStyle = solver.I0;
                        }
                        widget.j0 = verticalStyle;
                        widget.e0 = verticalBias;
                    }
                    if (k == runCount - 1) {
                        widget.f(widget.L, this.bottomAnchor, this.bottomMargin);
                    }
                    if (previous != null) {
                        // Consecutive widgets are linked both ways: top to the previous bottom
                        // with a Q0 gap, then the previous bottom back to top with no gap.
                        ConstraintAnchor previousBottom = previous.L;
                        top.a(previousBottom, solver.Q0);
                        // On the first widget whose g0 is 0, top.h is set to topMargin when
                        // top.h() is true; the widget right after the last such widget does the
                        // same to previousBottom with bottomMargin.
                        if (k == firstVisible) {
                            int margin = this.topMargin;
                            if (top.h()) {
                                top.h = margin;
                            }
                        }
                        previousBottom.a(top, 0);
                        if (k == lastVisible + 1) {
                            int margin = this.bottomMargin;
                            if (previousBottom.h()) {
                                previousBottom.h = margin;
                            }
                        }
                    }
                    // Non-head widgets align by R0. Going forward, 0 ties left to headLeft, 1 ties
                    // right to headRight, and 2 ties both sides, or, when this is the only run,
                    // ties them to the outer anchors with their margins. Reverse swaps the effects
                    // of 0 and 1 and never uses the outer anchors, and any other R0 value adds no
                    // cross-axis link.
                    if (widget != head) {
                        int alignment = solver.R0;
                        if (reverse) {
                            if (alignment == 0) {
                                right.a(headRight, 0);
                            } else if (alignment == 1) {
                                left.a(headLeft, 0);
                            } else if (alignment == 2) {
                                left.a(headLeft, 0);
                                right.a(headRight, 0);
                            }
                        } else if (alignment == 0) {
                            left.a(headLeft, 0);
                        } else if (alignment == 1) {
                            right.a(headRight, 0);
                        } else if (alignment == 2) {
                            if (singleLastRun) {
                                left.a(this.startAnchor, this.startMargin);
                                right.a(this.endAnchor, this.endMargin);
                            } else {
                                left.a(headLeft, 0);
                                right.a(headRight, 0);
                            }
                        }
                    }
                    previous = widget;
                }
            }
            return;
        }
        // Row case: the head anchors the run vertically and takes E0 as its j0, and every run
        // after the first sits one Q0 gap below topAnchor.
        head.j0 = solver.E0;
        ConstraintAnchor headBottom = head.L;
        ConstraintAnchor headTop = head.J;
        int topOffset = this.topMargin;
        if (runIndex > 0) {
            topOffset += solver.Q0;
        }
        headTop.a(this.topAnchor, topOffset);
        if (lastRun) {
            headBottom.a(this.bottomAnchor, this.bottomMargin);
        }
        // Two-way joining of neighbouring runs, as in the column case, through the widget reached
        // via topAnchor.d.
        if (runIndex > 0) {
            this.topAnchor.d.L.a(headTop, 0);
        }
        // widget whose baseline the other widgets of the run align to
        ConstraintWidget baselineWidget = head;
        // The run is scanned only when S0 is 3 and the head's E is false, stopping at the first
        // widget whose E is true in visiting order; if none is found, the head stays the
        // reference.
        if (solver.S0 == 3 && !head.E) {
            int k = 0;
            while (true) {
                if (k >= runCount) {
                    break;
                }
                int position = reverse ? (runCount - 1) - k : k;
                if (this.firstIndex + position >= solver.b1) {
                    break;
                }
                ConstraintWidget candidate = solver.a1[this.firstIndex + position];
                if (candidate.E) {
                    baselineWidget = candidate;
                    break;
                }
                k++;
            }
        }
        ConstraintWidget previous = null;
        for (int k = 0; k < runCount; k++) {
            int position = reverse ? (runCount - 1) - k : k;
            // Reaching b1 ends the whole method, so no later widget gets any links.
            if (this.firstIndex + position >= solver.b1) {
                return;
            }
            ConstraintWidget widget = solver.a1[this.firstIndex + position];
            if (widget != null) {
                ConstraintAnchor top = widget.J;
                ConstraintAnchor bottom = widget.L;
                ConstraintAnchor left = widget.I;
                if (k == 0) {
                    widget.f(left, this.startAnchor, this.startMargin);
                }
                // k == 0 is the first widget visited, which in reverse is the last in the range,
                // while position == 0 is always a1[firstIndex]; style and bias therefore stay on
                // the range's first widget in either direction.
                if (position == 0) {
                    int horizontalStyle = solver.D0;
                    float horizontalBias = solver.J0;
                    if (reverse) {
                        // Bias is mirrored in reverse, so a J0 of 0.3 is stored as 0.7.
                        horizontalBias = 1.0f - horizontalBias;
                    }
                    // Overrides follow the column rule: F0 and L0 for the run starting at a1[0],
                    // otherwise H0 and N0 for the last run, each only when its style value is not
                    // -1.
                    if (this.firstIndex == 0 && solver.F0 != -1) {
                        horizontalStyle = solver.F0;
                        horizontalBias = solver.L0;
                        if (reverse) {
                            horizontalBias = 1.0f - horizontalBias;
                        }
                    } else if (lastRun && solver.H0 != -1) {
                        horizontalStyle = solver.H0;
                        horizontalBias = solver.N0;
                        if (reverse) {
                            horizontalBias = 1.0f - horizontalBias;
                        }
                    }
                    widget.i0 = horizontalStyle;
                    widget.d0 = horizontalBias;
                }
                if (k == runCount - 1) {
                    widget.f(widget.K, this.endAnchor, this.endMargin);
                }
                if (previous != null) {
                    ConstraintAnchor previousRight = previous.K;
                    // Row links mirror the column ones, using a P0 gap, with startMargin and
                    // endMargin written to h around the first and after the last widget whose g0
                    // is 0.
                    left.a(previousRight, solver.P0);
                    if (k == firstVisible) {
                        int margin = this.startMargin;
                        if (left.h()) {
                            left.h = margin;
                        }
                    }
                    previousRight.a(left, 0);
                    if (k == lastVisible + 1) {
                        int margin = this.endMargin;
                        if (previousRight.h()) {
                            previousRight.h = margin;
                        }
                    }
                }
                if (widget != head) {
                    int alignment = solver.S0;
                    // Baseline linking needs S0 of 3 with both this widget and the reference
                    // having E set. Otherwise an S0 of 3 is handled like 2 or any value other than
                    // 0 and 1: the widget stretches to the outer anchors when this is the only
                    // run, or to the head's top and bottom.
                    if (alignment == 3 && baselineWidget.E && widget != baselineWidget && widget.E) {
                        widget.M.a(baselineWidget.M, 0);
                    } else if (alignment == 0) {
                        top.a(headTop, 0);
                    } else if (alignment == 1) {
                        bottom.a(headBottom, 0);
                    } else if (singleLastRun) {
                        top.a(this.topAnchor, this.topMargin);
                        bottom.a(this.bottomAnchor, this.bottomMargin);
                    } else {
                        top.a(headTop, 0);
                        bottom.a(headBottom, 0);
                    }
                }
                previous = widget;
            }
        }
    }

    public final int getHeight() {
        // Drops the gap that add counts after a column's last widget; a row's height is the head's
        // and has no gap. Example: heights 40 and 20 with Q0 = 6 give maxSize 58 and a height of
        // 52.
        return this.orientation == 1 ? this.maxSize - this.layout.Q0 : this.maxSize;
    }

    public final int getWidth() {
        // Same for a row's width: the 104 from the add example becomes 96.
        return this.orientation == 0 ? this.totalSize - this.layout.P0 : this.totalSize;
    }

    public final void distributeMatchSize(int available) {
        int[] behaviors;
        int matchCount = this.matchCount;
        if (matchCount == 0) {
            return;
        }
        int runCount = this.count;
        // Integer division drops the remainder, so 100 shared over 3 widgets gives 33 each and
        // leaves 1 unassigned; the early return on a matchCount of 0 also avoids dividing by zero.
        int share = available / matchCount;
        for (int k = 0; k < runCount && this.firstIndex + k < this.layout.b1; k++) {
            ConstraintWidget widget = this.layout.a1[this.firstIndex + k];
            if (this.orientation == 0) {
                // Only widgets whose p0 entry for the axis is 3 and whose r (row) or s (column) is
                // 0 are resized through V; the other axis passes its p0 entry and its k() or q()
                // value unchanged.
                if (widget != null && (behaviors = widget.p0)[0] == 3 && widget.r == 0) {
                    ConstraintLayoutSolver solver = this.layout;
                    solver.V(1, share, behaviors[1], widget.k(), widget);
                }
            } else if (widget != null && (behaviors = widget.p0)[1] == 3 && widget.s == 0) {
                ConstraintLayoutSolver solver = this.layout;
                solver.V(behaviors[0], widget.q(), 1, share, widget);
            }
        }
        // Totals and head are rebuilt from scratch so getWidth and getHeight reflect the new
        // sizes; in a row, match widgets now add q() instead of zero. matchCount itself is not
        // reset.
        this.totalSize = 0;
        this.maxSize = 0;
        this.head = null;
        this.headSize = 0;
        int newCount = this.count;
        for (int k = 0; k < newCount && this.firstIndex + k < this.layout.b1; k++) {
            ConstraintWidget widget = this.layout.a1[this.firstIndex + k];
            if (this.orientation == 0) {
                int width = widget.q();
                int gap = this.layout.P0;
                if (widget.g0 == 8) {
                    gap = 0;
                }
                this.totalSize = width + gap + this.totalSize;
                int height = this.layout.T(widget, this.measureSpec);
                if (this.head == null || this.headSize < height) {
                    this.head = widget;
                    this.headSize = height;
                    this.maxSize = height;
                }
            } else {
                int width = this.layout.U(widget, this.measureSpec);
                int height = this.layout.T(widget, this.measureSpec);
                int gap = this.layout.Q0;
                if (widget.g0 == 8) {
                    gap = 0;
                }
                this.maxSize = height + gap + this.maxSize;
                if (this.head == null || this.headSize < width) {
                    this.head = widget;
                    this.headSize = width;
                    this.totalSize = width;
                }
            }
        }
    }

    /**
     * Re-targets orientation, anchors, margins and spec only; count, firstIndex, head, the totals
     * and matchCount keep their values.
     */
    public final void update(int orientation, ConstraintAnchor startAnchor, ConstraintAnchor topAnchor, ConstraintAnchor endAnchor, ConstraintAnchor bottomAnchor, int startMargin, int topMargin, int endMargin, int bottomMargin, int measureSpec) {
        this.orientation = orientation;
        this.startAnchor = startAnchor;
        this.topAnchor = topAnchor;
        this.endAnchor = endAnchor;
        this.bottomAnchor = bottomAnchor;
        this.startMargin = startMargin;
        this.topMargin = topMargin;
        this.endMargin = endMargin;
        this.bottomMargin = bottomMargin;
        this.measureSpec = measureSpec;
    }
}
