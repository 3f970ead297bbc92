/*
 * Adds a fixed gap before the first item and after the last item of a RecyclerView list, leaving
 * inner items unpadded. The constructor converts the dp spacing to pixels once, and getItemOffsets
 * then chooses the edges from the orientation and, for horizontal lists, the layout direction.
 */
package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.threading.ResourceUtils;

/**
 * Spacing item decoration.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private final int spacing;

  private final int orientation;

  /**
   * Constructs a spacing item decoration.
   *
   * @param context The context.
   * @param orientationValue One of {@link RecyclerView#VERTICAL} or {@link RecyclerView#HORIZONTAL}.
   * @param spacingInDp The desired spacing in Dp.
   */
  public SpacingItemDecoration(
    @NonNull final Context context,
    final int orientationValue,
    final int spacingInDp
  ) {
    super();
    orientation = orientationValue;
    // The pixel value is converted once here, so every offset call reuses it.
    spacing = ResourceUtils.dpToPx(context, spacingInDp);
  }

  @Override
  public void getItemOffsets(
    @NonNull Rect outRect,
    @NonNull View view,
    @NonNull RecyclerView parent,
    @NonNull RecyclerView.State state
  ) {
    final int position = parent.getChildLayoutPosition(view);
    final int itemCount = parent.getAdapter().getItemCount();
    final boolean first = position == 0;
    // A single-item list is both first and last, so it gets spacing on both ends (itemCount 1,
    // position 0).
    final boolean last = position == itemCount - 1;
    final boolean rtl = ResourceUtils.isRtl(view.getContext());

    if (orientation == RecyclerView.VERTICAL) {
      outRect.left = 0;
      outRect.right = 0;
      outRect.top = first ? spacing : 0;
      outRect.bottom = last ? spacing : 0;
    } else {
      outRect.top = 0;
      outRect.bottom = 0;

      // In right-to-left layouts the first item sits at the right edge, so the leading gap goes on
      // the right and the trailing gap on the left.
      if (rtl) {
        outRect.right = first ? spacing : 0;
        outRect.left = last ? spacing : 0;
      } else {
        outRect.left = first ? spacing : 0;
        outRect.right = last ? spacing : 0;
      }
    }
  }
}
