/*
 * Builds an ACMessage subclass carrying a list of photo links, plus an image URL and sent flag
 * taken from a TempMessage. The ACMessage constructor copies author, content, rank, type and
 * timestamps. The ACGameAccount constructor copies only the timestamps. The TempMessage
 * constructor reuses the ACMessage one.
 */
package com.calvitix.avachat.database.objects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;

import java.util.List;

public class PhotosMessage extends ACMessage {

	public List photoLinks;

	public boolean isLast;

	public PhotosMessage(ACMessage message, List photoLinks, ACController controller) {
		super(controller);
		
		// Properties for GDDatabaseObject
    	author = message.author;

    	content = message.content;
    
    	rank = message.rank;

    	message_type = message.message_type;

    	created_at = message.created_at;

    	updated_at = message.updated_at;
		
		this.photoLinks = photoLinks;
	}

	public PhotosMessage(ACGameAccount gameAccount, List photoLinks, ACController controller) {
		super(controller);
		
		// Properties for ACObject
    	created_at = gameAccount.created_at;

    	updated_at = gameAccount.updated_at;
		
		this.photoLinks = photoLinks;
	}

	public PhotosMessage(TempMessage message, ACController controller) {
	    // Since TempMessage extends ACMessage, this resolves to the ACMessage constructor, copying
	    // shared fields and leaving photoLinks null.
	    this(message, null, controller);
	    
	    imageUrl = message.imageUrl;
	    sent = message.sent;
	}

	public String imageUrl;
	public boolean sent;

	public int[] itemSize;
	
	public Long message_id;

}
