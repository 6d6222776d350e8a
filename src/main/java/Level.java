final class Level extends Widget 
{
	private byte level;

	Level (int selection)
	{
		level = (byte)selection;
		reset();
	}

	final void paint()
	{
		if (level >= ScriptRunner.imageSizes[2]) {
			ScriptRunner.currentImageSet = ScriptRunner.selectImageSet (2, false);
		} else if (level >= ScriptRunner.imageSizes[1]) {
			ScriptRunner.currentImageSet = ScriptRunner.selectImageSet (1, false);
		} else {
			ScriptRunner.currentImageSet = ScriptRunner.selectImageSet (0, false);
		}
	}
}
