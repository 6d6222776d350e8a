import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabItem extends Widget
{
  /**
   * The host of the item
   */

  Host host;

  /**
   * The tab label, or null
   */

  Choice label;

  /**
   * The font used to draw the label
   */

  private BitmapFont font;

  /**
   * The item color; 0xFFFFFF by default
   */

  private int color;

  Bookmark entry;

  static TabItem current = null;

  /**
   * The tab type: 1 when created selected, 0 otherwise.
   * Type 4 (the go button) enables the drop-down arrow and the item menu.
   */

  int    kind;

  Choice registry;

  Image  icon;
  boolean visible;

  ClickListener listener;

  public TabItem (final int x,
                  final int y,
                  final int width,
                  final int height,
                  final Host host,
                  final ErrorInfo parent,
                  final Choice label,
                  final Image icon,
                  final boolean visible,
                  final boolean selected)
  {
    this.left = (short)x;
    this.top = y;
    setRight(width);
    setBottom(height);
    this.label = label;
    this.host = host;
    this.owner = parent;
    this.font = ScriptRunner.selectFont(2, false);
    this.color = 0x00ffffff;

    if (selected)
    {
      this.kind = 1;
    }
    else
    {
      this.kind = 0;
    }

    this.registry = THJava.emptyString;
    this.icon = icon;
    this.visible = visible;
  }

  final void setFont (final int size,
                      final boolean bold)
  {
    this.font = ScriptRunner.selectFont(size, bold);
  }

  final void setColor (final int color)
  {
    this.color = color;
  }

  final void paint ()
  {
    // Paired with restoreClip at the end, so the clip narrowed below does not leak to later
    // painting.
    ScriptRunner.saveClip();

    final Graphics graphics = ScriptRunner.graphics;

    // Convert to screen coordinates by removing the container's scroll offset.
    int  x = this.left - this.owner.getScrollX();
    int  y = this.top - this.owner.getScrollY();

    final int width = this.getWidth();
    final int height = this.getHeight();

    final BitmapFont font = this.font;

    // Saved so the caller's drawing color is put back after painting.
    final int previousColor = graphics.getColor();

    try
    {
      // Background: always filled.
      //
      graphics.setColor(this.color);

      // For type 4, draw an outer frame and a shadow
      // around the actual box.
      //
      if (this.kind == 4)
      {
        // Type 4 ignores the item color: a black box with a white fill inset by one pixel on the
        // top and right leaves a one-pixel border.
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x00ffffff);
        graphics.fillRect(x, y + 1, width - 1, height - 1);

        Util.drawShadowBox(graphics, x, y + 5, width, height - 5);
      }
      else
      {
        graphics.fillRect(x, y, width, height);
      }

      // The clip is widened by the font's overhang so glyphs reaching above or below the box still
      // show.
      graphics.clipRect(x, y - font.topOverhang, width, height + font.extraHeight);

      // For type 4, if there is more than one search engine,
      // draw the drop-down arrow that opens their menu.

      if (this.kind == 4)
      {
        if (Storage.searchEngines.size() > 1)
        {
          int arrowX = x;

          if (this.icon != null)
          {
            arrowX += this.icon.getWidth() + 3;
          }

          Util.drawDropDownArrow(graphics, arrowX, y, x + width - arrowX, height);
        }
      }

      // Draw the icon, vertically centered, and move
      // the text start past it.
      //
      if (this.icon != null)
      {
        graphics.drawImage(this.icon, x + 2, y + (height >> 1),
                           Graphics.VCENTER | Graphics.LEFT);

        // Two pixels of margin plus a two-pixel gap: a 16-pixel icon moves the text start by 20.
        x += this.icon.getWidth() + 4;
      }

      graphics.setColor(0x00000000);

      // Draw a non-empty label, fitted to the remaining width.

      if (this.label != null && !THJava.emptyString.equalsText(this.label))
      {
        Choice label = this.label;

        if (this.font != null)
        {
          // Available width excludes the icon space and a 2-pixel margin; for example, width 80
          // with a 16-pixel icon leaves 58.
          label = Util.wrapLabel(label,
                                   width
                                   - (this.icon != null ? this.icon.getWidth() + 4 : 0)
                                   - 2,
                                   font);

          label.draw(graphics, x, y + 1, font, 0);
        }
        else
        {
          String text = Util.ellipsize(label.toString(),
                                       width
                                       - (this.icon != null ? this.icon.getWidth() + 4 : 0)
                                       - 2,
                                       null, -1);

          graphics.setFont(null);
          graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    catch (final Exception e)
    {
      // Painting errors are ignored.
    }
    catch (final Throwable throwable)
    {
      // Errors other than Exception propagate and skip the color and clip restore below.
      throw throwable;
    }

    graphics.setColor(previousColor);
    ScriptRunner.restoreClip();
  }

  /* ***
   *
   * Handles a press at the given point. Returns true
   * if the press hit this tab.
   *
   */

  final boolean handleClick (final int x, final int y)
  {
    // A type of 0 makes the tab ignore presses entirely.
    if (type == 0)
    {
      return false;
    }

    if (contains(x, y))
    {
      // For type 4, if there is more than one search engine,
      // bring up the item menu.
      //
      if (kind == 4 && Storage.searchEngines.size() > 1)
      {
        // The menu is shown before the listener runs; both happen on the same press.
        THJava.showItemMenu(this);
      }

      if (listener != null)
      {
        listener.onClick(this);
      }

      return true;
    }

    return false;
  }
}
