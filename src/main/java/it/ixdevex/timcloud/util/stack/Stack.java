/*
 * Declares last-in first-out stack operations over untyped objects.
 */
package it.ixdevex.timcloud.util.stack;

public interface Stack {
	void push(Object elem);
	Object top();
	void pop();
	Object topAndPop();
	boolean isEmpty();
	void makeEmpty();
}
