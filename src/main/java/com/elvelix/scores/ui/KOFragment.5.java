package com.elvelix.scores.ui;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import androidx.fragment.app.a;
import java.util.ArrayList;
import java.util.List;
import unnamed.Bracket;
import unnamed.DialogDismissListener;
import unnamed.DialogShowListener;
import unnamed.Match;
import unnamed.MatchGroup;
import unnamed.ResetAllClickListener;
import unnamed.ResetClickListener;
import unnamed.RoundData;
import unnamed.ScoreClickListener;
import unnamed.SpinnerAdapter;
import unnamed.SpinnerSelectionListener;
import unnamed.ValueButtonListener;

public class KOFragment extends a {

    public Bracket                       optionsLauncher;
    public Bracket                       exportLauncher;
    public final ArrayList               rounds          = new ArrayList<>();
    public int                           modus           = 0;
    public int                           selectedIndex   = -1;
    public final Bracket                 importLauncher;

    // Resolves a reference of the form <prefix>_<tree name>_R<round>_<match> to the winner of that match, if it is known.
    public final String resolveLabel(String ref, String[] seedNames) {
        // Any malformed part, including a round or match number that is not an integer, lands in
        // the catch below and gives back ref unchanged, so callers always get a printable label.
        try {
            // Example: "W_Main_Table_R2_3" splits into five parts, giving tree name "Main_Table",
            // round 2 and match 3; the first part is never read.
            String[] parts = ref.split("_");
            if (parts.length < 4) return ref;

            int ri = -1;
            // The round marker is normally second to last. Otherwise scan leftwards for the
            // rightmost "R" followed by digits, stopping at index 2 so parts[1] always stays in
            // the tree name; parts after ri+1 are then ignored.
            if (!parts[parts.length - 2].startsWith("R")) {
                for (int i = parts.length - 2; i >= 2; i--) {
                    if (parts[i].startsWith("R") && parts[i].length() > 1) {
                        try { Integer.parseInt(parts[i].substring(1)); ri = i; break; } catch (Exception ignored) {}
                    }
                }
            } else { ri = parts.length - 2; }
            if (ri == -1 || ri < 2) return ref;

            // Tree names may contain underscores themselves, so every part from index 1 up to the
            // round marker is joined back together.
            StringBuilder nb = new StringBuilder(parts[1]);
            for (int i = 2; i < ri; i++) nb.append("_").append(parts[i]);
            String treeName = nb.toString();
            int matchRoundNum = Integer.parseInt(parts[ri].substring(1));
            int matchNum      = Integer.parseInt(parts[ri+1]);

            RoundData tree = findTreeByName(treeName);
            if (tree == null) return ref;
            // Round and match numbers are 1-based; zero, negative or past-the-end values return
            // ref.
            int ti = matchRoundNum - 1;
            if (ti < 0 || ti >= tree.rounds.size()) return ref;
            List trds = (List) tree.rounds.get(ti);
            int mi = matchNum - 1;
            if (mi < 0 || mi >= trds.size()) return ref;
            Match m = (Match) trds.get(mi);

            String rA = formatDisplayRef(m.participantA, seedNames);
            String rB = formatDisplayRef(m.participantB, seedNames);

            // A side that formats as "Empty" lets the other side through without a score; two
            // empty sides stay "Empty".
            if ("Empty".equals(rA) && "Empty".equals(rB)) return "Empty";
            if ("Empty".equals(rA)) return rB;
            if ("Empty".equals(rB)) return rA;

            // While either side is still a placeholder the winner can't be known, so the reference
            // is kept.
            boolean pA = isPlaceholderName(rA), pB = isPlaceholderName(rB);
            if (pA || pB) return ref;

            // The higher score decides. On a tie, the stored winner counts only when it is neither
            // empty nor a placeholder and names one of the two resolved sides.
            if (m.scoreA > m.scoreB) return rA;
            if (m.scoreB > m.scoreA) return rB;
            if (m.winner != null && !m.winner.equals("Empty") && !isPlaceholderName(m.winner)
                    && (m.winner.equals(rA) || m.winner.equals(rB))) return m.winner;
            return ref;
        } catch (Exception ignored) { return ref; }
    }

    public final void setupSpinner(Spinner sp, LinearLayout bkBar) {
        hasMergedBackup();
        ArrayAdapter a = new SpinnerAdapter(this, L(), bracketTypes);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
        // The saved mode is selected before the selection listener is attached.
        sp.setSelection(modus);
        sp.setOnItemSelectedListener(new SpinnerSelectionListener(this, sp, bkBar));
    }

    /**
     * Opens a score picker for the match at rounds[ri][mi] of m; ri and mi are 0-based and must be
     * in range, or List.get throws.
     */
    public final void showValuePicker(MatchGroup m, int ri, int mi, String rA, String rB, int target) {
        Match b = (Match) ((List) m.rounds.get(ri)).get(mi);
        AlertDialog.Builder sb = new AlertDialog.Builder(j());
        sb.setTitle(rB.toUpperCase() + "      Vs " + rA.toUpperCase());
        GridLayout gl = new GridLayout(j());
        // Row 0 holds 0 to 5. Rows 1 and 2 hold 6 to 10 and 11 to 15 under columns 1 to 5, with a
        // blank in column 0. Row 3 is a 16 dp gap across all six columns, and row 4 has Cancel in
        // column 1 and RESET in column 5.
        gl.setColumnCount(6); gl.setRowCount(5);
        // 48 dp converted to pixels; at density 2.0 this is 96 px.
        int bH = (int)(48f * m().getDisplayMetrics().density);
        // The listeners are built before the dialog exists, so they share this one-element array
        // and reach the dialog once pd[0] is filled below.
        AlertDialog[] pd = new AlertDialog[1];

        for(int col = 0; col < 6; col++) {
            Button btn = new Button(j()); btn.setText(String.valueOf(col));
            btn.setMinHeight(bH); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f); btn.setPadding(4,4,4,4);
            int v = col; btn.setOnClickListener(new ValueButtonListener(this, b, target, v, rA, rB, m, pd, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0; lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // Width 0 with weight 1 gives all six columns the same width.
            lp.columnSpec = GridLayout.spec(col, 1f); lp.rowSpec = GridLayout.spec(0); lp.setMargins(4,4,4,4);
            btn.setLayoutParams(lp); gl.addView(btn);
        }
        // Spacers keep column 0 and the empty cells of row 4 at button height, so the later rows
        // line up under row 0.
        Space d1=new Space(j());GridLayout.LayoutParams d1l=new GridLayout.LayoutParams();d1l.width=0;d1l.height=bH;d1l.columnSpec=GridLayout.spec(0,1f);d1l.rowSpec=GridLayout.spec(1);d1.setLayoutParams(d1l);gl.addView(d1);
        for(int col = 1; col < 6; col++){int v=col+5;Button btn=new Button(j());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ValueButtonListener(this,b,target,vv,rA,rB,m,pd,1));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(1);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space d2=new Space(j());GridLayout.LayoutParams d2l=new GridLayout.LayoutParams();d2l.width=0;d2l.height=bH;d2l.columnSpec=GridLayout.spec(0,1f);d2l.rowSpec=GridLayout.spec(2);d2.setLayoutParams(d2l);gl.addView(d2);
        for(int col = 1; col < 6; col++){int v=col+10;Button btn=new Button(j());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ValueButtonListener(this,b,target,vv,rA,rB,m,pd,2));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(2);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space s=new Space(j());GridLayout.LayoutParams slp=new GridLayout.LayoutParams();slp.width=0;slp.height=(int)(16f*m().getDisplayMetrics().density);slp.columnSpec=GridLayout.spec(0,6,1f);slp.rowSpec=GridLayout.spec(3);s.setLayoutParams(slp);gl.addView(s);
        Space d3=new Space(j());GridLayout.LayoutParams d3l=new GridLayout.LayoutParams();d3l.width=0;d3l.height=bH;d3l.columnSpec=GridLayout.spec(0,1f);d3l.rowSpec=GridLayout.spec(4);d3.setLayoutParams(d3l);gl.addView(d3);

        Button cancel=new Button(j());cancel.setText("Cancel");cancel.setMinHeight(bH);cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);cancel.setPadding(4,4,4,4);
        cancel.setOnClickListener(new DialogDismissListener(pd,3));
        GridLayout.LayoutParams clp=new GridLayout.LayoutParams();clp.width=0;clp.height=GridLayout.LayoutParams.WRAP_CONTENT;clp.columnSpec=GridLayout.spec(1,1f);clp.rowSpec=GridLayout.spec(4);clp.setMargins(4,4,4,4);cancel.setLayoutParams(clp);gl.addView(cancel);
        for(int col = 2; col < 5; col++){Space ds=new Space(j());GridLayout.LayoutParams dslp=new GridLayout.LayoutParams();dslp.width=0;dslp.height=bH;dslp.columnSpec=GridLayout.spec(col,1f);dslp.rowSpec=GridLayout.spec(4);ds.setLayoutParams(dslp);gl.addView(ds);}
        Button reset=new Button(j());reset.setText("RESET");reset.setMinHeight(bH);reset.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);reset.setBackgroundColor(0xFFFF0000);reset.setPadding(4,4,4,4);
        reset.setOnClickListener(new ResetAllClickListener(this,b,m,pd,1));
        GridLayout.LayoutParams rlp=new GridLayout.LayoutParams();rlp.width=0;rlp.height=GridLayout.LayoutParams.WRAP_CONTENT;rlp.columnSpec=GridLayout.spec(5,1f);rlp.rowSpec=GridLayout.spec(4);rlp.setMargins(4,4,4,4);reset.setLayoutParams(rlp);gl.addView(reset);
        LinearLayout wrap=new LinearLayout(j());wrap.setOrientation(LinearLayout.VERTICAL);wrap.addView(gl);
        styleButtons(wrap);
        sb.setView(wrap);

        // pd[0] is set before show(), so no button can be pressed while it is still null.
        AlertDialog bd=sb.create();pd[0]=bd;bd.setOnShowListener(new DialogShowListener(this,bd,3));
        bd.show();
    }

    /**
     * Opens the score dialog for m. A bye skips the round lookup and shows its refs as formatted.
     * Other matches resolve their slots against rounds when findRoundIndex finds the round, and
     * use the raw refs when it returns a negative index.
     */
    public final void showBoutDialog(Match m, String[] seedNames) {
        int ri = m.bye ? -1 : findRoundIndex(m);
        String r2A = ri >= 0 ? resolveSlot(m.participantA, rounds, ri) : m.participantA;
        String r2B = ri >= 0 ? resolveSlot(m.participantB, rounds, ri) : m.participantB;

        String rA = m.bye ? formatDisplayRef(m.participantA, seedNames) : resolveParticipant(r2A, seedNames);
        String rB = m.bye ? formatDisplayRef(m.participantB, seedNames) : resolveParticipant(r2B, seedNames);

        AlertDialog.Builder b = new AlertDialog.Builder(j());
        b.setTitle(rA.toUpperCase() + "      Vs " + rB.toUpperCase());
        GridLayout gl = new GridLayout(j());
        gl.setColumnCount(6); gl.setRowCount(5);
        int bH = (int)(48f * m().getDisplayMetrics().density);
        // Shared by every score button; both entries start at -1 before any button is pressed.
        int[] sel = {-1, -1};
        // As in showValuePicker, the listeners reach the dialog through this array, which is
        // filled after create().
        AlertDialog[] bd = new AlertDialog[1];

        for(int col = 0; col < 6; col++) {
            Button btn = new Button(j()); btn.setText(String.valueOf(col));
            btn.setMinHeight(bH); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f); btn.setPadding(4,4,4,4);
            int v = col; btn.setOnClickListener(new ScoreClickListener(this, sel, v, bd, m, seedNames, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0; lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(col, 1f); lp.rowSpec = GridLayout.spec(0); lp.setMargins(4,4,4,4);
            btn.setLayoutParams(lp); gl.addView(btn);
        }
        Space d1=new Space(j());GridLayout.LayoutParams d1l=new GridLayout.LayoutParams();d1l.width=0;d1l.height=bH;d1l.columnSpec=GridLayout.spec(0,1f);d1l.rowSpec=GridLayout.spec(1);d1.setLayoutParams(d1l);gl.addView(d1);
        for(int col = 1; col < 6; col++){int v=col+5;Button btn=new Button(j());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ScoreClickListener(this,sel,vv,bd,m,seedNames,1));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(1);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space d2=new Space(j());GridLayout.LayoutParams d2l=new GridLayout.LayoutParams();d2l.width=0;d2l.height=bH;d2l.columnSpec=GridLayout.spec(0,1f);d2l.rowSpec=GridLayout.spec(2);d2.setLayoutParams(d2l);gl.addView(d2);
        for(int col = 1; col < 6; col++){int v=col+10;Button btn=new Button(j());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ScoreClickListener(this,sel,vv,bd,m,seedNames,2));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(2);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space s=new Space(j());GridLayout.LayoutParams slp=new GridLayout.LayoutParams();slp.width=0;slp.height=(int)(16f*m().getDisplayMetrics().density);slp.columnSpec=GridLayout.spec(0,6,1f);slp.rowSpec=GridLayout.spec(3);s.setLayoutParams(slp);gl.addView(s);
        Space d3=new Space(j());GridLayout.LayoutParams d3l=new GridLayout.LayoutParams();d3l.width=0;d3l.height=bH;d3l.columnSpec=GridLayout.spec(0,1f);d3l.rowSpec=GridLayout.spec(4);d3.setLayoutParams(d3l);gl.addView(d3);

        Button cancel=new Button(j());cancel.setText("Cancel");cancel.setMinHeight(bH);cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);cancel.setPadding(4,4,4,4);
        cancel.setOnClickListener(new DialogDismissListener(bd,0));

        GridLayout.LayoutParams clp=new GridLayout.LayoutParams();clp.width=0;clp.height=GridLayout.LayoutParams.WRAP_CONTENT;clp.columnSpec=GridLayout.spec(1,1f);clp.rowSpec=GridLayout.spec(4);clp.setMargins(4,4,4,4);cancel.setLayoutParams(clp);gl.addView(cancel);
        for(int col = 2; col < 5; col++){Space ds=new Space(j());GridLayout.LayoutParams dslp=new GridLayout.LayoutParams();dslp.width=0;dslp.height=bH;dslp.columnSpec=GridLayout.spec(col,1f);dslp.rowSpec=GridLayout.spec(4);ds.setLayoutParams(dslp);gl.addView(ds);}
        Button reset=new Button(j());reset.setText("RESET");reset.setMinHeight(bH);reset.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);reset.setBackgroundColor(0xFFFF0000);reset.setPadding(4,4,4,4);
        reset.setOnClickListener(new ResetClickListener(this,m,bd,0));

        GridLayout.LayoutParams rlp=new GridLayout.LayoutParams();rlp.width=0;rlp.height=GridLayout.LayoutParams.WRAP_CONTENT;rlp.columnSpec=GridLayout.spec(5,1f);rlp.rowSpec=GridLayout.spec(4);rlp.setMargins(4,4,4,4);reset.setLayoutParams(rlp);gl.addView(reset);
        LinearLayout wrap=new LinearLayout(j());wrap.setOrientation(LinearLayout.VERTICAL);wrap.addView(gl);
        styleButtons(wrap);
        b.setView(wrap);

        // bd[0] is assigned before show(), so Cancel, RESET and the score buttons never see an
        // empty slot.
        AlertDialog d=b.create();bd[0]=d;d.setOnShowListener(new DialogShowListener(this,d,0));
        d.show();
    }
}
