/*
 * A registry of observers keyed by notification name. Posting a name calls every observer
 * registered for that name, in the order they were added, passing the name and the payload. An
 * observer is added at most once per name.
 */
package com.calvitix.avachat.components.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationCenter {
	private Map<String, List<Observer>> observers = new HashMap<>();

	public void addObserver(Observer observer, String name) {
		List<Observer> observers = this.observers.get(name);
		if (observers == null) {
			observers = new ArrayList<>();
			// The list for a name is kept even after all its observers are removed.
			this.observers.put(name, observers);
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(Observer observer, String name) {
		List<Observer> observers = this.observers.get(name);
		if (observers != null) {
			observers.remove(observer);
		}
	}

	public void postNotification(String name, Object object) {
		List<Observer> observers = this.observers.get(name);
		if (observers != null) {
			// Delivery iterates over a copy, so observers can add or remove observers during
			// delivery. Those changes take effect from the next post.
			for (Observer observer : new ArrayList<Observer>(observers)) {
				observer.receiveNotification(name, object);
			}
		}
	}

	public interface Observer {
		void receiveNotification(String name, Object object);
	}
}
