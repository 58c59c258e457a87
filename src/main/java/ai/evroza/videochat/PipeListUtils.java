package ai.evroza.videochat;

import android.text.TextUtils;

/**
 * Presence checks use indexOf, a substring match, so "ab" counts as present in "abc|d" and is not
 * added.
 */
public class PipeListUtils {
	
	
	// items are separated by the pipe character: |
	
	/**
	 * @param pipeItem, which is to be prepend
	 */
	public static String prependItem(String srcPipeList, String pipeItem) {
		if (TextUtils.isEmpty(pipeItem)) return srcPipeList;
		if (TextUtils.isEmpty(srcPipeList)) return pipeItem;
		if (-1 == srcPipeList.indexOf(pipeItem)) {
			return pipeItem + '|' + srcPipeList;
		} else {
			// already contains, so return src
			return srcPipeList;
		}
	}
	
	public static String appendItem(String srcPipeList, String pipeItem) {
		if (TextUtils.isEmpty(pipeItem)) return srcPipeList;
		if (TextUtils.isEmpty(srcPipeList)) return pipeItem;
		if (-1 == srcPipeList.indexOf(pipeItem)) {
			return srcPipeList + '|' + pipeItem;
		} else {
			// already contains, so return src
			return srcPipeList;
		}
	}
	
	public static StringBuilder appendUnique(StringBuilder srcPipeList, String pipeItem) {
		if (TextUtils.isEmpty(pipeItem)) return srcPipeList;
		// An empty builder is filled in place, and the same instance is returned in every case.
		if (TextUtils.isEmpty(srcPipeList)) { srcPipeList.append(pipeItem); return srcPipeList; }
		if (-1 == srcPipeList.indexOf(pipeItem)) {
			srcPipeList.append('|');
			srcPipeList.append(pipeItem);
		}
		return srcPipeList;
	}
	
	
	/**
	 * For example, "a|c" with item "b" and postfix "c" becomes "a|b|c". An empty postfix, or one
	 * that is not found, appends at the end.
	 */
	public static StringBuilder insertBefore(StringBuilder srcPipeList, String pipeItem, String postfix) {
		if (TextUtils.isEmpty(pipeItem)) return srcPipeList;
		if (TextUtils.isEmpty(srcPipeList)) { srcPipeList.append(pipeItem); return srcPipeList; }
		if (TextUtils.isEmpty(postfix)) { srcPipeList.append('|').append(pipeItem); return srcPipeList; }
		
		if (-1 != srcPipeList.indexOf(pipeItem)) {
			// item already exists, nothing to insert
			return srcPipeList;
		}
		
		int pos = srcPipeList.indexOf(postfix);
		if (-1 == pos) {
			// postfix not found, so we append to the end
			 srcPipeList.append('|').append(pipeItem);
		} else {
			// insert before it, with splitter
			srcPipeList.insert(pos, pipeItem + '|');
		}
		return srcPipeList;
	}
	
	/**
	 * @param pipeItem, which is to be inserted into the srcPipeList
	 * @param placeHolder, used to determine the inserting position
	 */
	public static StringBuilder insertItem(StringBuilder srcPipeList, String pipeItem, String placeHolder) {
		return insertBefore(srcPipeList, pipeItem, placeHolder);
	}

	/**
	 * Removing a first item: "a|b" minus "a" gives "b". Otherwise every "|item" occurrence is
	 * removed. Null arguments throw.
	 */
	public static String removeItem(String originalPipeList, String pipeItem) {
		int pos = originalPipeList.indexOf('|');
		if (pos >= 0) {
			if (originalPipeList.startsWith(pipeItem)) {
				// first position remove
				return originalPipeList.substring(pipeItem.length() + 1);
			} else {
				return originalPipeList.replace("|" + pipeItem, "");
			}
		} else {
			// only one
			if (originalPipeList.equals(pipeItem)) {
				return "";
			} else {
				// not found
				return originalPipeList;
			}
		}
	}
	
	/**
	 * Removes only the first occurrence together with one splitter. For "a|b|c" minus "b", pos is
	 * 2, steps back to the '|' at 1 and deletes 1..3, giving "a|c".
	 */
	public static StringBuilder removeItemFromBuilder(StringBuilder srcPipeList, String pipeItem) {
		if (TextUtils.isEmpty(pipeItem)) {
			return srcPipeList;
		}
		int pos = srcPipeList.indexOf(pipeItem);
		if (pos == 0) {
			 int totalLen = srcPipeList.length();
			 int itemLen = pipeItem.length();
			 if (totalLen != itemLen) {
				 // more items follow, so remove the trailing splitter too
				 srcPipeList.delete(0, itemLen + 1);
			 } else {
				 srcPipeList.delete(0, itemLen);
			 }
		} else if (pos > 0) {
			pos -= 1;
			 srcPipeList.delete(pos, pipeItem.length() + pos + 1);
		}
		return srcPipeList;
	}
}
