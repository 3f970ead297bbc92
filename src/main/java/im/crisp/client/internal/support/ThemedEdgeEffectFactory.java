/*
 * Tints RecyclerView overscroll edge effects with the regular theme color. The color is resolved
 * once in the constructor, and each effect the base factory creates is recolored before it is
 * returned.
 */
package im.crisp.client.internal.support;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Themed edge effect factory implementation.
 */
public final class ThemedEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

  @ColorInt
  private final int themeColor;

  /**
   * Constructs a themed edge effect factory.
   *
   * @param context The context.
   */
  public ThemedEdgeEffectFactory(
    @NonNull final Context context
  ) {
    super();
    // The color is read only at construction, so a later theme change does not reach effects made
    // by this factory.
    themeColor = ThemeHelper.colorTheme.getThemeColor().getRegular(context);
  }

  @NonNull
  @Override
  protected EdgeEffect createEdgeEffect(
    @NonNull final RecyclerView view,
    final int direction
  ) {
    EdgeEffect edgeEffect = super.createEdgeEffect(view, direction);
    // The same color is applied whatever the direction, so all edges share one tint.
    edgeEffect.setColor(themeColor);
    return edgeEffect;
  }

}
