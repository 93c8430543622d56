/*
 * Methods an overlay needs for positioning: its bounds, measured size, arrow direction and layout.
 */
package club.cynotor.app.core.content.overlay;

public interface OverlayView {
  int getLeft();
  
  int getTop();
  
  int getRight();
  
  int getBottom();
  
  int getMeasuredWidth();
  
  int getMeasuredHeight();
  
  ArrowDirection getDirection();
  
  void layout(int left, int top, int right, int bottom);
}
