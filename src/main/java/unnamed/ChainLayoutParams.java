/*
 * ConstraintLayout layout params with two extra int fields, slot and index.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ChainLayoutParams extends ConstraintLayout.LayoutParams {
   public int slot;
   public int index;
   public ChainLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ChainLayoutParams(ViewGroup.LayoutParams source) {
      super(source);
   }

   public ChainLayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
   }

   /**
    * Only this size constructor sets index to -1; the other constructors leave slot and index at
    * Java's default of 0.
    */
   public ChainLayoutParams(int width, int height) {
      super(width, height);
      this.index = -1;
      this.slot = 0;
   }
}
