/*
 * Keeps an in-memory cache of conversations keyed by server id and notifies subscribers when it
 * changes. The constructor registers with the global Dispatcher. Its payloads can merge updated
 * conversations, apply new messages as latest messages, attach game accounts to one_one and admin
 * conversations, or request an initial load. The initial load either reuses the cache or queries
 * SQLite through the controller's database. Each change ends in emitUpdateEventsForServerId, which
 * posts that server's current list on the store's own queue to callbacks added through
 * registerOnChangeEvent.
 */
package com.calvitix.avachat.flux.Store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDParser;
import com.calvitix.avachat.database.database.GDSqliteDatabase;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.flux.Dispatcher.Dispatcher;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationStore extends Store {

	public interface PayloadBlock {
		public void block(AbstractMap<String, Object> payload);
	}

	/**
	 * Maps server id to its conversations; loads and merges into an existing list sort with
	 * ACConversation.descending(), but a first merge for a server stores the incoming list as
	 * given.
	 */
	private AbstractMap<Long, List<ACConversation>> cachedData = new HashMap<Long, List<ACConversation>>();

	// This is the property for all registered callback
	private AbstractMap<String, PayloadBlock> registeredCallback = new HashMap<String, PayloadBlock>();

    /**
     * Registration, removal and event delivery for registeredCallback all run on this queue.
     */
    private DispatchQueue dispatchQueue = new DispatchQueue("dispatcher_queue_conversation_store");
    
    private static final String prefix = "ID_";
    /**
     * Static, so tokens are unique across all ConversationStore instances; they share the ID_ form
     * with Dispatcher tokens but live in a separate map.
     */
    private static int lastID = 1;
    
    /**
     * Token from Dispatcher.registerCallback, which close() hands back to unregister.
     */
    private String dispatchToken;

	public ConversationStore(ACController controller) {
		super(controller);
        final ConversationStore store = this;
        
    	// register dispatchToken to Dispatcher
        dispatchToken = Dispatcher.registerCallback(new Dispatcher.AbsmapBlock() {
			
			@Override
			@SuppressWarnings("unchecked")
			public void block(AbstractMap<String, Object> payload) {
				// Every Dispatcher payload reaches this block; only update_objects and
				// conversations_for_initial_load are acted on, and any other type is ignored.
				String type = (String) payload.get("type");
				
				if (type.equals("update_objects")) {
					// if type == "update_objects", check class
					String classString = (String) payload.get("class");
					
					if (classString.equals(ACConversation.class.getSimpleName())) {
						// we update conversations
						List<ACConversation> conversations = (List<ACConversation>) payload.get("data");
						
						// Merging before emitting means each event reads the updated cache; events
						// go out once per distinct server, e.g. conversations on servers 1, 1 and
						// 2 emit two events.
						mergeNewConversations(conversations);
						
						// each server of the batch

						Set<Long> serverIds = new HashSet<Long>();
						for (ACConversation conversation : conversations) {
							serverIds.add(conversation.server_id);
						}
						for (Long serverId : serverIds) {
							emitUpdateEventsForServerId(serverId);
						}
						
					}
					else if (classString.equals(ACMessage.class.getSimpleName())){
						// get an array of Message object
					    List<ACMessage> messages = (List<ACMessage>) payload.get("data");
					    
					    // insert or update conversations with messages of this conversation
					    List<ACConversation> updatedConversations = new ArrayList<ACConversation>(messages.size());
					    
						for (GDDatabaseObject object: messages) {
							ACMessage message = (ACMessage) object;
							
							Long conversationId = message.conversation_id;
							
							ACConversation conversation = cachedConversationFromId(conversationId);
							
							// Only cached conversations change, and only for a newer message by
							// id, e.g. id 42 replaces latest 40 but 39 is ignored; messages for
							// uncached conversations are dropped.
							if (conversation != null 
							        && (conversation.getLatestMessage() == null || message.id.compareTo(conversation.getLatestMessage().id) > 0)
							        ) {
								conversation.setLatestMessage(message);
								
								updatedConversations.add(conversation);
							}
						}
						
						if (updatedConversations.size() > 0) {
							// These are the cached instances already changed in place, so the
							// merge mainly re-sorts each affected server's list with its new
							// latest message.
							mergeNewConversations(updatedConversations);

							emitUpdateEventsForConversations(updatedConversations);
						}
					}
                    else if (classString.equals(ACGameAccount.class.getSimpleName())) {
                        // get array of Game Account objects
                        List<ACGameAccount> gameAccounts = (List<ACGameAccount>) payload.get("data");
                        
                        // We'll find all conversations with the type of one-one or admin and update game accounts for these conversations
                        List<ACConversation> updatedConversations = new ArrayList<ACConversation>(gameAccounts.size());
                        
                        // Scans every cached server's list and checks each conversation against
                        // every incoming account, so work grows as conversations times accounts.
                        for (List<ACConversation> conversations : cachedData.values()) {
                            for (ACConversation conversation: conversations) {
                                if (conversation.conversation_type.equals("one_one")
                                    || conversation.conversation_type.equals("admin")) {
                                    // check the conversation of this type
                                    
                                    // we loop gameAccount array
                                    for (ACGameAccount gameAccount: gameAccounts) {
                                        // Reset per account, so a conversation matching several
                                        // accounts is added to the list once per matching account.
                                        boolean updated = false;
                                        
                                        // Both slots are checked independently, so one account can
                                        // fill game_account1 and game_account2 of one
                                        // conversation; an existing account counts as updated only
                                        // when applyDataFromObject reports a change.
                                        if (conversation.game_account1_id.equals(gameAccount.id)) {
                                            // gameAccount applies to gameAccount1
                                            if (conversation.game_account1 != null) {
                                                // we have a gameAccount object in store
                                                // we just need to apply changes for this object
                                                if (conversation.game_account1.applyDataFromObject(gameAccount)) {
                                                    // this gameAccount has been updated
                                                    updated = true;
                                                }
                                            }
                                            else {
                                                // this is a new object
                                                // we just need to set object to game_account1
                                                conversation.game_account1 = gameAccount;
                                                // Attaching a previously missing account always
                                                // counts as an update.
                                                updated = true;
                                            }
                                        }
                                        
                                        if (conversation.game_account2_id.equals(gameAccount.id)) {
                                            // gameAccount applies to gameAccount2
                                            if (conversation.game_account2 != null) {
                                                // we have a gameAccount object in store
                                                // we just need to apply changes for this object
                                                if (conversation.game_account2.applyDataFromObject(gameAccount)) {
                                                    // this gameAccount has been updated
                                                    updated = true;
                                                }
                                            }
                                            else {
                                                // this is a new object
                                                // we just need to set object to game_account2
                                                conversation.game_account2 = gameAccount;
                                                updated = true;
                                            }
                                        }
                                        
                                        if (updated) {
                                            // add this conversation to our list
                                            updatedConversations.add(conversation);
                                        }
                                        
                                    }
                                }
                            }
                        }
                        
                        if (updatedConversations.size() > 0) {
                            // we have some conversations updated
                            // we'll merge to our local data
                            mergeNewConversations(updatedConversations);
                            
                            // we will rise notification about these updates
                            emitUpdateEventsForConversations(updatedConversations);
                        }
                    }
				}
				else if (type.equals("conversations_for_initial_load")) {
					// conversationsForInitialLoad stored the server under this key; handling runs
					// on the Dispatcher's queue.
					ACServer server = (ACServer) payload.get("server");
					handleConversationsForInitialLoad(server);
				}
			}
		});
	}
	
	/**
	 * Routing through the Dispatcher rather than calling handleConversationsForInitialLoad
	 * directly makes the load asynchronous, and the request is dropped if another dispatch is in
	 * progress.
	 */
	public void conversationsForInitialLoad(ACServer server) {
        AbstractMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", "conversations_for_initial_load");
        
        // put server to payload
        payload.put("server", server);
        
        Dispatcher.dispatch(payload);
	}

	public void cleanupAllData() {
	    // A fresh map is installed before the clean_up event, so the next initial load for any
	    // server goes back to the database.
	    cachedData = new HashMap<Long, List<ACConversation>>();
	    
	    // rise event for cleaning up
	    emitCleanupEvents();
	}
	
	public String registerOnChangeEvent(final PayloadBlock block) {
        // A one-element array lets the executor hand the token back; this relies on dispatchSync
        // running the executor before it returns.
        final String[] strId = new String[1];
	    
        final ConversationStore store = this;
	    Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {

	        @Override
	        public void execute() {
				strId[0] = String.format("%s%d", prefix, lastID++);
	            store.registeredCallback.put(strId[0], block);
	        }
	    });
	    
	    return strId[0];
	}
	
	public void unregisterOnChangeEvent(final String token) {
	    final ConversationStore store = this;
	    Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {

            @Override
            public void execute() {
	            store.registeredCallback.remove(token);
            }
        });
	}

	/**
	 * Drops this store's Dispatcher registration so it stops receiving payloads.
	 */
	private void close() {
	    // unregister callbacks to the dispatchToken
	    Dispatcher.unregisterCallback(dispatchToken);
	}

	/**
	 * Any cached entry, even one built only by merges from update payloads, skips the database;
	 * only a server with no entry is queried.
	 */
	public void handleConversationsForInitialLoad(final ACServer server) {
		// use the cached conversations of this server if there are any,
		// otherwise load them from the database
		List<ACConversation> cachedConversations = cachedData.get(server.id);
		
		if (cachedConversations != null) {
			// we have conversations for this server

			// just raise event for refreshing UI
			emitUpdateEventsForServerId(server.id);
		}
		else {
			// Asks the query to also fill both game accounts and the latest message of each
			// conversation.
			List<String> fetchRelated = new ArrayList<String>();
			fetchRelated.add("game_account1");
			fetchRelated.add("game_account2");
			fetchRelated.add("latest_message");
			
			final ConversationStore store = this;
			// The first block runs the SQL and returns column maps per row; the second block
			// receives the resulting objects and updates the cache.
			getController().getDatabase().query(ACConversation.class, fetchRelated, new GDDatabase.DBBlockReturnArray() {
				@Override
				public List block(SQLiteDatabase db) {
					boolean hasAdmin = false;
					boolean hasGuild = false;
					
					// Selects this server's conversations having at least one message, newest
					// last-message first, capped at 50 rows.
					String query = "SELECT * FROM ACConversation WHERE id IN (SELECT DISTINCT conversation_id FROM ACMessage) AND server_id = ? ORDER BY (SELECT MAX(created_at) FROM ACMessage WHERE conversation_id = ACConversation.id) DESC LIMIT 50;";

					Cursor cursor = db.rawQuery(query, new String[] {server.id.toString()});

					// On an empty result, isAfterLast is already true, so the loop runs zero
					// times.
					cursor.moveToFirst();
				
					List<AbstractMap<String, Object>> arrayData = new ArrayList<AbstractMap<String, Object>>();
					
					while (!cursor.isAfterLast()) {
						// we will unwrap column to object
						AbstractMap<String, Object> objectData = new HashMap<String, Object>();
						
						for (String columnName: cursor.getColumnNames()) {
							// A column's SQLite type comes from the class of the matching
							// ACConversation property; columns mapping to neither TEXT nor INTEGER
							// are left out of the row map.
							String sqliteType = GDSqliteDatabase.sqliteTypeFromClass(GDParser.classOfProperty(columnName, ACConversation.class));
							
							if (sqliteType.equals("TEXT")) {
								objectData.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
							}
							else if (sqliteType.equals("INTEGER")) {
								objectData.put(columnName, new Long(cursor.getLong(cursor.getColumnIndex(columnName))));
							}
						}

						// Noting admin and guild rows decides whether the fallback queries below
						// are needed.
						if (objectData.get("conversation_type").equals("admin")) {
							hasAdmin = true;
						}

						if (objectData.get("conversation_type").equals("guild")) {
							hasGuild = true;
						}
						
						arrayData.add(objectData);
						
						cursor.moveToNext();
					}
					
					cursor.close();
					
					// The admin and guild conversations are added even when they have no messages,
					// one each at most, so the list can hold up to 52 rows.
					if (!hasAdmin) {
						// we will get admin
						query = String.format("SELECT * FROM %s WHERE server_id = ? AND conversation_type = 'admin' LIMIT 1", ACConversation.class.getSimpleName());

						cursor = db.rawQuery(query, new String[] {server.id.toString()});

						List<AbstractMap<String, Object>> arrayDataAdmin = GDSqliteDatabase.arrayDataFromCursor(cursor, ACConversation.class);

						if (arrayDataAdmin != null && arrayDataAdmin.size() > 0) {
							arrayData.addAll(arrayDataAdmin);
						}
					}
					
					if (!hasGuild) {
						// we will get guild
						query = String.format("SELECT * FROM %s WHERE server_id = ? AND conversation_type = 'guild' LIMIT 1", ACConversation.class.getSimpleName());
						
						cursor = db.rawQuery(query, new String[] {server.id.toString()});
						
						List<AbstractMap<String, Object>> arrayDataAdmin = GDSqliteDatabase.arrayDataFromCursor(cursor, ACConversation.class);
						
						if (arrayDataAdmin != null && arrayDataAdmin.size() > 0) {
							arrayData.addAll(arrayDataAdmin);
						}
					}

					return arrayData;
				}
			}, new GDDatabase.ListBlock() {
				@Override
				public void block(List<GDDatabaseObject> objects) {
					// An empty result removes the entry, so a later initial load queries the
					// database again instead of reusing an empty list.
					if (objects != null && objects.size() > 0) {
						// sort conversations before set to cached
						Collections.sort(objects, ACConversation.descending());
						
						// Sorting is needed because fallback admin and guild rows were appended
						// after the SQL-ordered rows.
						cachedData.put(server.id, (List) objects);
					}
					else {
						// nothing loaded, drop cached data for this server
						cachedData.remove(server.id);
					}

					// Emitted in both cases, so subscribers always hear back; after an empty load
					// the event's conversation value is null.
					emitUpdateEventsForServerId(server.id);
				}
			});
		}
	}
	
	/**
	 * Groups incoming conversations by server_id and merges each group into that server's cached
	 * list.
	 */
	private void mergeNewConversations(List<ACConversation> newConversations) {
		// group these conversations by game Id
		AbstractMap<Long, List<ACConversation>> gameConversationDict = new HashMap<Long, List<ACConversation>>();
		
		// mark current conversations map by game id
		for (ACConversation conversation: newConversations) {
			List<ACConversation> conversations = gameConversationDict.get(conversation.server_id);

			if (conversations == null) {
				conversations = new ArrayList<ACConversation>(newConversations.size());
				
				gameConversationDict.put(conversation.server_id, conversations);
			}
			
			conversations.add(conversation);
		}
		
		// do merge new conversations
		for (Long gameId: gameConversationDict.keySet()) {
			List<ACConversation> conversations = gameConversationDict.get(gameId);
			
			mergeNewConversations(conversations, gameId);
		}
	}
	
	/**
	 * Cached conversations with a matching id are updated in place, new ones appended, then the
	 * list is re-sorted; e.g. cached A, B plus new B', C gives A, B (updated from B') and C,
	 * sorted.
	 */
	private void mergeNewConversations(List<ACConversation> newConversations, Long gameId) {
		// get cached conversations
		List<ACConversation> cachedConversations = cachedData.get(gameId);
		
		// With no cached list the incoming list object itself is stored unsorted and later handed
		// to subscribers.
		if (cachedConversations != null) {
			// combine 2 arrays
			List<ACConversation> mergedConversations = new ArrayList<ACConversation>(cachedConversations.size() + newConversations.size());
			mergedConversations.addAll(cachedConversations);
			
			for (GDDatabaseObject object: newConversations) {
				ACConversation newConversation = (ACConversation) object;
				boolean foundInStore = false;
				
				// Only the original cached entries are searched, so two incoming conversations
				// sharing a new id are both appended; cost is incoming times cached comparisons.
				for (GDDatabaseObject cachedObject: cachedConversations) {
					ACConversation cachedConversation = (ACConversation) cachedObject;
					
					if (cachedConversation.id.equals(newConversation.id)) {
						// it's found
						foundInStore = true;
						
						// update changes to cachedConversation
						cachedConversation.applyDataFromObject(newConversation);

						break;
					}
				}
				
				if (!foundInStore) {
					// add to merged conversations
					mergedConversations.add(newConversation);
				}
			}
			
			Collections.sort(mergedConversations, ACConversation.descending());
			
			// set merged conversations to cache
			cachedData.put(gameId, mergedConversations);
		}
		else {
			// just cache these conversations
			cachedData.put(gameId, newConversations);
		}
	}
	
	/**
	 * Searches every server's list and returns the first id match, or null when the conversation
	 * is not cached.
	 */
	private ACConversation cachedConversationFromId(Long conversationId) {
		for (List<ACConversation> conversations: cachedData.values()) {
			for (GDDatabaseObject object: conversations) {
				ACConversation conversation = (ACConversation) object;

				if (conversation.id.equals(conversationId)) {
					return conversation;
				}
			}
		}
		
		return null;
	}

	/**
	 * Subscribers tell this from an update event by the data map's type key, which update events
	 * lack; no server id or list is sent.
	 */
	private void emitCleanupEvents() {
	    final ConversationStore store = this;
	    Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {

            @Override
            public void execute() {
                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                
                AbstractMap<String, Object> data = new HashMap<String, Object>();
                data.put("type", "clean_up");
                
                payload.put("data", data);
                
                // notify all registered callbacks
                for (String token: store.registeredCallback.keySet()) {
                    PayloadBlock block = store.registeredCallback.get(token);
                    block.block(payload);
                }
            }
        });
	}
	
	/**
	 * Deduplicates server ids so each affected server gets one event however many of its
	 * conversations changed.
	 */
	private void emitUpdateEventsForConversations(List<ACConversation> conversations) {
		// get server ids
		Set<Long> serverIds = new HashSet<Long>(conversations.size());
		
		for (ACConversation conversation: conversations) {
			serverIds.add(conversation.server_id);
		}
		
		// raising events
		for (Long serverId: serverIds) {
			emitUpdateEventsForServerId(serverId);
		}
	}
	
	/**
	 * The cached list is read when the task runs, not when queued, so every queued event for a
	 * server carries its latest state; the list object itself is passed, not a copy.
	 */
	private void emitUpdateEventsForServerId(final Long serverId) {
	    final ConversationStore store = this;
	    Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {

            @Override
            public void execute() {
                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                
                AbstractMap<String, Object> data = new HashMap<String, Object>();
                data.put("server_id", serverId);
                data.put("conversation", store.cachedData.get(serverId));
                
                payload.put("data", data);
                
                // notify all registered callbacks
                for (String token: store.registeredCallback.keySet()) {
                    PayloadBlock block = store.registeredCallback.get(token);
                    block.block(payload);
                }
            }
        });
	}
}
