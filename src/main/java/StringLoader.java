/**
 * Fills fixed slots of the inherited rtxtStrings table with built-in Choice entries: command
 * labels, error and status messages, date-group and clock labels, and two client identifier
 * strings. Each slot is written exactly once, so the order of the assignments does not matter.
 * Slots that are not named here are left untouched.
 */
final class StringLoader extends StringTable {

	//---------------------------------------------------------------------
	//  fill the string table (rtxtStrings) with the built-in strings
	//---------------------------------------------------------------------
	public static void initStrings() {
		rtxtStrings[6] = new Choice("Saved Pages..");
		
		rtxtStrings[18] = new Choice("Exit");
		rtxtStrings[19] = new Choice("Menu");
		rtxtStrings[20] = new Choice("Cancel");
		rtxtStrings[26] = new Choice("Back");
		rtxtStrings[27] = new Choice("Stop");
		rtxtStrings[29] = new Choice("Close");
		rtxtStrings[30] = new Choice("Favorites");
		rtxtStrings[44] = new Choice("Select");
		rtxtStrings[45] = new Choice("Delete");
		rtxtStrings[46] = new Choice("Delete All");
		rtxtStrings[47] = new Choice("OK");
		rtxtStrings[50] = new Choice("Save");
		rtxtStrings[51] = new Choice("Error");
		rtxtStrings[52] = new Choice("Internet not available. Check network services.");
		rtxtStrings[53] = new Choice("Network access is disabled. Check security settings.");
		rtxtStrings[54] = new Choice("BOLT is not connected. Select Ok to establish your BOLT session.");
		rtxtStrings[55] = new Choice("Sorry, due to connectivity problems, the last command could not be completed. ");
		rtxtStrings[57] = new Choice("BOLT");
		rtxtStrings[58] = new Choice("Enter URL");
		rtxtStrings[61] = new Choice("Edit ");
		rtxtStrings[77] = new Choice("Clear All");
		rtxtStrings[78] = new Choice("History");
		rtxtStrings[93] = new Choice("Clear");
		// Slots 98 and 99 hold full client identifier strings rather than menu labels.
		rtxtStrings[98] = new Choice("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.5) Gecko/20060719");
		rtxtStrings[99] = new Choice("Nokia3250/2.0(3.21) SymbianOS/9.1 Series60/3.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
		rtxtStrings[104] = new Choice("Feeds");
		rtxtStrings[109] = new Choice("Search");
		rtxtStrings[110] = new Choice("Tell a Friend");
		rtxtStrings[119] = new Choice("Add Info");
		rtxtStrings[120] = new Choice("Send");
		rtxtStrings[128] = new Choice("Find in Page");
		rtxtStrings[137] = new Choice("Yes");
		rtxtStrings[138] = new Choice("No");
		// Slot 206 is assigned before 141. This is harmless because no two lines write the same
		// slot.
		rtxtStrings[206] = new Choice("Loading");
		rtxtStrings[141] = new Choice("Loading...");
		rtxtStrings[149] = new Choice("Accept");
		// Slot 39 is given an empty Choice rather than being left unassigned.
		rtxtStrings[39] = new Choice("");

		// Slots 183 and 184 hold the date-group labels.
		rtxtStrings[183] =  new Choice("Today");
		rtxtStrings[184] =  new Choice("Older");

		// Slots up to 248 are written here, so rtxtStrings must have at least 249 entries, or
		// these lines throw ArrayIndexOutOfBoundsException.
		rtxtStrings[245] = new Choice("Clock Format");
		rtxtStrings[246] = new Choice("Hide clock");
		rtxtStrings[247] = new Choice("12H");
		rtxtStrings[248] = new Choice("24H");
	}
}
