/*
 * Tests ChainRun on the plain JVM in three ways: building rows and columns with add, linking
 * anchors with applyConstraints, and sharing out length with distributeMatchSize. Each test sets
 * solver fields through run, adds widgets in order, and then reads back the sums, the head widget
 * and each anchor's target and margin. One solver and one parent serve every chain in a test, so a
 * field set for an earlier run, such as S0 or R0, still holds for a later one.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import unnamed.ChainRun;
import unnamed.ConstraintAnchor;
import unnamed.ConstraintLayoutSolver;
import unnamed.ConstraintWidget;

/** ChainRun over the solver stand-ins (plain JVM). */
public class ChainRunTest {
    /**
     * JUnit makes a new instance for each test, so solver fields never carry from one test to the
     * next, only between runs inside one test.
     */
    private final ConstraintLayoutSolver solver = new ConstraintLayoutSolver();
    private final ConstraintWidget parent = new ConstraintWidget(500, 500);

    /** Paddings start 1, top 2, end 3, bottom 4; gaps 8 across, 6 down; widgets in a1. */
    private ChainRun run(int orientation, ConstraintWidget... widgets) {
        // Only these six fields are reset on each call; S0, R0 and J0 keep whatever a test last
        // set.
        solver.w0 = 1; solver.s0 = 2; solver.x0 = 3; solver.t0 = 4; solver.P0 = 8; solver.Q0 = 6;
        solver.a1 = widgets;
        solver.b1 = widgets.length;
        // Every run built here is bounded by the parent's four anchors; later runs in a test are
        // built directly, with a previous head's anchor in place of one of them.
        return new ChainRun(solver, orientation, parent.I, parent.J, parent.K, parent.L, 0);
    }

    /**
     * assertSame compares identity, so a link to a different anchor object fails even if it looks
     * equal.
     */
    private static void assertLink(ConstraintAnchor anchor, ConstraintAnchor target, int margin) {
        assertSame(target, anchor.target);
        assertEquals(margin, anchor.h);
    }

    @Test
    public void addSumsSizesAndGapsAndPicksTheBiggestAsHead() {
        ConstraintWidget a = new ConstraintWidget(40, 10), b = new ConstraintWidget(60, 30);
        ChainRun row = run(0, a, b);
        row.add(a);
        row.add(b);
        // Each add puts the widget's width plus the gap 8 into totalSize: 40+8+60+8 = 116;
        // getWidth drops the last gap, 116-8 = 108.
        assertEquals(116, row.totalSize);
        assertEquals(108, row.getWidth());
        // In a row the head is the tallest widget so far, b at 30 against 10, and getHeight
        // reports the head's height.
        assertSame(b, row.head);
        assertEquals(30, row.getHeight());

        ConstraintWidget tie = new ConstraintWidget(50, 30), gone = new ConstraintWidget(70, 90);
        ConstraintWidget match = new ConstraintWidget(25, 5);
        gone.g0 = 8;
        match.p0[0] = 3;
        row.add(tie);   // same height: b stays head
        row.add(gone);  // adds neither size nor gap
        row.add(match); // adds its gap only
        assertSame(b, row.head);
        // tie adds 50+8 = 58, gone adds nothing and match adds only 8, so the total is 182; count
        // still counts all five adds, while matchCount counts only match.
        assertEquals(116 + 58 + 8, row.totalSize);
        assertEquals(1, row.matchCount);
        assertEquals(5, row.count);

        ChainRun column = run(1, a, b);
        column.add(a);
        column.add(b);
        // A column sums heights plus the gap 6 in maxSize, 10+6+30+6 = 52; getHeight drops the
        // last gap, 52-6 = 46, and the head is the widest widget, b.
        assertEquals(10 + 6 + 30 + 6, column.maxSize);
        assertEquals(46, column.getHeight());
        assertSame(b, column.head);
        assertEquals(60, column.getWidth());
    }

    @Test
    public void oneRowLinksItsWidgetsToEachOtherTheHeadAndTheParent() {
        ConstraintWidget a = new ConstraintWidget(40, 10), b = new ConstraintWidget(60, 30);
        ConstraintWidget c = new ConstraintWidget(20, 10);
        c.M.a(parent.M, 9); // stale link, dropped first
        solver.J0 = 0.3f;
        ChainRun row = run(0, a, b, c);
        row.add(a);
        row.add(b);
        row.add(c);
        // Calls in this file pass the run's index first, true second for mirrored order, and true
        // third only for the last run.
        row.applyConstraints(0, false, true);

        // The chain's ends sit on the parent with margins 1 and 3, and neighbours link both ways:
        // the later start gets the gap 8 and the earlier end gets 0. Only the head b is tied to
        // the parent's top and bottom.
        assertLink(a.I, parent.I, 1);
        assertLink(b.I, a.K, 8);
        assertLink(a.K, b.I, 0);
        assertLink(c.I, b.K, 8);
        assertLink(c.K, parent.K, 3);
        assertLink(b.J, parent.J, 2);
        assertLink(b.L, parent.L, 4);
        assertLink(a.J, b.J, 0); // S0 0: tops to the head
        assertNull(c.M.target);
        // The J0 value of 0.3 ends up in d0 of the first widget in the chain.
        assertEquals(0.3f, a.d0, 0f);

        row.applyConstraints(0, true, true); // reverse: c first, bias mirrored
        assertLink(c.I, parent.I, 1);
        assertLink(a.K, parent.K, 3);
        assertLink(a.I, b.K, 8);
        // Reversed, c comes first and takes the parent's start, and the value turns into 1 - 0.3 =
        // 0.7; the tolerance allows for float rounding.
        assertEquals(0.7f, a.d0, 1e-6f);
    }

    @Test
    public void laterRunsLinkToThePreviousRunInBothOrientations() {
        ConstraintWidget a = new ConstraintWidget(40, 10), b = new ConstraintWidget(60, 30);
        ConstraintWidget c = new ConstraintWidget(20, 10), d = new ConstraintWidget(30, 20);
        ChainRun first = run(0, a, b, c, d);
        solver.S0 = 2;
        first.add(a);
        first.add(b);
        // firstIndex 2 matches c's place in the widget list given to run, and the top anchor is
        // the first row head's bottom.
        ChainRun second = new ChainRun(solver, 0, parent.I, b.L, parent.K, parent.L, 0);
        second.firstIndex = 2;
        second.add(c);
        second.add(d);
        first.applyConstraints(0, false, false);
        second.applyConstraints(1, false, true);
        assertLink(b.J, parent.J, 2);
        // d is the second row's head, being taller at 20, and it hangs under b with margin 2 + 6,
        // with b linked back at 0; only the run passed true last reaches the parent's bottom.
        assertLink(d.J, b.L, 2 + 6);
        assertLink(b.L, d.J, 0);
        assertLink(d.L, parent.L, 4);
        assertLink(c.I, parent.I, 1);
        assertLink(c.J, d.J, 0);
        assertLink(c.L, d.L, 0); // S0 2 outside a single run: both sides to the head

        solver.R0 = 2;
        ChainRun left = run(1, a, b, c, d);
        left.add(a);
        left.add(b);
        // In columns the next run starts at the first head's end anchor b.K; with R0 set to 2, a
        // is tied on both sides to its head b.
        ChainRun right = new ChainRun(solver, 1, b.K, parent.J, parent.K, parent.L, 0);
        right.firstIndex = 2;
        right.add(c);
        right.add(d);
        left.applyConstraints(0, false, false);
        right.applyConstraints(1, false, true);
        assertLink(b.I, parent.I, 1);
        assertLink(a.I, b.I, 0);
        assertLink(a.K, b.K, 0);
        // The margin is 1 + 8, and d heads the right column because it is the wider of c and d.
        assertLink(d.I, b.K, 1 + 8);
        assertLink(b.K, d.I, 0);
        assertLink(d.K, parent.K, 3);
        assertLink(c.J, parent.J, 2);
        assertLink(d.J, c.L, 6);
        assertLink(c.L, d.J, 0);
        assertLink(d.L, parent.L, 4);
    }

    @Test
    public void distributeMatchSizeSharesTheLengthAmongMatchWidgets() {
        ConstraintWidget fixed = new ConstraintWidget(40, 10), m1 = new ConstraintWidget(0, 10);
        ConstraintWidget m2 = new ConstraintWidget(0, 20), wrap = new ConstraintWidget(5, 10);
        m1.p0[0] = 3;
        m2.p0[0] = 3;
        wrap.p0[0] = 3;
        wrap.r = 1; // counted, but keeps its size
        ChainRun row = run(0, fixed, m1, m2, wrap);
        for (ConstraintWidget w : solver.a1) row.add(w);
        // Both numbers fit 100 shared over the three counted widgets with integer division, 33
        // each, while wrap keeps its own 5.
        row.distributeMatchSize(100);
        assertEquals(33, m1.width);
        assertEquals(33, m2.width);
        assertEquals(5, wrap.width);
        assertEquals(10, m1.height);
        // The new widths are summed again: 40+33+33+5 plus four gaps of 8 is 143; the head is
        // still the tallest, m2.
        assertEquals(40 + 33 + 33 + 5 + 4 * 8, row.totalSize);
        assertSame(m2, row.head);

        ConstraintWidget v = new ConstraintWidget(50, 0), w = new ConstraintWidget(60, 0);
        v.p0[1] = 3;
        w.p0[1] = 3;
        ChainRun column = run(1, v, w);
        column.add(v);
        column.add(w);
        // With two counted widgets, 90 / 2 = 45 each and widths are left alone; maxSize becomes
        // 45+6+45+6 = 102 and the wider w is head.
        column.distributeMatchSize(90);
        assertEquals(45, v.height);
        assertEquals(50, v.width);
        assertEquals(45 + 6 + 45 + 6, column.maxSize);
        assertSame(w, column.head);
    }
}
