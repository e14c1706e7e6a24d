/*
 * Signals a read failure by wrapping its underlying cause, optionally with a message, as an
 * MBTilesException.
 */
package com.app.rusmammals.mapsserver;

public class MBTilesReadException extends MBTilesException {

    public MBTilesReadException(Throwable cause) {
        super(cause);
    }

    public MBTilesReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
