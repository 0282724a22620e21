// Stand-in for the Millennial Media SDK, which can't be had here: its checked exception.
package com.millennialmedia;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
