/*
 * Keeps pushed objects in an array list whose end is the top, so push, top and pop all work at the
 * last index. Reading or popping an empty stack throws UnderflowException instead of an index
 * error.
 */
package it.ixdevex.timcloud.util.stack;

import java.util.ArrayList;

/**
 * Pila della navigazione all'indietro: the ViewFlipper pages that MyCloudFragment and
 * FriendsFragment have left, the last one on top.
 */
public class HistoryStack implements Stack {

	private final ArrayList<Object> elems = new ArrayList<Object>();

	public void push(Object elem) {
		elems.add(elem);
	}

	/**
	 * @throws UnderflowException if the stack is empty
	 */
	public Object top() {
		if (isEmpty()) {
			throw new UnderflowException("HistoryStack vuota");
		}
		return elems.get(elems.size() - 1);
	}

	/**
	 * @throws UnderflowException if the stack is empty
	 */
	public void pop() {
		topAndPop();
	}

	/**
	 * @throws UnderflowException if the stack is empty
	 */
	public Object topAndPop() {
		Object elem = top();
		// top() runs first, so an empty stack throws before anything is removed, and the element
		// removed is the one just read.
		elems.remove(elems.size() - 1);
		return elem;
	}

	public boolean isEmpty() {
		return elems.isEmpty();
	}

	public void makeEmpty() {
		elems.clear();
	}
}
