package com.parse;

import java.util.List;

/**
 * Part of the Parse stand-in (see Parse): gets a query's results, or the error, on the main
 * thread.
 */
public abstract class FindCallback<T extends ParseObject> {
	public abstract void done(List<T> objects, ParseException e);
}
