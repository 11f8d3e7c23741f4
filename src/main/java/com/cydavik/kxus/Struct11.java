/*
 * Maps a D-Bus struct (ias), an int status code followed by its string parameters, marshalled by
 * dbus-java in @Position order.
 */
package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * int, List<String>
 */
public final class Struct11 extends Struct
{
    @Position(0) public final int statusCode;
    @Position(1) public final List<String> statusParameters;

    public Struct11(final int statusCode, final List<String> statusParameters)
    {
        this.statusCode = statusCode;
        this.statusParameters = statusParameters;
    }
}
