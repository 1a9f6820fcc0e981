/*
 * Extends ACMessage with send-side fields: target conversation, recipient list, message id, image
 * URL, sent flag and a linked PhotosMessage; PhotosMessage copies imageUrl and sent from it.
 */
package com.calvitix.avachat.database.objects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACMessage;

import java.util.List;

public class TempMessage extends ACMessage {

	public TempMessage(ACController controller) {
		super(controller);
	}

	public ACConversation sendToConversation;

	public List willSentToUsers;

	public Long messageId;

	public PhotosMessage photosMessage;

	public String imageUrl;

	public boolean sent;

}
