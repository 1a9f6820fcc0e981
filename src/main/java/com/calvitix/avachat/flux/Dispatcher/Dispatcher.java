/*
 * Static event bus. Components register callbacks and receive string tokens, and dispatch hands a
 * payload map to each registered callback. Every dispatch runs asynchronously on a single
 * DispatchQueue. There it snapshots the callback ids, marks each pending and unhandled, publishes
 * the payload, invokes the callbacks in turn, and finally clears the payload. A dispatch that
 * finds another still in progress is logged and dropped.
 */
package com.calvitix.avachat.flux.Dispatcher;

import android.util.Log;

import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Dispatcher {
	
	public static interface AbsmapBlock {
		public void block(AbstractMap<String, Object> payload);
	}

	private static final String prefix = "ID_";
	private static int lastID = 1;

	private static AbstractMap<String, AbsmapBlock> callbacks = new HashMap<String, Dispatcher.AbsmapBlock>();
	private static AbstractMap<String, Boolean> isPending = new HashMap<String, Boolean>();
	private static AbstractMap<String, Boolean> isHandled = new HashMap<String, Boolean>();
	private static boolean isDispatching = false;
	private static AbstractMap<String, Object> pendingPayload = null;

    private static DispatchQueue dispatcherQueue = new DispatchQueue("dispatcher_queue");
	
	public static String registerCallback(AbsmapBlock callback) {
		String strId;
		
		// we have a lock
		synchronized (callbacks) {
			// Tokens are the prefix plus a counter incremented under the callbacks lock, e.g. the
			// first is ID_1, so each registration gets a distinct token.
			strId = String.format("%s%d", prefix, lastID++);
			callbacks.put(strId, callback);
		}
		
		// return token
		return strId;
	}
	
	public static void unregisterCallback(String token) {
		// we have a lock
		synchronized (callbacks) {
			callbacks.remove(token);
		}
	}
	
	public static void dispatch(final AbstractMap<String, Object> payload) {
        Dispatch.dispatchAsync(dispatcherQueue, new Dispatch.Executor() {

            @Override
            public void execute() {
            	// check if _isDispatching
            	if (!isDispatching) {
                	// Start calling callbacks
                	Iterator callbacksKeys;
                	synchronized (callbacks) {
                		callbacksKeys = new ArrayList<String>(callbacks.keySet()).iterator();
                		// Snapshotting keys and seeding flags under one lock gives every snapshot
                		// id an isPending entry, which the unboxing check below needs; a token
                		// unregistered mid-loop yields a null block and is skipped.
                		startDispatching(payload);
                	}
                	
                	try {
                		
                    	while (callbacksKeys.hasNext()) {
                    		String id = (String) callbacksKeys.next();
                    		
                			if (!isPending.get(id)) {
                				// invoke callback if it is not pending yet
                	            invokeCallback(id);
                	        }
                    	}
                		
                	}
                    finally {
                    	// Runs even if a callback throws, otherwise isDispatching would stay true
                    	// and every later dispatch would be refused.
                    	stopDispatching();
                    }

            	}
        	    else {
     	    		Log.d("avachat", "Error: Dispatch.dispatch(...): Cannot dispatch in the middle of a dispatch.");
        	    }
            }
        });
	}
	
	private static void invokeCallback(String id) {
		isPending.put(id, true);
		
		AbsmapBlock block;
		synchronized (callbacks) {
			block = callbacks.get(id);
		}
		if (block != null) {
			block.block(pendingPayload);
		}
		
		isHandled.put(id, true);
	}
	
	private static void startDispatching(AbstractMap<String, Object> payload) {
		Iterator callbacksKeys = callbacks.keySet().iterator();
		
    	while (callbacksKeys.hasNext()) {
    		String id = (String) callbacksKeys.next();
    		
			isPending.put(id, false);
			isHandled.put(id, false);
    	}
		
		pendingPayload = payload;
		isDispatching = true;
	}
	
	private static void stopDispatching() {
		pendingPayload = null;
		isDispatching = false;
	}
}
