/*
 * Declares a wizard by the one thing callers can ask of it: its name.
 */
package com.calbetra.wizard;

/**
 * A wizard of the program that walks the user through a form.
 */
public interface Wizard
{
	String getName();
}
