/*
 * Holds the fixed sticker list, built once from seven gif file names when the class is first used.
 * For each name the static block looks for the file and a "thumb_"-prefixed copy in
 * MediaFiles.getTempPath(). An item gets both paths only when both files are readable, and nulls
 * otherwise. Each item keeps only its file name.
 */
package app.chat.media;

import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class StickerItem {
	public static final String stickerDir = "[" + MainActivity.appStrings[1] + "_app_stickers]";
	public static List<StickerItem> stickers = new ArrayList<StickerItem>();
	public String fileName;
	
	public StickerItem(String fileName, String title, String resId, 
			String filePath, String thumbPath) {
		this.fileName = fileName;
		
		boolean gif = fileName.toLowerCase().endsWith(".gif");
	}
	
	static {
		List<String> temp = new ArrayList<String>();
		temp.add("b0212.gif");
		temp.add("b0213.gif");
		temp.add("b0216.gif");
		temp.add("b0225.gif");
		temp.add("b0231.gif");
		temp.add("b0252.gif");
		temp.add("b0259.gif");

		// Readability is checked once, at class initialization, so files that appear later do not
		// change the list.
		for (int i = 0; i < temp.size(); ++i) {
			String filePath = MediaFiles.getTempPath()+ temp.get(i);
			String thumbPath = MediaFiles.getTempPath()+ "thumb_"+ temp.get(i);
			if (MediaFiles.isReadableFile(filePath) && MediaFiles.isReadableFile(thumbPath))
				stickers.add(new StickerItem(temp.get(i), "Sticker", "res_id:"+ temp.get(i), filePath, thumbPath));
			else
				stickers.add(new StickerItem(temp.get(i), "Sticker", "res_id:"+ temp.get(i), null, null));
		}
	}
}
