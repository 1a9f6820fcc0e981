/*
 * Holds the ACController passed to the constructor and returns it from getController.
 */
package com.calvitix.avachat.flux.Store;

import com.calvitix.avachat.avachat.ACController;

public class Store {
    private ACController controller;

    public Store(ACController controller) {
        this.controller = controller;
    }

    public ACController getController() {
        return controller;
    }
}
