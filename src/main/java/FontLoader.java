import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class FontLoader {
	
	//---------------------- variables----------------------------------------------------
	
	public static int fontCount = 1;
	public static int entryCount = 0;
	public static int smallMode = 0;
	
	public byte[][] currentFont = null; // currently selected font block of each font
	// fontTable[font][entry] = font block data
	public static byte[][][] fontTable = null;	
	public static int[] entryCodes = new int[3];
	public static FontEntry[] fontInfos = null;      
	private static String fontPath = "/res/fonts/FontData.dat";		
	
	//--------------------- methods -------------- ---------------------------------------
	
	public FontLoader() {
		int i, j;
		if (ScriptRunner.getLowMemoryMode() == 0) {
			smallMode = 1;
		}

		// count number of fonts
		int storedFonts = 0;	
		
		for (i = 0; i < Storage.collections.size(); i++) {
			// get corresponding item
			if ((((ListItem) Storage.collections.elementAt(i))).type == 1) {
				storedFonts ++;
			}			
		}
		
		// Slot 0 is kept for the built-in font, so stored fonts fill indexes 1..storedFonts and the
		// table has one more row than there are kind-1 items.
		fontCount = storedFonts + 1;
		
		currentFont = null;
		fontTable = null;
		
		currentFont = new byte[fontCount][];
		fontTable = new byte[fontCount][3][];
		fontInfos = new FontEntry[fontCount];
		
		// Walks the list backwards while storedFonts counts down, so the last kind-1 item gets the
		// highest index and the first one gets index 1.
		for (i = Storage.collections.size() - 1; i >= 0; i--) {
			// get corresponding item
			ListItem item;
			if ((item = (ListItem) Storage.collections.elementAt(i)).type == 1) {
				String storePrefix = "FontDatalpk" + item.id + "_";				

				// entryCount is reset for each font, so entryCodes ends up describing the block
				// order of whichever font was loaded last, which is the built-in font at index 0.
				entryCount = 0;
				for (j = 0; j < 3; j ++) {
					// Only the first of the three block loads creates the FontEntry for this font;
					// later loads reuse it.
					loadFontEntry(fontBlockId(InputState.coverageMode, j), storedFonts, storePrefix, j == 0);
				}
										
				storedFonts--;
			}
		}

		entryCount = 0;
		// add the built-in font 
		String storePrefix = "FontData";
		for (i = 0; i < 3; i ++) {
			loadFontEntry(fontBlockId(InputState.coverageMode, i), 0, storePrefix, i == 0);
		}
		
	}

	private void loadFontEntry(int blockId, int fontIndex, String storePrefix, boolean isFirstRun) {
		// Stored fonts (index above 0) always come from the record store; the built-in font reads
		// from the store only for block ids at or above 8 + smallMode, and from the resource file
		// below that.
		if (blockId >= 8 + smallMode || fontIndex > 0) {
			// load from store
	
			byte[] data;
			RecordStore rs = null;
			try {
				rs = InputState.openStore(storePrefix + blockId, false, false);
				data = rs.getRecord(1);
				InputState.closeStore(rs);
				
				// records starting with "FFLC01" are unpacked through a StreamReader
				if (!((data[0] != 'F' || data[1] != 'F' || data[2] != 'L' || data[3] != 'C' || data[4] != '0' || data[5] != '1'))) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data, 6, data.length - 6);
					StreamReader reader = new StreamReader(bais);
	
					reader.blocking = false;
					// The unpacked length is a variable-length integer read straight after the
					// 6-byte tag, before the reader thread starts consuming the same stream.
					int length = ScriptRunner.readVarIntFromInput(bais);
					reader.length = length;

					reader.prepare();
					new Thread(reader).start();

					data = new byte[length];
					reader.readFully(data);

					reader.endUnpack();
				}

				int len;
				int pointer;
				
				// only create the font info on the first run
				byte flag = data[0];
				if (isFirstRun) {
					fontInfos[fontIndex] = new FontEntry();
					fontInfos[fontIndex].flag = flag;
				}
				
				// A zero flag means no header; otherwise the header fields are stepped over by
				// copying them into throwaway arrays just to advance the pointer.
				if (flag == 0) {
					pointer = 1;
				} else {
					// skip the header blocks
					pointer = 4;			
					len = data[3] & 255;
					System.arraycopy(data, pointer, new byte[len], 0, len);
					pointer += len;
					len = data[pointer++] & 255;
					System.arraycopy(data, pointer, new byte[len], 0, len);
					pointer += len;
					pointer ++;
					pointer++;
					pointer++;
					len = (data[pointer] & 255) << 8 | data[pointer + 1] & 255;
					pointer += 2;
					System.arraycopy(data, pointer, new byte[len], 0, len);
					pointer += len;
					len = (data[pointer] & 255) << 8 | data[pointer + 1] & 255;
					pointer += 2;
					System.arraycopy(data, pointer, new byte[len], 0, len);
					pointer += len;
					len = (data[pointer] & 255) << 8 | data[pointer + 1] & 255;
					pointer += 2;
					System.arraycopy(data, pointer, new byte[len], 0, len);
					pointer += len;
				}
				// skip block count and block size array
				// The count byte is followed by two bytes per block plus one, so count 3 skips 7
				// bytes. The byte is signed here, so a count of 128 or more gives a negative skip.
				pointer += (data[pointer] << 1) + 1;
				
				if (flag != 0) {
					// Marker 1 selects a 4-byte big-endian length; any other value selects 2
					// bytes. Flag-0 data has no marker and always uses 2 bytes.
					if (data[pointer] == 1) {
						// 4-byte length
						len = (data[pointer + 1] & 255) << 24
									| (data[pointer + 2] & 255) << 16
									| (data[pointer + 3] & 255) << 8
									| data[pointer + 4] & 255;
						pointer += 5;
					} else {
						// 2-byte length
						len = (data[pointer + 1] & 255) << 8
									| data[pointer + 2] & 255;
						pointer += 3;
					}
				} else {
					len = (data[pointer] & 255) << 8
								| data[pointer + 1] & 255;
					pointer += 2;
				}

				// read font packet
				fontTable[fontIndex][entryCount] = null;
				fontTable[fontIndex][entryCount]= new byte[len];
				System.arraycopy(data, pointer, fontTable[fontIndex][entryCount], 0, len);
				// The first byte of each block is its code, which selectFont matches against.
				entryCodes[entryCount]= fontTable[fontIndex][entryCount][0];
				entryCount++;
				
			} catch (Exception ex) {
				InputState.closeStore(rs);				
				// A store with no record 1 is deleted so later loads do not keep failing on it.
				// Any other failure leaves the block unloaded and entryCount unchanged.
				if (ex instanceof InvalidRecordIDException) {
					InputState.deleteStore(storePrefix + blockId);
				}
			}		
		
		} else if (fontIndex == 0 && blockId >= 8 && blockId < 8 + smallMode) {
			// built-in font
	
			byte[] temp = new byte[2];
			byte[] lengthBytes = new byte[4];
	
			InputStream in = getClass().getResourceAsStream(fontPath);
			try {
				int len;
				int flag = (byte) in.read();
				// only create the font info on the first run
				if (isFirstRun) {
					fontInfos[fontIndex] = new FontEntry();
					fontInfos[fontIndex].flag = (byte) flag;
				}
				if (flag != 0) {
					// skip the header block
					in.read(temp, 0, 2);
					in.read(new byte[len = (temp[0] & 255) << 8 | temp[1] & 255], 0, len);						
				}
				
				// read block count
				int blockCount = (byte) in.read();
				// skip block size array
				in.skip(blockCount * 2);
	
				// Scans every block in the resource and keeps only the one whose id matches; the
				// rest are skipped by their length.
				for (int n = 0; n < blockCount; n++) {
					if (flag != 0) {
						// read length width flag
						int lengthFlag = (byte) in.read();
	
						if (lengthFlag == 1) {
							// 4-byte length
							in.read(lengthBytes, 0, 4);
							len = (lengthBytes[0] & 255) << 24 | (lengthBytes[1] & 255) << 16 | (lengthBytes[2] & 255) << 8 | lengthBytes[3] & 255;
						} else {
							// 2-byte length
							in.read(temp, 0, 2);
							len = (temp[0] & 255) << 8 | temp[1] & 255;
	
						}
					} else {
						// 2-byte length
						in.read(temp, 0, 2);
						len = (temp[0] & 255) << 8 | temp[1] & 255;
					}						
					// read block id
					int blockCode = (byte) in.read();
					if (blockCode == blockId) {
						fontTable[fontIndex][entryCount] = null;
						fontTable[fontIndex][entryCount] = new byte[len];
						fontTable[fontIndex][entryCount][0] = (byte) blockCode;
						// The id byte was already read as part of the block, so it is put back at
						// offset 0 and only len - 1 bytes are read after it.
						in.read(fontTable[fontIndex][entryCount], 1, len - 1);						
						entryCodes[entryCount]= fontTable[fontIndex][entryCount][0];
						entryCount++;
					} else {
						// skip the rest of the block
						in.skip(len - 1);
					}
				}
				in.close();
			} catch (Exception ex) {
				fontTable[fontIndex][entryCount] = null;
			}
		}
	}

	//-------------------------------------------------------------------------------------
	//  select the font blocks with the given code (the first ones if none matches)
	//-------------------------------------------------------------------------------------
	
	public final void selectFont(int code) {
			
		int b = 0;
		// Linear search over the codes; an unknown code falls back to block 0.
		while (b < entryCount && code != entryCodes[b]){
			b++;
		}	

		if (b >= entryCount) {
				b = 0;
		} 
		
		// Every font takes the same block slot b, so all fonts must have loaded their blocks in
		// the same order.
		for (int i = 0; i < fontCount; i++) {
			currentFont[i] = fontTable[i][b];
		}
	}

	//---------------------------------------------------------------------------------
	//
	//  get font block id, -1 if unknown
	//
	//---------------------------------------------------------------------------------	
	public static int fontBlockId(int fontType, int index) {
		int fontBlock = -1;

		// An index outside 0..2 or an unknown type gives -1. For example type 4 with index 2 gives
		// 12 + 4 = 16, and type 6 with index 2 gives 18 + 6 = 24.
		if (index <= 2 && index >= 0) {
			switch (fontType) {
			case 1:
				fontBlock = 8 + index;
				break;
			case 2:
				fontBlock = 9 + index;
				break;
			case 3:
				fontBlock = 10 + index;
				break;
			case 4:
				fontBlock = 12 + (index << 1);
				break;
			case 5:
				fontBlock = 14 + (index << 1);
				break;
			case 6:
				fontBlock = 18 + (index << 1) + index;
				break;
			default:
				fontBlock = -1;
				break;
			}
		}
		return fontBlock;
	}

}
