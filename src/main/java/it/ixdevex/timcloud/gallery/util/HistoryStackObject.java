/*
 * Pairs a folder key with its listener reference name, with no setters, and compares by value on
 * both fields so that whole stacks can be compared entry by entry.
 */
package it.ixdevex.timcloud.gallery.util;

public class HistoryStackObject {

	private KeyObj keyObj;
	
	private String logicalListenerReference;

	public HistoryStackObject(KeyObj keyObj, String logicalReference){
		this.keyObj = keyObj;
		this.logicalListenerReference = logicalReference;
	}
	
	public KeyObj getKeyObj(){
		return keyObj;
	}

	public String getLogicalListenerReference(){
		return logicalListenerReference;
	}

	@Override
	public String toString() {
		return "HistoryStackObject [keyObj=" + keyObj
				+ ", logicalListenerReference=" + logicalListenerReference
				+ "]";
	}

	/**
	 * Agrees with equals and counts a null field as 0. Example: with both fields null the result
	 * is 31 * (31 * 1 + 0) + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((keyObj == null) ? 0 : keyObj.hashCode());
		result = prime
				* result
				+ ((logicalListenerReference == null) ? 0
						: logicalListenerReference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals this one.
		if (getClass() != obj.getClass())
			return false;
		HistoryStackObject other = (HistoryStackObject) obj;
		if (keyObj == null) {
			if (other.keyObj != null)
				return false;
		} else if (!keyObj.equals(other.keyObj))
			return false;
		if (logicalListenerReference == null) {
			if (other.logicalListenerReference != null)
				return false;
		} else if (!logicalListenerReference
				.equals(other.logicalListenerReference))
			return false;
		return true;
	}
}
