// Stands in for the maker's shared logging utility: hands on to java.util.logging.
package com.i2c.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class I2cLogger {

	public static final Logger logger = Logger.getLogger("com.i2c");

	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level FINE = Level.FINE;
	public static final Level FINER = Level.FINER;
}
