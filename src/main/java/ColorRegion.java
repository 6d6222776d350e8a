final class ColorRegion extends Widget {

	// drawing color
	int color;

	/**
	 * The color is set before reset is called.
	 */
	ColorRegion(int c) {
		color = c;
		reset();
	}

	final void paint() {
		applyColor();
	}

	/**
	 * Sets the shared graphics color and draws nothing.
	 */
	final void applyColor() {
		ScriptRunner.graphics.setColor(color);
	}

}
