/*
 * Marks what the form engine is to do next; none() always returns the one shared NONE instance, so
 * callers may compare it with ==.
 */
package com.calbetra.model.action;

/**
 * What a handler or an action leaves for the form engine to do; none() asks for nothing.
 */
public interface Action
{
	Action NONE = new Action() {
		@Override
		public String toString() {
			return "Action.none";
		}
	};

	static Action none() {
		return NONE;
	}
}
