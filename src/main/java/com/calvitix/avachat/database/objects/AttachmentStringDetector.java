/*
 * Tracks whether typed text is in the middle of an '@' mention. updateWithString resets all state,
 * then looks for the last '@' preceded by a space, or an '@' at the very start. It records where
 * the mention begins and the text typed after it. Attachment mode stays off when no '@' is found
 * or when the '@' does not lie after the last decorated range. The getters only reflect the latest
 * call.
 */
package com.calvitix.avachat.database.objects;

import com.calvitix.avachat.components.utils.Utils;

import java.util.List;
import java.util.Map;

public class AttachmentStringDetector {

	private String currentPhrase;
	public String getCurrentPhrase() {
	    return currentPhrase;
	}

	private boolean shouldShowTip;
	public boolean isShouldShowTip() {
	    return shouldShowTip;
	}

	private boolean isInAttachmentMode;
	public boolean isInAttachmentMode() {
	    return isInAttachmentMode;
	}

	private int startLocation;
	public int getStartLocation() {
	    return startLocation;
	}

	public void updateWithString(String string, List decorateList) {
		isInAttachmentMode = false;
		currentPhrase = null;
		shouldShowTip = false;
	    
	    // at least 1 character
	    if (string.length() != 0) {
	        // Look for the last '@'
	    	GDRange range = Utils.lastRangeOfString(string, " @");
	    	
	        // lastRangeOfString matched " @", so location points at the space; stepping one
	        // forward and shortening by one leaves just the '@', e.g. "hi @bo" gives location 3,
	        // length 1.
	        if (range.location != -1) {
	            // there is space before @
	            range.location++;
	            range.length--;
	        }
	        else if (string.substring(0, 1).equals("@")) {
	            // the string itself starts with @
	            range = Utils.rangeOfString(string, "@");
	        }
	        
	        if (decorateList != null && decorateList.size() > 0) {
	            // if one region has already been decorated
	            Map lastAttachment = (Map) decorateList.get(decorateList.size() - 1);
				GDRange attachmentRange = Utils.rangeFromString((String) lastAttachment.get("range"));
	            
	            // Returning here keeps the reset state, so a mention at or before the last
	            // decorated range is not reopened; a not-found location of -1 also returns.
	            if (attachmentRange.location >= range.location) {
	                // the lastRange is before the previous
	                // just ignore it
	                return;
	            }
	        }
	        
	        if (range.location != -1) {
	            startLocation = range.location;
	            isInAttachmentMode = true;
	            // The phrase is everything after the '@', e.g. "hi @bo" gives "bo"; "hi @" gives
	            // an empty phrase, which turns the tip on.
	            currentPhrase = string.substring(range.location + range.length);
	            
	            // show tip only when currentPhrase is empty
	            if (currentPhrase == null || currentPhrase.length() == 0) {
	                shouldShowTip = true;
	            }
	            else {
	                shouldShowTip = false;
	            }
	        }
	    }
	}
}
