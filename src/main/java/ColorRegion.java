final class ColorRegion extends Widget {

	// drawing color
	int color;

	/**
	 * The color is set before init is called.
	 */
	ColorRegion(int c) {
		color = c;
		init();
	}

	final void apply() {
		applyColor();
	}

	/**
	 * Sets the shared graphics color and draws nothing.
	 */
	final void applyColor() {
		ScriptRunner.graphics.setColor(color);
	}

}
