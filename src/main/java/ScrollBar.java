/*
 * Maps an owner's contentWidth or contentHeight onto the length of a scroll bar. In the standard
 * style, 9-pixel arrow buttons sit at both ends and the thumb moves in the space they leave; in
 * the fixed style, paint hands off to drawTrack, which tiles small images into a thin track.
 * handleClick does all the scrolling: arrow squares call scrollToEnd, and clicks off the thumb
 * move it and scroll the owner in proportion. onDrag turns drags into such clicks, using dragX and
 * dragY together with CanvasView.dragTarget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*********************************************************************************************
 * ScrollBar class
 *********************************************************************************************/
final class ScrollBar extends Widget {
    /**
     * Last drag point in content coordinates; it is set on the press that claims
     * CanvasView.dragTarget and advanced by onDrag.
     */
    private int dragX = 0;
    private int dragY = 0;
    /**
     * Transforms handed to drawRegion for the start and end arrow images; they stay 0 in the fixed
     * style, which draws no arrows.
     */
    private int startArrowTransform;
    private int endArrowTransform;
    Rect thumb;
    boolean vertical;
    /**
     * Thumb extent along the bar; setPosition, scrollToEnd and setLength rebuild the far edge from
     * it.
     */
    int length = 0;
    /**
     * True selects the track style: no arrows, and the thumb is not inset 9 px from the ends.
     */
    private boolean fixedSize = false;
    private Image thumbImage = null;
    /**
     * Built once per class; each color list appears as a 5 by 1 and a 1 by 5 image so it can be
     * tiled as rows or as columns.
     */
    private static Image hTrackImage =
            Image.createRGBImage(new int[]{0x9CC0, 0x8BB9, 0x60A6, 0xD589D, 0xD539C},
                    5, 1, false);
    private static Image vTrackImage =
            Image.createRGBImage(new int[]{0x9CC0, 0x8BB9, 0x60A6, 0xD589D, 0xD539C},
                    1, 5, false);
    private static Image hTrackLightImage =
            Image.createRGBImage(new int[]{0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181},
                    5, 1, false);
    private static Image vTrackLightImage =
            Image.createRGBImage(new int[]{0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181},
                    1, 5, false);
    private static Image arrowImage =
            Image.createRGBImage(new int[]{
                    0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0xBACBF4, 0x0, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0x0, 0x0, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0xBACBF4, 0x0, 0x0,
                    0x0, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0x0, 0x0, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0x0, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4,
                    0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4
            }, 7, 7, false);

    /** Creates a new instance of ScrollBar */
    ScrollBar(int x, int y, int w, int h, ErrorInfo parent, boolean vertical, boolean fixed) {
        thumbImage = hTrackImage;
        type = 1;
        fixedSize = fixed;
        setBounds(x, y, w, h);
        owner = parent;
        /* 创建滚动条thumb */
        thumb = new Rect();
        this.vertical = vertical;
        // The owner must be set and its content size nonzero, since the thumb length divides by
        // it. Example: height 100, contentHeight 400, standard style gives (100 - 18) * 100 / 400
        // = 20, so bottom becomes top + 28.
        if (vertical) {
            thumb.left = left;
            thumb.top = top;
            thumb.right = right;
            if (!fixedSize) {
                thumb.top += 9;
                startArrowTransform = 5;
                endArrowTransform = 6;
            }
            int barHeight = getHeight();
            thumb.bottom = thumb.top + (barHeight - (fixedSize ? 0 : 18)) * barHeight / owner.contentHeight - 1;
            // The vertical path applies setLength's 6-pixel floor; the horizontal path below
            // stores the width as is.
            setLength(thumb.height());
        } else {
            thumb.top = top;
            thumb.bottom = bottom;
            thumb.left = left;
            if (!fixedSize) {
                thumb.left += 9;
                startArrowTransform = 0;
                endArrowTransform = 3;
            }
            int barWidth = getWidth();
            thumb.right = (short) (thumb.left - 1 + (barWidth - (fixedSize ? 0 : 18)) * barWidth / owner.contentWidth);
            length = thumb.width();
        }
    }

    /** Creates a new instance of ScrollBar */
    ScrollBar(int x, int y, int w, int h) {
        // This constructor assigns no owner and starts with an empty thumb, so callers place the
        // thumb with setThumbBounds or setPosition before painting.
        thumbImage = hTrackImage;
        type = 1;
        fixedSize = true;
        setBounds(x, y, w, h);
        /* 创建滚动条thumb */
        thumb = new Rect();
        length = thumb.width();
    }

    /**
     * Right and bottom are set to the last pixel covered. Example: left 10 and width 5 give right
     * 14.
     */
    final void setThumbBounds(int left, int top, int width, int height) {
        thumb.left = (short) left;
        thumb.top = top;
        thumb.right = (short) (thumb.left + width - 1);
        thumb.bottom = thumb.top + height - 1;
    }

    // 处理拖动滚动条，x和y参数是现在拖动点的坐标
    final void onDrag(int x, int y) {
        // Adds the pane scroll so the point is compared in the same coordinates as the bounds and
        // the thumb.
        if (owner != null && owner.pane != null) {
            // 加上容器的滚动偏移量
            x += owner.pane.getScrollX();
            y += owner.pane.getScrollY();
        }
        int clickX;
        int clickY;
        if (vertical) {
            // The cross-axis coordinate reuses the stored press point, so the synthetic click
            // stays inside the bar.
            clickX = dragX;
            // Points within 9 px of either end are the arrow zones and are ignored while dragging.
            if (y < (top + 9) || y > (bottom - 9)) {
                return;
            }
            // dragY always ends up equal to y. The thumb edge shifted by the drag delta becomes
            // the synthetic click point. Example: dragY 50, y 60, thumb.bottom 80 gives clickY
            // 90.
            if (dragY < y) {    // 下移
                clickY = (thumb.bottom + (y - dragY));
                dragY = dragY + (clickY - thumb.bottom);
            } else {
                clickY = (thumb.top + (y - dragY));
                dragY = dragY + (clickY - thumb.top);
            }
        } else {
            clickY = dragY;
            if (x < (left + 9) || x > (right - 9)) {
                return;
            }
            if (dragX < x) {    // 右移
                clickX = (thumb.right + (x - dragX));
                dragX = dragX + (clickX - thumb.right);
            } else {
                clickX = (thumb.left + (x - dragX));
                dragX = dragX + (clickX - thumb.left);
            }
        }
        // The synthetic point lies past the thumb edge by the drag distance, so handleClick moves
        // the thumb by exactly that distance.
        handleClick(clickX, clickY);
    }

    // 处理点击滚动条，x和y参数是点击点的坐标
    final boolean handleClick(int x, int y) {
        if (contains(x, y)) {
            int deltaXOffset = 0;
            int deltaYOffset = 0;
            int offset = 0;
            // Both arrow tests use the 9 by 9 squares at the top-left and bottom-right corners,
            // whatever the orientation.
            if (x < (left + 9) && y < (top + 9)) {    // 是否点击到向上或向左箭头
                scrollToEnd(false);
            } // 是否点击到向下或向右箭头
            else if (x > (right - 9) && x < right && y > (bottom - 9) && y < bottom) {
                scrollToEnd(true);
            } // 是否在thumb以外的区域点击或拖动上下左右箭头
            else if (x > thumb.left && x < thumb.right && y > thumb.top && y < thumb.bottom) {
                // 在thumb范围内点击或拖动，不做任何处理
            } else {
                // The offset is the signed distance from the nearer thumb edge to the click, and
                // that edge moves onto the click. The content delta scales the offset by
                // scrollable content over thumb travel. Example: content 400, height 100, thumb
                // 20, offset 31 gives 300 * 31 / 62 = 150.
                if (vertical) {
                    if (y < thumb.top) {
                        offset = y - thumb.top;
                    } else if (y > thumb.bottom) {
                        offset = y - thumb.bottom;
                    }
                    if (offset != 0) {
                        // 偏移值 x (容器内容高度 - 可视窗口高度) / ((可视窗口高度-scrollbar长度) - 箭头高度)
                        deltaYOffset = (owner.contentHeight - getHeight()) * offset / (getHeight() - thumb.height() - 18);
                        thumb.top += offset;
                        thumb.bottom += offset;
                    }
                } else {
                    if (x < thumb.left) {
                        offset = x - thumb.left;
                    } else if (x > thumb.right) {
                        offset = x - thumb.right;
                    }
                    if (offset != 0) {
                        deltaXOffset = (owner.contentWidth - getWidth()) * offset / (getWidth() - thumb.width() - 18);
                        thumb.left += offset;
                        thumb.right += offset;
                    }
                }
                if (offset != 0) {    // 如果存在偏移量，则重新绘制
                    scrollAndRepaint(deltaXOffset, deltaYOffset);
                }
            }
            // In touch mode, a click made while no drag target is set records the start point,
            // including a click on the thumb itself. The synthetic clicks from onDrag leave dragX
            // and dragY to onDrag.
            if (CanvasView.touchMode && CanvasView.dragTarget == null) {
                CanvasView.dragTarget = this;
                dragX = x;
                dragY = y;
            }
            return true;
        }
        return false;
    }

    // 使滚动条向顶部或底部滚动
    final boolean scrollToEnd(boolean end) {
        // Moves at most one viewport height, clamped to what remains, and returns false with
        // nothing changed when already at that end. Example: content 400, visible end 250 and
        // viewport 200 give a step of 150. The horizontal case also steps by viewportHeight.
        boolean jump = false;    // 标志是否需要跳转
        int jumpx = 0;    // x坐标的跳转量
        int jumpy = 0;    // y坐标的跳转量
        int step = THJava.canvas.viewportHeight;    // 跳转量
        int offset = vertical ? owner.bounds.top - owner.originY : owner.bounds.left - owner.originX;// 滚动条头部在原点的偏移量
        if (end) {
            int contentEnd;
            int visibleEnd;
            if (vertical) {
                contentEnd = owner.contentHeight;
                visibleEnd = owner.bounds.bottom - owner.originY;
            } else {
                contentEnd = owner.contentWidth;
                visibleEnd = owner.bounds.right - owner.originX;
            }
            // 检查滚动条已经滚动到底部，如果不是，则可以进行滚动
            if (contentEnd > visibleEnd) {
                step = Math.min(step, contentEnd - visibleEnd);
                jump = true;    // 标志需要跳转
            }
        } else {
            if (offset > 0) {    // 如果滚动条的头还在原点之下
                step = Math.min(step, offset);    // 为了防止向上滚动过程中头部越过原点，计算跳转量
                jump = true;    // 标志需要跳转
                step = -step;
            }
        }
        if (jump) {
            if (owner != null && owner.scrollState > 0) {
                owner.flags |= 2;
            }
            // The thumb is placed from the new scroll distance rather than moved by a delta.
            // Example: height 100, thumb 20, content 400 and new distance 150 give top + 9 + 62 *
            // 150 / 300 = top + 40.
            int offsetToOrigin = offset + step;
            if (vertical) {
                jumpy = step;
                thumb.top = (top + 9 + (getHeight() - thumb.height() - 18) * offsetToOrigin / (owner.contentHeight - getHeight()));
                thumb.bottom = thumb.top + length;
            } else {
                jumpx = step;
                thumb.left = (short) (left + 9 + (getWidth() - thumb.width() - 18) * offsetToOrigin / (owner.contentWidth - getWidth()));
                thumb.right = (short) (thumb.left + length);
            }
            scrollAndRepaint(jumpx, jumpy);
            return true;
        }
        return false;
    }

    // 使用目前偏移量滚动该滚动条
    private void scrollAndRepaint(int deltaXOffset, int deltaYOffset) {
        owner.scrollTo(deltaXOffset, deltaYOffset);
        ErrorInfo.dirty = true;
        owner.paint();
    }

    /**
     * Draws a 9 by 9 button: the fill, an 8 by 8 drawRect that covers 9 pixels each way, and the 7
     * by 7 arrow image inset one pixel and turned by dir.
     */
    static void drawArrowButton(Graphics g, int x, int y, int dir) {
        g.setColor(0xBACBF4);
        CanvasView.fillArea(x, y, 9, 9, g);
        g.setColor(0x666666);
        g.drawRect(x, y, 8, 8);
        g.drawRegion(arrowImage, 0, 0, 7, 7, dir, x + 1, y + 1, 0);
    }

    // 绘制滚动条及其组成部分
    final void paint() {
        paint(ScriptRunner.graphics);
    }
    final void paint(Graphics g) {
        int offsetX = 0;
        int offsetY = 0;
        if (owner != null && owner.pane != null) {
            offsetX = owner.pane.getScrollX();
            offsetY = owner.pane.getScrollY();
        }
        if (fixedSize) {
            drawTrack(g, offsetX, offsetY);
            return;
        }
        // 绘制滚动条背景和顶部的箭头
        g.setColor(0xEEEDE3);
        CanvasView.fillArea(left - offsetX, top - offsetY, getWidth(), getHeight(), g);
        drawArrowButton(g, left - offsetX, top - offsetY, startArrowTransform);
        // 绘制thumb
        g.setColor(0xBACBF4);
        CanvasView.fillArea(thumb.left - offsetX, thumb.top - offsetY, thumb.width(), thumb.height(), g);
        // 绘制thumb灰色边框
        g.setColor(0x666666);
        g.drawRect(thumb.left - offsetX, thumb.top - offsetY, thumb.width() - 1, thumb.height() - 1);
        // 绘制滚动条底部的箭头
        drawArrowButton(g, right - offsetX - 9 + 1, bottom - offsetY - 9 + 1, endArrowTransform);
        // a bar drawn while focus targets are collected becomes one
        if (THJava.canvas.layoutMode != 0 && CanvasView.hasFocus) {
            THJava.canvas.addFocusTarget(this, 2, null);
        }
    }

    /* 绘制固定尺寸的滚动条轨道 */
    final void drawTrack(Graphics g, int offsetX, int offsetY) {
        g.setColor(0x151515);
        // Orientation here follows the thumb's shape, not the vertical field: a thumb wider than
        // tall draws a horizontal track.
        if (thumb.width() > thumb.height()) {// 横向
            CanvasView.fillArea(left - offsetX, top - offsetY, getWidth(), 1, g);
            int trackStart = left - offsetX;//左边位置
            int trackEnd = trackStart + getWidth() - 1;//右边位置
            int thumbStart = thumb.left - offsetX;
            int thumbEnd = thumbStart + thumb.width() - 1;
            int y = top - offsetY + 1;
            // Columns left of the thumb use the light image and thumb columns the darker one, with
            // a divider line at each thumb end; trackEnd is inclusive in this branch.
            while (trackStart < thumbStart) {
                g.drawRegion(vTrackLightImage, 0, 0, 1, 5, 0, trackStart++, y, 0);
            }
            //绘制分割线
            g.setColor(0xD529C);
            g.drawLine(thumbStart, y, thumbStart, y + 4);
            thumbStart += 1;
            while (thumbStart <= thumbEnd) {
                g.drawRegion(vTrackImage, 0, 0, 1, 5, 0, thumbStart++, y, 0);
            }
            g.drawLine(thumbEnd, y, thumbEnd, y + 4);
            thumbEnd += 1;
            while (thumbEnd <= trackEnd) {
                g.drawRegion(vTrackLightImage, 0, 0, 1, 5, 0, thumbEnd++, y, 0);
            }
        } else {
            // When this bar has focus and the canvas is scrolled, the track and thumb start
            // topSpace pixels lower and the track shrinks by as much. Example: top 0, height 100,
            // topSpace 20 fills rows 20 to 99.
            int topSpace = 0;
            if (CanvasView.focusedItem == this) {
                topSpace = CanvasView.scrollOffset > 0 ? CanvasView.scrollOffset : 0;
            }
            CanvasView.fillArea(left - offsetX, top - offsetY + topSpace, 1, getHeight() - (topSpace > 0 ? topSpace : 0), g);
            int trackStart = top - offsetY + topSpace;
            int trackEnd = trackStart + getHeight() - (topSpace > 0 ? topSpace : 0);
            int thumbStart = thumb.top - offsetY + topSpace;
            int thumbEnd = thumbStart + thumb.height();
            int x = left - offsetX + 1;
            while (trackStart < thumbStart) {
                g.drawRegion(hTrackLightImage, 0, 0, 5, 1, 0, x, trackStart++, 0);
            }
            //绘制分割线
            g.setColor(0xD529C);
            g.drawLine(x, thumbStart, x + 4, thumbStart);
            if (thumbImage != null) {
                thumbStart += 1;
                // Interior rows run between the divider lines at thumbStart and thumbEnd - 1.
                while (thumbStart < thumbEnd - 1) {
                    g.drawRegion(thumbImage, 0, 0, 5, 1, 0, x, thumbStart++, 0);
                }
            }
            g.drawLine(x, thumbEnd - 1, x + 4, thumbEnd - 1);
            while (thumbEnd < trackEnd) {
                g.drawRegion(hTrackLightImage, 0, 0, 5, 1, 0, x, thumbEnd++, 0);
            }
        }
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int length) {
        // Lengths under 6 become 6, and the thumb's bottom is stretched to match whatever the
        // orientation.
        if (length >= 6) {
            this.length = length;
        } else {
            this.length = 6;
            this.thumb.bottom = this.thumb.top + this.length;
        }
    }

    // puts the thumb's leading edge pos pixels into the bar, keeping its length
    final void setPosition(int pos) {
        // pos counts from the bar's own top or left, arrow zones included. Example: top 30, pos 9,
        // length 20 give a thumb from 39 to 59.
        if (vertical) {
            thumb.top = top + pos;
            thumb.bottom = thumb.top + length;
        } else {
            thumb.left = (short) (left + pos);
            thumb.right = (short) (thumb.left + length);
        }
    }

    /**
     * Replaces the image tiled inside a vertical track thumb; null leaves only the divider lines.
     */
    final void setThumbImage(Image img) {
        thumbImage = img;
    }

}
