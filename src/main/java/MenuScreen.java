import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends BaseScreen {

	static Font titleFont = MenuController.boldFont;
	static Font listFont = MenuController.normalFont;
	boolean headerMode;	// full-screen list with a title bar
	private DropDownList parent;
	private int visibleRows;
	private ScrollBar scrollBar;
	private int pageStep;


	private int selectedIndex;	// the index of the item that is currently selected
	private int topIndex;		// the index of the item that is drawn at the top of the list box

	private int kind;
	Object payload;   // extra data used by the selected action
	private Choice[] items; // the items in the list
	private int[] commandIds; // list of command ids for each menu item
	private BitmapFont textFont;
	private boolean checkMode; // true if items are drawn with checkbox
	private byte[] checkedStates; // used in checkbox mode to indicate the selected state of each item
	private int columnCount;
	private Image checkedImage; // checkbox image
	private Image uncheckedImage;

	private Choice title;

	MenuScreen(Choice[] items, Choice title, int selectedIndex, int kind) {
		this(items, title, selectedIndex, kind, false);
	}

	MenuScreen(int[] ids, Choice[] items, Choice title) {
		this(items, title, 0, 19, false);
		commandIds = new int[ids.length];
		System.arraycopy(ids, 0, commandIds, 0, ids.length);
	}

	private MenuScreen(Choice[] items, Choice title, int selectedIndex, int kind, boolean checkable) {
		columnCount = 1;
		pageStep = 1;
		topIndex = 0;
		visibleRows = 1;
		this.selectedIndex = 0;
		this.scrollBar = null;

		this.checkMode = false;
		this.checkedImage = null;
		this.uncheckedImage = null;
		this.checkedStates = null;

		this.title = StringTable.get(57);

		this.checkMode = checkable;
		this.selectedIndex = selectedIndex;
		headerMode = true;
		this.kind = kind;

		if (checkMode) {
			// In checkbox mode a leading "all" row is inserted at index 0. From here on, items in
			// this.items are shifted by one relative to the array passed in.
			this.items = new Choice[items.length + 1];
			this.items[0] = StringTable.get(249);
			System.arraycopy(items, 0, this.items, 1, items.length);
		} else {
			this.items = items;
		}
		this.title = title;
		listFont = MenuController.normalFont;

		ScriptRunner.ensureFontsLoaded();
		textFont = ScriptRunner.selectFont(1, false);
		if (!Choice.useBitmapFont() || this.kind == 32) {
			layout();
		} else {
			listFont = null;
			layout();
		}
	}


	MenuScreen(DropDownList parent) {
		columnCount = 1;
		pageStep = 1;
		topIndex = 0;
		visibleRows = 1;
		this.selectedIndex = 0;
		this.scrollBar = null;

		this.checkMode = false;
		this.checkedImage = null;
		this.uncheckedImage = null;
		this.checkedStates = null;

		this.title = StringTable.get(57);

		this.parent = null;

		this.parent = parent;
		this.selectedIndex = this.parent.selectedIndex;

		this.items = new Choice[this.parent.items.size()];
		this.parent.items.copyInto(this.items);

		this.textFont = this.parent.font;
		listFont = null;

		// Converts the parent control's position from container coordinates into screen
		// coordinates by removing the scroll offset and canvas offset.
		left = (short) (parent.left - parent.owner.getScrollX() - THJava.canvas.scrollX);
		if (!Choice.useBitmapFont()) {
			listFont = null;
			// Without the bitmap font, the popup is raised by one text row so that it covers the
			// control itself.
			top = this.parent.top - parent.owner.getScrollY() - THJava.canvas.scrollY - textFont.getHeight();
		}
		else {
			listFont = null;
			top = this.parent.top - parent.owner.getScrollY() - THJava.canvas.scrollY;
		}
		// In layout mode 2, a header bar occupies the top of the screen, so the popup is pushed
		// below it plus one pixel.
		if (THJava.canvas.layoutMode == 2) {
			top += THJava.canvas.headerTop + 1;
		}

		layout();
	}

	final int getKind() {
		return kind;
	}



	final void show() {
		// Only one menu screen can be active at a time. A second show() while one is open does
		// nothing.
		if (CanvasView.activeScreen instanceof MenuScreen) {
			return;
		}

		beforeShow();
		CanvasView.menuOpen = true;

		// Kind 25 sets its own soft-key label from the selected entry's type, instead of using a
		// fixed label.
		if (kind == 25) {
			announceSelection();
		} else {
			if (checkMode) {
				// Registering with id 117 makes the left soft key act like FIRE/confirm in
				// handleCommand. Id 2 is the cancel path.
				MenuController.bar.set(StringTable.get(47), 117, 0);
				THJava.canvas.resetFocus();
			} else {
				MenuController.bar.set(StringTable.get(44), 117, 0);
			}
		}
		MenuController.bar.set(StringTable.get(20), 2, 1);

		THJava.resetMenuState();
		CanvasView.activeScreen = this;
		THJava.canvas.repaint();

	}

	final void refreshLayout() {
		if (parent != null) {
			left = (short) (parent.left - parent.owner.getScrollX() - THJava.canvas.scrollX);
			top = parent.top - parent.owner.getScrollY() - THJava.canvas.scrollY - (Choice.useBitmapFont() ? 0 : parent.font.getHeight());
			if (THJava.canvas.layoutMode == 2) {
				top += THJava.canvas.headerTop + 1;
			}
		}
		layout();
	}

	final void drawList(Graphics g2) {
		int width = getWidth();
		int height = getHeight();

		// drawing the dialog background rect
		if (headerMode) {
			if (kind != 19) {
				g2.setColor(0x75B9DA);
				g2.fillRect(0, 0, width + 5, top);
				g2.setColor(0xF7DA95);
				g2.fillRect(0, top, width + 5, THJava.canvas.screenHeight - top);
				g2.setColor(0xffffff);

				// draw the title image on the menubox
				int x = 5;
				if (THJava.canvas.logoImage != null) {
					g2.drawImage(THJava.canvas.logoImage, 5, 0, Graphics.LEFT | Graphics.TOP);
					x += THJava.canvas.logoImage.getWidth() + 2;
				}
				if (listFont != null && !Choice.useBitmapFont()) {
					g2.setFont(titleFont);
					g2.drawString(title.toString(), x, 2, Graphics.LEFT | Graphics.TOP);
				} else {
					title.draw(g2, x, 2, ScriptRunner.selectFont(2, false), 0);
				}
			} else {
				int titlebarHeight = FetchTask.barHeight;
				int logoHeight = THJava.canvas.logoImage.getHeight();
				int logoWidth = THJava.canvas.logoImage.getWidth();

				g2.setColor(0xffffff);
				// the logo is centred in the title bar when it is not taller
				int logoY = titlebarHeight < logoHeight ? 0 : ((titlebarHeight - logoHeight) >> 1);
				int borderY = (logoY + logoHeight - 3);

				// clear the screen
				g2.fillRect(0, 0, THJava.canvas.screenWidth, THJava.canvas.screenHeight);

				// draw the bar and border
				g2.setColor(0x24476C);
				g2.fillRect(0, 0, THJava.canvas.screenWidth, borderY);
				g2.drawImage(THJava.canvas.borderImage, -3, logoY + logoHeight - 4, 0);

				// draw the logo
				g2.drawImage(THJava.canvas.logoImage, 0, logoY, 0);

				// draw the text
				g2.setColor(0xffffff);
				BitmapFont bFont = ScriptRunner.scaledPageFont;
				StringTable.get(38).draw(g2, logoWidth + 5, (borderY - bFont.getHeight()) >> 1, bFont, 0);
			}
			g2.setColor(0x000000);
		} else {
			// cast the shadow frame
			g2.setColor(0x8FB58B);
			g2.fillRect(left + width, top + 3, 3, height - 2);
			g2.fillRect(left + 3, top + height, width, 3);
			g2.setColor(0xffffff);
			// clear the list panel background
			g2.fillRect(left, top, width, height);
			g2.setColor(0x0);
			// draw the borders
			g2.drawRect(left, top, width, height);
		}

		int itemX, itemY, itemHeight, ellipsisWidth;
		int count = items.length;
		// A 6-pixel column is reserved for the scroll bar only when some rows are hidden.
		int scrollBarWidth = (visibleRows < count ? 6 : 0);

		// set clip behind the scrollbar
		int oldClipX = g2.getClipX();
		int oldClipY = g2.getClipY();
		int oldClipW = g2.getClipWidth();
		int oldClipH = g2.getClipHeight();
		g2.setClip(left, top, width - scrollBarWidth, height);

		String item;

		if (listFont != null) {
			ellipsisWidth = listFont.stringWidth("...");
			itemHeight = listFont.getHeight();
		} else {
			ellipsisWidth = textFont.stringWidth("...");
			if (parent != null) {
				itemHeight = parent.itemHeight;
			} else {
				itemHeight = textFont.getHeight();
			}
		}
		itemX = left + 1;
		itemY = top + 1;
		Font oldFont = g2.getFont();
		if (listFont != null) {
			g2.setFont(listFont);
		}
		int checkWidth = 0;
		if (checkMode && checkedImage != null) {
			checkWidth = checkedImage.getWidth();
			itemX += checkWidth;
		}
		for (int i = topIndex; i < count; i++) {
			item = items[i].toString();
			if (item != null) {
				if (selectedIndex == i) {
					g2.setColor(0x0F49D4);
					g2.fillRect(itemX, itemY, width - scrollBarWidth, itemHeight);
					g2.setColor(0xffffff);
				}

				int rowHeight = itemHeight;
				if (checkMode) {
					// In checkbox mode, a row is at least as tall as the check image plus 2
					// pixels, so images do not overlap.
					rowHeight = Math.max(itemHeight, checkWidth + 2);
					if (checkedImage != null && uncheckedImage != null) {
						if (checkedStates[i] == 1) {
							g2.drawImage(
									checkedImage,
									itemX - 1,
									itemY + (rowHeight >> 1),
									Graphics.RIGHT | Graphics.VCENTER);
						} else {
							g2.drawImage(
									uncheckedImage,
									itemX - 1,
									itemY + (rowHeight >> 1),
									Graphics.RIGHT | Graphics.VCENTER);
						}
					}
				}

				if (listFont != null) {
					g2.drawString(
							Util.ellipsize(item, width - scrollBarWidth - checkWidth, listFont, ellipsisWidth),
							itemX + 3,
							itemY,
							Graphics.LEFT | Graphics.TOP);
				} else {
					item = Util.ellipsize(item, width - scrollBarWidth - checkWidth, textFont, ellipsisWidth);
					new Choice(item).draw(g2, itemX + 3, itemY, textFont, 0);
				}
				itemY += rowHeight;

				if (selectedIndex == i) {
					g2.setColor(0x000000);
				}

				// no more room to draw remaining items
				if (itemY > top + height) {
					break;
				}
			}
		}

		// draw the scrollbar if it is necessary
		if (visibleRows < count) {
			g2.setClip(left + width - scrollBarWidth - 1, top, 7, height + 1);
			// draw the scroll bar
			int thumbLength = height * visibleRows / count;
			int thumbOffset = height * topIndex / count;
			scrollBar.setBounds(left + width - scrollBarWidth, top + thumbOffset + 1, scrollBarWidth - 1, thumbLength);
			scrollBar.paint(g2);
		}
		g2.setFont(oldFont);

		// restore the previous clip
		g2.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

	}

	private void layout() {
		int menuWidth;
		int menuHeight;

		if (headerMode) {
			// set the position and padding
			left = 5;
			if (listFont != null) {
				top = listFont.getHeight() + 1;
			} else {
				top = FetchTask.barHeight + 1;
			}
			if (THJava.canvas.logoImage != null &&
					THJava.canvas.logoImage.getHeight() > top) {
				top = THJava.canvas.logoImage.getHeight();
				if (kind == 19) {
					if (FetchTask.barHeight > top) {
						top = FetchTask.barHeight;
					} else {
						// add some padding
						top += 4;
					}
				}
			}
			menuWidth = THJava.canvas.screenWidth - 5;
			menuHeight = MenuController.contentHeight - FetchTask.barHeight - 1;
		} else {
			int labelWidth;
			top = Math.max(top, FetchTask.barHeight);
			left = (short) Math.max(left, 5); // at least 5 pixels from the left edge
			// get the maximum width of
			// all the items on the menu
			if (parent.getWidth() > parent.getHeight()) {
				menuWidth = parent.getWidth() - parent.getHeight();
			} else {
				menuWidth = parent.getWidth();
			}

			for (int i = 0; i < items.length; i++) {
				if (listFont != null) {
					labelWidth = listFont.stringWidth(items[i].toString());
					labelWidth += 6;
				} else {
					labelWidth = items[i].measureWidth(parent.font, listFont);
					labelWidth += 6;
				}
				menuWidth = Math.max(menuWidth, labelWidth);
			}

			// get the maximum height of
			// the menu, limited to the
			// available screen height
			if (listFont != null) {
				menuHeight = items.length * listFont.getHeight() + 5;
			} else if (parent != null) {
				menuHeight = items.length * parent.itemHeight + 5;
			} else {
				menuHeight = items.length * textFont.getHeight() + 5;
			}
			int maxMenuHeight = (MenuController.contentHeight - 5);
			menuHeight = Math.min(menuHeight, maxMenuHeight);

			// move the menu box up if it is cut off
			if (top + menuHeight > maxMenuHeight) {
				top = (MenuController.contentHeight - 5) - menuHeight;
			}

			// limit the width to the screen
			int maxWidth = THJava.canvas.screenWidth - 10; // 10 is the decorations
			menuWidth = Math.min(menuWidth, maxWidth);

			// move the menu left if it is cut off
			if (left + menuWidth > maxWidth) {
				left = (short) ((THJava.canvas.screenWidth - 5) - menuWidth);
			}
		}

		if (listFont != null) {
			// Rows are counted from the usable height, which excludes the 2 pixels of border. In
			// popup mode, if not every item fits, the box then shrinks to a whole number of rows
			// plus the 5-pixel frame.
			visibleRows = (menuHeight - 2) / (columnCount * listFont.getHeight());
			if (visibleRows < items.length && !headerMode) {
				menuHeight = visibleRows * listFont.getHeight() + 5;
			}
		} else if (parent != null) {
			visibleRows = (menuHeight - 2) / (columnCount * parent.itemHeight);
			if (visibleRows < items.length && !headerMode) {
				menuHeight = visibleRows * parent.itemHeight + 5;
			}
		} else {
			visibleRows = (menuHeight - 2) / (columnCount * textFont.getHeight());
			if (visibleRows < items.length && !headerMode) {
				menuHeight = visibleRows * textFont.getHeight() + 5;
			}
		}

		setRight(menuWidth);
		setBottom(menuHeight);

		// Keeps one row of context above the selection when possible. The clamp below ensures the
		// last page is not left partly empty.
		topIndex = (selectedIndex - 1);
		if (topIndex + visibleRows > items.length) {
			topIndex = items.length - visibleRows;
		}
		topIndex = Math.max(topIndex, 0);

		// create the scrollbar if it is needed
		if (visibleRows < items.length) {
			scrollBar = new ScrollBar(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
		}

	}

	final void handleCommand(int cmd) {
		switch (cmd) {
		// Cancel. In checkbox mode, selections are sent with mask 0, so the receiver sees every
		// item unchecked.
		case 2:
			CanvasView.menuOpen = false;
			if (THJava.pickingBookmark) {
				THJava.debugMode = true;
				THJava.instance.handleCommand(3);
			} else {
				super.hide();
			}

			if (checkMode) {
				sendSelections(0);
			}

			if(ScriptRunner.currentPage!=null&&ScriptRunner.currentPage.root!=null){ //to redraw background
				// Toggling buffering around redrawBackground with backgroundOnly set repaints only
				// the page background under the closed menu. Both flags are restored afterwards.
				CanvasView canvas=THJava.canvas;
				canvas.setBuffered(false);
				CanvasView.backgroundOnly = true;
				canvas.setBuffered(true);
				canvas.redrawBackground();
				canvas.setBuffered(false);
				CanvasView.backgroundOnly = false;
			}
			break;
		case 25:
		case 117:

			if (THJava.pickingBookmark) {
				performAction(31);
				return;
			} else {
				if (checkMode) {
					sendSelections(1);
				}
				else {
					if (!headerMode) {
						// Popup mode: the parent control is updated and a change message is sent
						// only when the selection actually moved. The parent's index is stored as
						// a short.
						if (parent.selectedIndex != selectedIndex) {
							parent.selectedIndex = (short) selectedIndex;
							MenuState.changed = true;
							THJava.sendMessage(parent.markup() + (parent.dropped ? "<dm," : "<lm,") + parent.selectedIndex + ">\r\n", 0);
							parent.owner.beginEdit();
							parent.paint();
							parent.owner.endEdit();
						}
					} else {
						// Kind 32 runs no action, and the break below leaves the menu open.
						if (kind != 32) {
							CanvasView.menuOpen = false;
							super.hide();
							performAction(kind);
							return;
						}
						break;
					}
				}
			}
			CanvasView.menuOpen = false;
			super.hide();

			break;
		case 124:
			MenuBuilder menu = new MenuBuilder(4, 0, MenuController.menuOffset);
			menu.addItem(117, StringTable.get(44), 0, null);

			menu.addItem(129, StringTable.get(61), 1, null);
			menu.addItem(125, StringTable.get(45), 2, null);
			menu.addItem(126, StringTable.get(5), 3, null);

			// activeScreen is cleared while soft keys are registered, so the commands are not
			// attached to this screen. It is then restored.
			CanvasView.activeScreen = null;
			MenuController.bar.set(StringTable.get(44), 101, 0);
			MenuController.bar.set(StringTable.get(20), 127, 1);
			CanvasView.activeScreen = this;
			MenuController.show(menu);
			break;
		case 127:
			CanvasView.activeScreen = null;

			MenuController.bar.set(StringTable.get(19), 0, 0);
			MenuController.bar.set(StringTable.get(20), 2, 1);
			CanvasView.activeScreen = this;
			MenuController.show(null);
			THJava.updateSoftKeys();
			break;
		}
	}

	final boolean handleKey(int key, boolean fromKey) {

		int action = getAction(key);
		boolean repaint = false;
		boolean select = false;
		switch(action) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.KEY_NUM2: {
			if (pageStep <= 1 || action == Canvas.LEFT) {
				// just decrement normally
				if (selectedIndex > 0) {
					selectedIndex--;
				}

				// roll around to the end
				else {
					selectedIndex = items.length - 1;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					topIndex = selectedIndex - visibleRows + 1;
					if (topIndex < 0) {
						topIndex = 0;
					}

					// jump to next page start
					if (pageStep > 1) {
						// Rounds topIndex up to a multiple of pageStep, so the top row stays
						// aligned to a page start after wrapping. For example, with pageStep 3, 7
						// becomes 9.
						topIndex = (topIndex + pageStep - 1) / pageStep * pageStep;
					}
				}
			}

			// decrement by the page step
			else {
				if (selectedIndex - pageStep >= 0) {
					selectedIndex -= pageStep;
				} else {
					// move up to the last column
					selectedIndex = (selectedIndex) - pageStep + (items.length+pageStep-1) / pageStep * pageStep;
					selectedIndex = Math.min(selectedIndex, items.length - 1);
					if (topIndex + visibleRows - 1 < selectedIndex) {
						topIndex = (selectedIndex - visibleRows + pageStep) / pageStep * pageStep;
					}
				}
			}

			// adjust the top index
			if (selectedIndex < topIndex) {
				// Scrolls back one page step only if that keeps topIndex non-negative.
				if (topIndex >= pageStep) {
					topIndex -= pageStep;
				}
			}

			if (kind == 25) {
				announceSelection();
			}

			repaint = true;
			select = true;
			break;
			}

		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.KEY_NUM8: {
			if (pageStep <= 1 || action == Canvas.RIGHT) {
				// just increment normally
				if (selectedIndex < items.length - 1) {
					selectedIndex++;
				}

				// roll around to the start
				else {
					selectedIndex = 0;
					topIndex = 0;
				}
			}

			// jump forward by the page step
			else {
				if (selectedIndex + pageStep <= items.length - 1) {
					selectedIndex += pageStep;
				}

				// if any items are left on this page
				// go to the last item
				else if (selectedIndex / pageStep < (items.length - 1) / pageStep) {
					selectedIndex = items.length - 1;
				}

				// go to the item at the beginning
				// of the next page
				else {
					// Wraps forward past the last page into the same column on the first page. For
					// example, 10 items with pageStep 4 and index 9 give 9 + 4 - 12 = 1.
					selectedIndex = (selectedIndex + pageStep - ((items.length + pageStep-1) / pageStep * pageStep));
					selectedIndex = Math.max(selectedIndex, 0);
					topIndex = 0;
				}
			}

			// keep this item in the visible index range
			if (selectedIndex >= topIndex + visibleRows) {
				topIndex += pageStep;
			}

			repaint = true;
			select = true;

			if (kind == 25) {
				announceSelection();
			}

			break;
		}

		case Canvas.FIRE: {
			if (checkMode) {
				// XOR with 1 toggles between 0 and 1. This relies on checkedStates only ever
				// holding 0 or 1.
				checkedStates[selectedIndex] = (byte) (1 ^ checkedStates[selectedIndex]);
				// Row 0 acts as "select all", so toggling it copies its new state to every other
				// row. Unchecking any other row clears row 0, but checking the last unchecked row
				// does not set row 0 again.
				if (selectedIndex == 0) {
					for (int i = 1; i < checkedStates.length; i++) {
						checkedStates[i] = checkedStates[0];
					}
				} else if (checkedStates[selectedIndex] == 0) {
					checkedStates[0] = 0;
				}
				THJava.canvas.repaint();
				return true;
			} 
			else {
				if (0 == items.length && title.equalsText(StringTable.get(6))) {
					handleCommand(126);
					return true;
				}
				handleCommand(117);
				return true;
			}
		}
		default: 
			break;
		}
		// repaint the screen if necessary
		if (repaint) {
			THJava.repaintNow();
		}
		// When the event comes from somewhere other than a key (fromKey is false), the canvas is
		// also notified through forwardKey.
		if (select && !fromKey) {
			THJava.canvas.forwardKey(key);
		}
		return true;
	}

	private void announceSelection() {
		
		if (kind == 25) {
			if (selectedIndex < Storage.collections.size()) {
				BaseScreen prev = CanvasView.activeScreen;
				CanvasView.activeScreen = null;
				if (((ListItem) Storage.collections.elementAt(selectedIndex)).type == 1) {
					MenuController.bar.set(StringTable.get(159), 117, 0);
				} else {
					MenuController.bar.set(StringTable.get(158), 117, 0);
				}
				CanvasView.activeScreen = prev;
			}

		}
	}

	final boolean handleDrag(int x, int y) {
		boolean handled = false;

		// handle the scroll bar scrolling
		if (scrollBar != null) {
			// start dragging the scroll bar
			if (dragStartY == 0) {
				// check if the user dragged the scroll thumb
				if (x > scrollBar.left && x < scrollBar.right && y > scrollBar.thumb.top && y < scrollBar.thumb.bottom) {
					// set the thumb as the section that is being dragged
					draggingList = false;
					dragStartY = y;
				}

				// the user touched the list area
				else if (x > left && x < right && y > top && y < bottom) {
					draggingList = true;
					dragStartY = y;
				}
			}

			// the user is currently dragging the thumb or the list
			else {
				// determine the number of items
				int numItems = 0;
				if (parent != null) {
					numItems = parent.items.size();
				} else if (items != null) {
					numItems = items.length;
				}

				// see if the user dragged the thumb or list at least
				// enough to move one row
				if (Math.abs(dragStartY - y) > (bottom - top) / (numItems - visibleRows)) {
					// determine how many rows to move
					int lines;
					if (draggingList) {
						// The row count is computed in 1/64 fixed point: the low 6 bits are the
						// fractional part. That fraction accumulates in dragRemainder, so slow
						// drags still advance once enough fractions add up.
						lines = (Math.abs(dragStartY - y) * visibleRows << 6) / (bottom - top);
					} else {
						lines = (Math.abs(dragStartY - y) * numItems << 6) / (bottom - top);
					}
					dragRemainder += lines & 0x3f;
					lines >>= 6;
					// A strict "greater than" means a remainder of exactly 64 carries over without
					// adding a row.
					if (dragRemainder > 64) {
						lines = lines + 1;
						dragRemainder -= 64;
					}
					// scroll the thumb or list in the appropriate direction
					int direction = (draggingList ? -1 : 1);

					if (y < dragStartY) {
						topIndex -= direction * lines;
					} else {
						topIndex += direction * lines;
					}

					// keep the list from jumping into the new page
					topIndex = Math.min(topIndex, numItems - visibleRows);
					topIndex = Math.max(topIndex, 0);

					// start the drag again from the current position
					dragStartY = y;

					// repaint the menu
					THJava.canvas.repaint();
				}
			}

			return true;
		}

		return handled;
	}

	final void handlePress(int x, int y) {
		// end scroll bar dragging
		if (dragStartY != 0) {
			dragStartY = 0;
		}
		// check if the user pressed on the scroll bar
		else if (scrollBar != null && x > scrollBar.left && x < scrollBar.right && y > top && y < bottom) {

			// determine the number of items
			int numItems = 0;
			if (parent != null) {
				numItems = parent.items.size();
			} else if (items != null) {
				numItems = items.length;
			}

			if (y > scrollBar.thumb.bottom) // below the thumb
			{
				topIndex += visibleRows - 1;
			} else if (y < scrollBar.thumb.top) {
				topIndex -= (visibleRows - 1);
			}

			// keep the list from jumping into the new page
			topIndex = Math.min(topIndex, numItems - visibleRows);
			topIndex = Math.max(topIndex, 0);

			return;
		} // x,y fall within item list area ?
		else if (contains(x, y)) {
			// compute the offset into the items
			int minRowHeight = 0;
			if (checkMode) {
				minRowHeight = checkedImage.getHeight() + 2;
			}
			int offset;
			if (listFont != null) {
				// The row under the tap is computed from the row height, with the checkbox image
				// height as a lower bound. Taps past the last row are clamped to the last item.
				offset = topIndex + (y - top) / (columnCount * Math.max(minRowHeight, listFont.getHeight()));
			} else if (parent != null) {
				offset = topIndex + (y - top) / (columnCount * parent.itemHeight);
			} else {
				offset = topIndex + (y - top) / (columnCount * Math.max(minRowHeight, textFont.getHeight()));
			}
			// on end of popup limits
			if (offset >= items.length) {
				offset = (items.length - 1);
			}
			// have we changed selection ?
			if (selectedIndex == offset) {
				// process key click
				if (checkMode) {		
					handleKey(Canvas.FIRE, false);
				}
				else {
					handleCommand(117);
				}
				return;
			}

			selectedIndex = offset;

			if (kind == 25) {
				announceSelection();
			}

			// redraw the menu
			THJava.repaintNow();

		}
	}

	/**
	 * Performs the action for the given kind using the selected item.
	 */
	private void performAction(int kind) {
		switch (kind) {
		case 4:
			if (payload != null) {
				Resource resource = (Resource) payload;
				int width = 0;
				int height = 0;
				if (1 == selectedIndex) {
					width = THJava.canvas.getWidth();
					height = THJava.canvas.getHeight();
				} else if (2 == selectedIndex) {
					width = THJava.canvas.getWidth();
				} else if (3 == selectedIndex) {
					height = THJava.canvas.getHeight();
				}
				String message = resource.getMessage();
				// The text after "<mc" is reused, and its last three characters are replaced. The
				// chosen width and height are appended: option 1 sends both canvas dimensions, 2
				// sends width only, 3 sends height only, and any other option sends 0,0.
				String params = message.substring(message.indexOf("<mc,") + 3);
				THJava.sendTagged("<mp" + params.substring(0, params.length() - 3) + "," + width + "," + height + ">\r\n");
				return;
			}
			break;
		case 19:
			int cmdId = commandIds[selectedIndex];
			switch(cmdId) {

			case 6:
				CanvasView.show(new ActionRequest(4, null, this).build());
				break;
			case 7:
				if (THJava.showHelpItems) {
					// Start About Dialog
					String pageUrl = Util.clean(ScriptRunner.currentPage.url);
					String appVersion = Util.clean(ScriptRunner.appVersionString);
					String deviceId = Util.clean(InputState.deviceId);
					Choice label = StringTable.get(196);
					Choice divider = new Choice(" : ");
					Choice newline = new Choice("\n");
					Choice aboutText = Choice.concat(Choice.concat(label, divider),
							ScriptRunner.currentPage.title != null ? new Choice(ScriptRunner.currentPage.title) : StringTable.get(200));

					if (!ScriptRunner.isJobActive()) {
						Choice detailLine = Choice.concat(Choice.concat(aboutText, Choice.concat(newline, StringTable.get(201))), divider);
						if (ScriptRunner.currentPage.getDetail() != null) {
							aboutText = Choice.concat(detailLine, new Choice(ScriptRunner.currentPage.getDetail()));
						} else {
							aboutText = Choice.concat(detailLine, StringTable.get(200));
						}
					}
					aboutText = Choice.concat(
							Choice.concat(Choice.concat(aboutText, Choice.concat(Choice.concat(newline, StringTable.get(197)), Choice.concat(divider, new Choice(pageUrl)))), newline),
							Choice.concat(Choice.concat(Choice.concat(StringTable.get(198), new Choice(appVersion)), Choice.concat(new Choice("\n"), StringTable.get(199))), new Choice(deviceId)));

					DialogHelper.show(StringTable.get(160), aboutText, StringTable.get(26), 17, new Choice(""), 0);
				}
				break;
			case 9:
				ScriptRunner.showUpdateDialog();
				break;
			default:
				THJava.sendTagged("<HDP " + commandIds[selectedIndex] + " 0>\r\n");
				CanvasView.show(THJava.canvas);
				break;
			}
			break;
		case 25:
			ListItem app = (ListItem) Storage.collections.elementAt(selectedIndex);
			THJava.findAndOpenItem(app.title);
			break;
		case 24:
			Storage.open(selectedIndex);
			break;

		case 23:
			// nothing to do
			break;
		case 26:
			InputState.entrySetting = selectedIndex + 1;
			InputState.save();
			break;
		case 11:
			if (selectedIndex != InputState.mode) {

				InputState.setMode((byte) selectedIndex);
			}
			if (InputState.mode == 0) {

				THJava.canvas.cancelLoading();
				DialogHelper.show(StringTable.get(57), StringTable.get(92), 1, 0, 0);
			}
			break;
		case 16:
			// send the result back to the server and
			// remove the dialog from the canvas
			if (selectedIndex != InputState.coverageMode - 1) {
				if (THJava.useCompactMode) {
					OverlayNode.removeAbove(-1);
				}

				THJava.sendWithState("", selectedIndex);
				InputState.save();
				return;

			}
			break;
		case 17:
			// send the button pressed back to the server
			if (InputState.answer != selectedIndex + 1 &&  (InputState.answer != 0 || selectedIndex != 3)) {
				if (selectedIndex == 3) {
					InputState.setAnswer((byte) 0);
				} else {
					InputState.setAnswer((byte) (selectedIndex + 1));
				}
				if (THJava.useCompactMode) {
					OverlayNode.removeAbove(-1);
				}
				THJava.sendTagged("<IQ " + InputState.answer + ">\r\n");
			}
			break;
		case 31:
			TextInputScreen.savedText = items[selectedIndex].toString();
			if (THJava.pickingBookmark) {
				THJava.debugMode = true;
				THJava.instance.handleCommand(3);
			}
			break;
		case 38:
			if (payload != null) {
				try {
					if ((selectedIndex == 1) && THJava.wirelessSupported) {
						CanvasView.show(new ActionRequest(6, ((String) (payload)).getBytes(), null).build());
					} else {
						// requestGuard keeps platformRequest from being entered twice. It is reset
						// to 1 on both success and exception.
						if (THJava.requestGuard == 1) {
							THJava.requestGuard++;

							String phoneNumber = (String) payload;
							String url = ((selectedIndex == 1) ? ("sms:" + phoneNumber) : ("tel:" + phoneNumber));
							THJava.instance.platformRequest(url);
							THJava.requestGuard = 1;
						}
					}
				} catch (Exception e) {
					THJava.requestGuard = 1;
				}

			}
			break;
		case 148:
			((SelectionHandler) payload).onSelect(selectedIndex, null);
			break;
		case 27:
			try {
				// get the selected item
				ListItem item = (ListItem) Storage.languages.elementAt(selectedIndex);
				if (item.id != StringTable.invalidId) {
					String command = "<LN 1 10 " + item.id + ">\r\n";
					command += "<HL>\r\n";
					boolean found = false;
					int len = Storage.collections.size();
					ListItem page;
					new ListItem();

					for (int i = 0; i < len; i++) {
						page = (ListItem) Storage.collections.elementAt(i);
						// open every already opened item with the same connection and url
						if (page.connectionId == item.connectionId) {
							if (page.type == 0 && page.title.equals(item.title)) {
								THJava.findAndOpenItem(page.title);
								found = true;
							}
						}
					}
					if (!found) {
						THJava.sendTagged(command);
					}
				}
			} catch (Exception e) {
			}
			break;
			}
	}

	final void hide() {
		super.hide();
	}

	MenuScreen(Choice[] items, Choice title) {
		this(items, title, 0, 42, true);
		// Sized from this.items, which already includes the prepended row, so indexes line up with
		// items. Every row starts checked.
		checkedStates = new byte[this.items.length];
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = 1;
		}
		checkedImage = Resource.loadImage("/check.png");
		uncheckedImage = Resource.loadImage("/uncheck.png");
	}

	// sends the checked state of each item, combined with the given mask
	private void sendSelections(int mask) {
		if (kind == 42) {
			String selections = "";
			// Starts at 1 because slot 0 is the "select all" row that the checkbox constructor
			// prepends. That row is never sent.
			for (int i = 1; i < checkedStates.length; i++) {
				if (i != 1) {
					selections = selections + ",";
				}
				// Each entry is "label|state", and the state is ANDed with mask. Cancel passes 0,
				// so every item is sent unchecked; confirm passes 1, so the real states go out.
				// For items A checked and B unchecked on confirm, selections is "A|1,B|0".
				selections = selections + items[i] + "|" + (checkedStates[i] & mask);
			}
			int length = selections.length();
			// The length prefix counts the characters of the selection string only, not the
			// trailing flag or terminator.
			String command = "<DR " + length + " " + selections;
			int flag;
			if (THJava.extendedMode) {
				flag = 1;
			} else {
				flag = 0;
			}
			THJava.sendTagged(command + " " + flag + ">\r\n");
		}
	}

}
