package com.ixtazo.lib.ersdk.elements;

import java.util.HashMap;

// The event's properties, sent as one JSON object
public class EventData extends HashMap<String, Object> {
}
