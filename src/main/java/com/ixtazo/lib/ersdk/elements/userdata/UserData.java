/*
 * Identifies the user an event is tracked for.
 */
package com.ixtazo.lib.ersdk.elements.userdata;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }
}
