final class Level extends Widget 
{
	private byte level;

	Level (int selection)
	{
		level = (byte)selection;
		reset();
	}

	final void draw()
	{
		if (level >= Renderer.imageSizes[2]) {
			Renderer.currentImageSet = Renderer.selectImageSet (2, false);
		} else if (level == Renderer.imageSizes[1]) {
			Renderer.currentImageSet = Renderer.selectImageSet (1, false);
		} else {
			Renderer.currentImageSet = Renderer.selectImageSet (0, false);
		}
	}
}
