/*
 * Builds an ACMessage subclass that also carries a list of attachment data. Each constructor
 * passes the controller to ACMessage, then copies fields from its source. From an ACMessage or a
 * TempMessage it copies author, content, rank, message type and both timestamps. From an
 * ACGameAccount it copies only the two timestamps. The attachment list is stored as the reference
 * passed in.
 */
package com.calvitix.avachat.database.objects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;

import java.util.List;

public class AttachmentsMessage extends ACMessage {
	
	public List attachmentsData;
	
	public boolean isLast;

	public AttachmentsMessage(ACMessage message, List attachmentsData, ACController controller) {
		super(controller);
		
		// Properties for GDDatabaseObject
    	author = message.author;

    	content = message.content;
    
    	rank = message.rank;

    	message_type = message.message_type;

    	created_at = message.created_at;

    	updated_at = message.updated_at;
		
		this.attachmentsData = attachmentsData;
	}

	public AttachmentsMessage(ACGameAccount gameAccount, List attachmentsData, ACController controller) {
		super(controller);
		
		// Properties for ACObject
    	created_at = gameAccount.created_at;

    	updated_at = gameAccount.updated_at;
		
		this.attachmentsData = attachmentsData;
	}

	public AttachmentsMessage(TempMessage message, List attachmentsData, ACController controller) {
		super(controller);
		
		// Properties for GDDatabaseObject
		author = message.author;

		content = message.content;

		rank = message.rank;

		message_type = message.message_type;

		created_at = message.created_at;

		updated_at = message.updated_at;
    
    	this.attachmentsData = attachmentsData;
	}

}
