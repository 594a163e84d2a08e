package it.ixdevex.timphonebook.utils.io;

/**
 * Buffer in memoria usato dove il codice si aspetta lo stream di commons-io:
 * toString() restituisce il contenuto con il charset di default.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
