package com.parse;

/**
 * Part of the Parse stand-in (see Parse): a failed request.
 */
public class ParseException extends Exception {
	public ParseException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
