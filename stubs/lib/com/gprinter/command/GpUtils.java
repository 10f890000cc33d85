// Stand-in for the printer SDK's GpUtils helper (not served by any registry): the byte helper the
// app uses to turn a built command into the array it base64-encodes.
package com.gprinter.command;

import java.util.Vector;

public class GpUtils {

    /** Copies a command built as a Vector of bytes into a plain byte array, in order. */
    public static byte[] ByteTo_byte(Vector<Byte> vector) {
        byte[] bytes = new byte[vector.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = vector.get(i);
        }
        return bytes;
    }
}
