/*
 * The event kinds ErSDK.track accepts.
 */
package com.ixtazo.lib.ersdk.elements;

public enum EventType {
    PAGE_VIEW,
    CLICK
}
