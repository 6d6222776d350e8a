/**
 * Keeps overlay records in a static singly linked list sorted by ascending priority, with at most
 * one node per priority, and one pending node outside the list. insert replaces any node with the
 * same priority and splices the new one in order. removeAbove trims the tail above a priority or
 * empties the list. If a pending node exists, createOverlay only discards it. Otherwise it copies
 * the canvas scroll bars, scroll origin and cursor into the node whose priority equals
 * THJava.currentPage and then unloads the current page. layoutAll resizes each node's page root
 * and rebuilds its scroll bars.
 */
public final class OverlayNode {
	/**
	 * First and lowest-priority node of the list; null when the list is empty.
	 */
	private static OverlayNode head = null;
	/**
	 * Kept outside the list: createOverlay discards it and layoutAll lays it out, but find and
	 * select never see it.
	 */
	static OverlayNode pending = null;
	/**
	 * Set to true only when removeAbove(-1) empties the list; this class never sets it back.
	 */
	static boolean cleared = false;
	public int priority;
	private boolean selected = false;
	public static int defaultValue = -2;
	public PageLoader page;
	public int originX = 0;
	public int originY = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	ScrollBar bottomScrollBar = null;
	ScrollBar rightScrollBar = null;
	private OverlayNode next;

	public OverlayNode() {
		priority = 0;
		page = null;
	}

	static void insert(int priority, OverlayNode node) {
		// A null node is ignored and leaves any existing node with that priority in place.
		if (node == null) return;
		OverlayNode current = head;
		OverlayNode prev = null;
		// The first pass unlinks any node with the same priority and clears its references, so
		// each priority appears only once.
		while (current != null && current.priority != priority) {
			prev = current;
			current = current.next;
		}
		if (current != null) {
			if (prev != null)
				prev.next = current.next;
			else
				head = current.next;
			current.page = null;
			current.next = null;
			current.rightScrollBar = null;
			current.bottomScrollBar = null;
		}
		current = head;
		prev = null;
		// The second pass stops at the first node with a higher priority, and the new node goes in
		// front of it. For example, with 1, 3, 5 and a new 3, the old 3 is removed, the walk stops
		// at 5 with prev at 1, and the list becomes 1, 3, 5.
		while (current != null && current.priority <= priority) {
			prev = current;
			current = current.next;
		}
		if (prev == null && current == null) {
			head = node;
			node.next = null;
			return;
		} else if (prev != null && current == null) {
			prev.next = node;
			node.next = null;
			return;
		} else if (prev == null && current != null) {
			node.next = current;
			head = node;
			return;
		} else if (prev != null && current != null) {
			node.next = current;
			prev.next = node;
			return;
		} else {
			return;
		}
	}

	static void createOverlay() {
		// A pending node takes precedence: it is discarded, nothing is saved and this call unloads
		// no page.
		if (pending != null) {
			clearPending();
			return;
		}

		OverlayNode overlay;
		// Without a node for the current page, nothing is saved or unloaded.
		if ((overlay = find(THJava.currentPage)) != null) {
			overlay.bottomScrollBar = CanvasView.bottomScrollBar;
			overlay.rightScrollBar = CanvasView.rightScrollBar;
			if (ScriptRunner.currentPage != null) {
				ErrorInfo root;
				if ((root = ScriptRunner.currentPage.root) != null) {
					// The origin is the root's scroll shifted by the canvas offset; the cursor is
					// the canvas cursor at this moment.
					int originX = root.getScrollX() + THJava.canvas.scrollX;
					int originY = root.getScrollY() + THJava.canvas.scrollY;
					overlay.originX = originX;
					overlay.originY = originY;
					overlay.cursorX = THJava.canvas.cursorX;
					overlay.cursorY = THJava.canvas.cursorY;
				}
				// The page is unloaded even when it has no root, after any state has been saved.
				ScriptRunner.currentPage.unload();
			}
		}
		return;
	}

	static OverlayNode find(int priority) {
		if (head == null) return null;
		for (OverlayNode node = head; node != null; node = node.next) {
			if (node.priority == priority) return node;
		}
		return null;
	}

	static void clearPending() {
		if (pending != null) {
			OverlayNode overlay = pending;
			pending.rightScrollBar = null;
			overlay.bottomScrollBar = null;
			pending.page = null;
			pending.next = null;
			pending = null;
		}
	}

	/**
	 * Clears from the tail back to node, recursing once per node, so stack depth equals the chain
	 * length.
	 */
	private static void clearChain(OverlayNode node) {
		if (node == null) return;
		clearChain(node.next);
		node.page = null;
		node.rightScrollBar = null;
		node.bottomScrollBar = null;
		node.next = null;
	}

	static void removeAbove(int priority) {
		if (head == null) return;
		// -1 empties the whole list and sets cleared.
		if (priority == -1) {
			clearChain(head.next);
			cleared = true;
			head.page = null;
			head.rightScrollBar = null;
			head.bottomScrollBar = null;
			head.next = null;
			head = null;
		} else if (head.priority <= priority) {
			OverlayNode current = head;
			OverlayNode prev = null;
			while (current != null) {
				if (current.priority <= priority) {
					prev = current;
					current = current.next;
				} else {
					prev.next = null;
					while (current != null) {
						OverlayNode next = current.next;
						current.page = null;
						current.next = null;
						current.rightScrollBar = null;
						current.bottomScrollBar = null;
						current = next;
					}
					break;
				}
			}
		} else {
			// When even head is above priority, every node is removed, but cleared stays
			// unchanged.
			clearChain(head);
			head = null;
			return;
		}
	}

	static void layoutAll(int width, int height) {
		OverlayNode node;
		for (node = head; node != null; node = node.next) {
			layoutNode(node, width, height);
		}
		if (pending != null) {
			layoutNode(pending, width, height);
		}
	}

	private static void layoutNode(OverlayNode overlay, int width, int height) {
		if (overlay == null) return;
		PageLoader page;
		// A node without a page keeps its old scroll bars.
		if ((page = overlay.page) == null) return;
		page.root.setRight(width);
		page.root.setBottom(height);
		page.root.update();
		int canvasWidth = THJava.canvas.getWidth();
		int canvasHeight = THJava.canvas.getHeight();
		// Layout mode 0 sizes the bars to the full canvas and leaves their positions unset. Other
		// modes use the viewport height and set the positions from the canvas scroll.
		if (THJava.canvas.layoutMode == 0) {
			// The scroll bars are 6 pixels thick along the bottom and right edges of the
			// canvas.
			overlay.bottomScrollBar = new ScrollBar(0, canvasHeight - 6, canvasWidth, 6, page.root, false, true);
			overlay.rightScrollBar = new ScrollBar(canvasWidth - 6, 0, 6, canvasHeight, page.root, true, true);
		} else {
			int innerHeight = THJava.canvas.viewportHeight;
			int scrollX = THJava.canvas.scrollX;
			int scrollY = THJava.canvas.scrollY;
			overlay.bottomScrollBar = new ScrollBar(0, innerHeight - 6, canvasWidth, 6, page.root, false, true);
			overlay.rightScrollBar = new ScrollBar(canvasWidth - 6, 0, 6, innerHeight, page.root, true, true);
			// The bar position scales the scroll offset to the bar length. For example,
			// scrollY 200, innerHeight 100 and pageHeight 400 give 50. A pageHeight or pageWidth
			// of 0 would make this divide by zero.
			int ratioY = scrollY * innerHeight / page.pageHeight;
			overlay.rightScrollBar.setPosition(ratioY);
			int ratioX = scrollX * canvasWidth / page.pageWidth;
			overlay.bottomScrollBar.setPosition(ratioX);
		}
	}

	static OverlayNode findSelected() {
		if (head == null) return null;
		for (OverlayNode node = head; node != null; node = node.next) {
			// Returns the first selected node in priority order.
			if (node.selected) return node;
		}
		return null;
	}

	static void select(int priority) {
		if (head == null) return;
		// Every node is reset, so an unmatched priority leaves no node selected.
		for (OverlayNode node = head; node != null; node = node.next) {
			if (node.priority == priority) {
				node.selected = true;
			} else {
				node.selected = false;
			}
		}
	}
}
