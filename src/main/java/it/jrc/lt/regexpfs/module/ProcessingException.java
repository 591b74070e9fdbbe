/*
 * a checked exception that adds only a serial version number to Exception.
 */
package it.jrc.lt.regexpfs.module;

public class ProcessingException extends Exception {

	private static final long serialVersionUID = 1L;
}
