/*
 * Builds a native TextBox for one of three uses: editing a page field, free text entry such as a
 * URL, search, name or config text, and an extra-info form. It then shows the box and acts on its
 * commands. Each constructor picks the size limit, the constraints and the command set. run fills
 * in the starting text according to screenType and displays the box. commandAction writes the
 * result back into the field or ConfigState.activeField, sends it out through THJava, or opens a
 * bookmark picker. The text survives the trip to that picker through the static savedText and the
 * THJava.pickingBookmark flag.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends Thread implements CommandListener{
	/**
	 * Selects the prefill and submit path. 4 is URL entry, 6 is the name, 7 and 10 are config text
	 * (10 also sends a search), and 11 is the extra-info form. Any other value falls back to the
	 * field text.
	 */
	public int screenType = 0;
	
	private Command okCommand = null;
	private Command backCommand = null;
	
	private ConfigState field; 		// the page field being edited
	public TextBox textBox;
	/**
	 * Static, so that a later screen's run can hide a bookmark picker that an earlier screen
	 * opened.
	 */
	private static MenuScreen listPicker = null;
	public static String savedText = ""; // save value here when switching to a bookmarks screen
	/**
	 * Read by the free-text constructor. 1 offers the bookmark menu, 7 restores savedText, and 5,
	 * 6 and 8 add the exit command.
	 */
	public static byte mode;
	
	/**
	 * Sizes the box from the field. A single-line field with no limit and text length 3000 gets
	 * 3000, and a multiline one gets 3256. A single-line limit of 5000 is cut to 2048.
	 */
	public TextInputScreen(ConfigState field){
		this.field = field;
		
		int initialLength = field.text.length;
		int maxLength;
		if (field.multiline) {
			maxLength = 10240;  // multiline text
		} else {
			maxLength = 2048;  // single line text
		}
		String text = BitmapFont.decode(field.text);		
		// A positive field limit is first capped at 10240 (multiline) or 2048, and the capped
		// value is written back into the field.
		if (field.maxLength > 0) {
			if(field.maxLength > maxLength) {
				field.maxLength = maxLength;
			}
			maxLength = field.maxLength;
		} else if (initialLength > maxLength) {
			maxLength = initialLength;
			if (field.multiline) {
	        	maxLength += 256; // extra space for multiline text
	        }
		}
		
		int textBoxType = TextField.ANY;
		// Secure fields become read-only, and fields in mode 5 are masked as passwords.
		if (field.secure) {
			textBoxType = TextField.UNEDITABLE;
		} else if (field.mode == 5 && !field.secure) {
			textBoxType = TextField.PASSWORD;
		}
		
		textBox = new TextBox(StringTable.get(61).toString(), "", maxLength, textBoxType);
		
		// The device may grant fewer characters than were requested, so the text is cut to the
		// granted size before setString.
		int maxText = textBox.getMaxSize();
        if(initialLength>maxText) {
            text=text.substring(0,maxText);
        }
        
        textBox.setString(text);
            
        // Read-only boxes get no primary or Clear command, so they can only be left through
        // Back.
        if (textBoxType != TextField.UNEDITABLE) {
        	textBox.addCommand(THJava.cmdPrimary);
        }
        // Exit, which commits with sendText(text, true), is offered only for editable fields in
        // modes 4, 5 and 7.
        if (textBoxType != TextField.UNEDITABLE && (field.mode == 4 || field.mode == 5 || field.mode == 7)) {
        	textBox.addCommand(THJava.cmdExit);
        }
        textBox.addCommand(THJava.cmdBack);
		if (textBoxType != TextField.UNEDITABLE) {
			textBox.addCommand(THJava.cmdClear);
		}  
		textBox.setCommandListener(this);
	}
	
	// free text input, optionally with a bookmark list
	public TextInputScreen(byte i /* unused */){		
		field = null;
		String text = "";

		String title  = StringTable.get(64).toString();
		
		textBox = new TextBox(title, "", 2048, TextField.ANY);
		textBox.addCommand(THJava.cmdPrimary);
		textBox.addCommand(THJava.cmdClear);
		if (mode == 7) {
			text = savedText;
		}		
		// Trims the starting text to the granted size, as the field constructor does.
		int maxText = textBox.getMaxSize();
		if(maxText < text.length()) {
			text = text.substring(0,maxText);
		}
		textBox.addCommand(THJava.cmdBack);		
		textBox.setString(text);
		
		// The bookmark menu is offered only in mode 1. When returning from the picker
		// (pickingBookmark), the text saved before opening it is restored and then cleared.
		if (ScriptRunner.storage.favorites.size() > 0 && mode != 7 && mode == 1) {
			THJava.cmdMenu = new Command(StringTable.get(257).toString(), Command.OK, 3);
			textBox.addCommand(THJava.cmdMenu);
			if (THJava.pickingBookmark) {
				textBox.setString(savedText);
			}
			savedText = "";
		}
		
		if (mode == 5 || mode == 6 || mode == 8) {
			textBox.addCommand(THJava.cmdExit);
		}
				
		textBox.setCommandListener(this);
	}
	
	// add extra info
	TextInputScreen(){
		// Type 11 is handled through its own OK and Back commands in commandAction, not through
		// the shared THJava commands.
		screenType = 11;
		
		textBox = new TextBox(StringTable.get(223).toString(), "", 2048, TextField.ANY);		
		
		// create commands
		okCommand = new Command(StringTable.get(222).toString(), Command.OK, 1);
		backCommand = new Command(StringTable.get(26).toString(), Command.BACK, 2);

		textBox.addCommand(okCommand);
		textBox.addCommand(backCommand);
		textBox.addCommand(THJava.cmdClear);

		textBox.setCommandListener(this);
	}
	
	/**
	 * On OutOfMemoryError the box is not shown; memory is freed instead.
	 */
	public final void run(){
		try {
			int length;
			String url = "";
			
			if (screenType == 6){
				textBox.setTitle(StringTable.get(64).toString());
				url = THJava.appName;
			} else if (screenType == 7 || screenType == 10) {
				textBox.setTitle(StringTable.get(64).toString());							
				if (ConfigState.activeField != null) { // autofill from current config
					url = BitmapFont.decode(ConfigState.activeField.text);
				}				
			} else if (screenType == 4){
				textBox.setConstraints(TextField.URL);
            	textBox.setTitle(StringTable.get(58).toString());
            	url = "www.";            	
            	if (ScriptRunner.currentPage != null && ScriptRunner.currentPage.getUrl() != null && !THJava.liteMode) {
    				if(ScriptRunner.currentPage.pageKind != 2 && ScriptRunner.currentPage.pageKind != 7 && ScriptRunner.currentPage.pageKind != 8) {
    					url = ScriptRunner.currentPage.getUrl();
    				}
    			} else { // otherwise use the current config text
    				if (ConfigState.activeField != null && ConfigState.activeField.text != null && !BitmapFont.decode(ConfigState.activeField.text).equals("")) {
    					url = BitmapFont.decode(ConfigState.activeField.text);
    				}
    			}
            	// Caps the prefill at the 2048-character size requested by the free-text box.
            	length = url.length();
            	if(length>2048){
            		url = url.substring(0,2048);
            	}
			} else {
	            if(field!=null){ // autofill
	            	url = BitmapFont.decode(field.text);
	            }
	        }
												
            // When returning from the bookmark picker, the constructor has already restored
            // savedText, so the prefill must not overwrite it. Screen 11 starts empty.
            if(!THJava.pickingBookmark && screenType != 11){
				textBox.setString(url);
            }
            
			if (listPicker != null) {
				CanvasView.menuOpen = false;
				listPicker.hide();
				listPicker = null;
			}
            // Cleared only after the prefill check, so the flag covers a single return from the
            // picker.
            THJava.pickingBookmark = false;
			CanvasView.show(textBox);
			
		} catch (OutOfMemoryError e) {
			THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
		}
	}
	
	private void returnToMain() {
		// only when not editing a page field
		if (field == null) {	
			CanvasView.show(THJava.canvas);
		}		
	}
	
	public final void commandAction(Command c, Displayable s){
		THJava.debugMode = false;
		try {			
			if(c==THJava.cmdPrimary){
				String text = "";
				try {
					text = textBox.getString();

					// For single-line fields, newlines become spaces. The field is repainted
					// between its owner's beginEdit and endEdit, and then committed with
					// sendText(text, false).
					if(field!=null){
						if(!field.multiline){
							text=text.replace('\n',' ');
						}
						
						field.text = BitmapFont.encode(text);
						field.owner.beginEdit();
						field.paint();
						field.owner.endEdit();
						
						// commit text
						field.sendText(text ,false);
					} else {
						if (screenType == 4 || screenType == 7|| screenType == 10) {
							if (ConfigState.activeField != null) {
								// An empty URL entry leaves the active config text as it was,
								// while screens 7 and 10 store even empty text.
								if (screenType != 4 || (text != null && text.length() > 0)) {
									ConfigState.activeField.text = BitmapFont.encode(text);
								}
								ConfigState.activeField.paint();
							}
							// navigate to url
							if (screenType == 4) {					
								if (text != null && (text = text.trim()).length() > 0) {		
									text = MenuState.wrapUrl(text);
									THJava.sendToBase(text, 0);
								}
							} else if (screenType == 10) {
								int engineId = 0;
								if (Storage.selectedEngine != -1 && Storage.selectedEngine < Storage.searchEngines.size()) {
									engineId = ((Bookmark)Storage.searchEngines.elementAt(Storage.selectedEngine)).weight;
								}
								if (text.length() > 0) {
									// The engine id is the selected engine's weight, or 0 when
									// none is selected or the index is out of range. For engine 3
									// and the text "cats" this gives "<GS 3 4 cats>\r\n".
									text = "<GS " + engineId + " " + text.length() + " " + text + ">\r\n";
									THJava.sendToBase(text, 4); 									
								}															
							}
						} else if (screenType == 6) { // set name
							THJava.appName = text;
							THJava.instance.handleCommand(96);
						}
					}
				} catch (Exception e){
				}
				// Reached even when committing threw an exception, because the inner catch absorbs
				// it.
				CanvasView.show(THJava.canvas);
				
			} else if (c == THJava.cmdBookmarkGo) {
				// nothing to do
			} else if (c==THJava.cmdMenu) {
				// Lists the URL of each favorite. The current text is kept in savedText, and
				// pickingBookmark is set, so the text can be restored after the picker.
				Choice[] choice = new Choice[ScriptRunner.storage.favorites.size()];
				int size = choice.length;
				for (int i = 0; i < size; i++) {
					Bookmark b = (Bookmark)ScriptRunner.storage.favorites.elementAt(i);
					choice[i] = new Choice(b.url);
				}
				if (choice.length > 0) {
					savedText = textBox.getString();
					// Switches to the canvas only when no page field is being edited.
					returnToMain();
					THJava.pickingBookmark = true;
					listPicker = new MenuScreen(choice, StringTable.get(215), 0, 31);		
					listPicker.show();
				}
			} else if (c==THJava.cmdCancel){
				returnToMain();			
			} else if (c==THJava.cmdBack){
				CanvasView.show(THJava.canvas);
				// URL entry also refreshes the display before the canvas repaint.
				if (screenType == 4) {
					THJava.refreshDisplay();
				}
				THJava.canvas.repaint();
				
			} else if (c==THJava.cmdClear){
				textBox.setString("");
				
			} else if (c==THJava.cmdExit) {
				// Commits like the primary command but passes true to sendText. A null string is
				// treated as empty.
				String text = textBox.getString();
				if (text == null) {
					text = "";
				}
				
				if(field!=null){					
					if(!field.multiline){
						text=text.replace('\n',' ');
					}
					
					field.text = BitmapFont.encode(text);
					field.owner.beginEdit();
					field.paint();
					field.owner.endEdit();
					
					field.sendText(text, true);
				} else {
					if(text.length() > 2048) {
						text = text.substring(0,2048);
					}
				}
				CanvasView.show(THJava.canvas);
			} else if (c == backCommand && screenType == 11) {
				CanvasView.show(THJava.canvas);
			} else if (c == okCommand && screenType == 11) { // send extra info
				String info = textBox.getString();
				if (info.length() > 0) {
					// The length is written in hex, so 26 characters gives "<PM 0 1a ...>\r\n".
					// Empty input sends nothing and leaves the box open.
					String macroMsg = "<PM 0 " + Integer.toHexString(info.length()) + " " + info + ">\r\n";
					THJava.sendKeyedData(macroMsg);									
					CanvasView.show(THJava.canvas);
				}
			}
		} catch (OutOfMemoryError ex2) {
			// Calls ensureFreeMemory with the low-memory threshold, then resets scrolling to 0.
			THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
			CanvasView.resetScroll(0);
		}		
	}

}
