package com.cydavik.kxusgui.api;

// Marker for objects that can be attached to an ObjectProxy.
// This is an empty interface.
public interface Payload {

}
