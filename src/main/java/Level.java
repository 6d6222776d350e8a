/**
 * On paint, draws nothing and switches the shared current font to slot 2, 1 or 0: the highest slot
 * whose fontSizes threshold the byte-truncated level reaches.
 */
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
		if (level >= ScriptRunner.fontSizes[2]) {
			ScriptRunner.currentFont = ScriptRunner.selectFont (2, false);
		} else if (level >= ScriptRunner.fontSizes[1]) {
			ScriptRunner.currentFont = ScriptRunner.selectFont (1, false);
		} else {
			ScriptRunner.currentFont = ScriptRunner.selectFont (0, false);
		}
	}
}
