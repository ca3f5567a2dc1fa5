/*
 * Declares an empty class with only a no-argument constructor and no state.
 */
package com.torrobex.sdk.core;

public class Mediator {

	public Mediator() {
	}
}
