/*
 * Holds the outcome of an action's local step: an Esito of SUCCESS or ERROR, a message and an
 * optional object, each null until its setter fills it.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

public class Result {
		
		public static enum Esito {
			
			SUCCESS,
			
			ERROR
		}
		
		private String mMessage;
		
		private Object mObject;
		
		private Esito mEsito;

		public String getMessage() {
			return mMessage;
		}

		public void setMessage(String message) {
			mMessage = message;
		}

		public Object getObject() {
			return mObject;
		}

		public void setObject(Object object) {
			mObject = object;
		}

		public Esito getEsito() {
			return mEsito;
		}

		public void setEsito(Esito esito) {
			mEsito = esito;
		}
		
}
