/*
 * Callback interface that handles either a single attachment or an untyped list of system
 * messages.
 */
package com.calvitix.avachat.category;

import com.calvitix.avachat.database.objects.ACAttachment;

import java.util.ArrayList;

public interface Block {

    void handle(ACAttachment attachment);
    void handle(ArrayList systemMessages);

}
