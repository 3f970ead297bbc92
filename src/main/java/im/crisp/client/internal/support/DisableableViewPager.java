package im.crisp.client.internal.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * Disableable viewpager implementation.
 */
public class DisableableViewPager extends ViewPager {

  /**
   * Constructs a disableable view pager.
   *
   * @param context The context.
   */
  public DisableableViewPager(@NonNull Context context) {
    super(context);
  }

  /**
   * Constructs a disableable view pager.
   *
   * @param context The context.
   * @param attrs The attribute set.
   */
  public DisableableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // When disabled, the pager never intercepts touches, so children still get them but swipes do
    // not change the page.
    return this.isEnabled() && super.onInterceptTouchEvent(event);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When disabled, the event is not consumed and goes back to the parent.
    return this.isEnabled() && super.onTouchEvent(event);
  }

}
