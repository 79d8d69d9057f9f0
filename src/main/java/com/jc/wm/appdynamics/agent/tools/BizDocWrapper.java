/*
 * Reads and writes fields of a bizdoc IData record held as an untyped object, doing every access
 * through an IDataExtractor built from the given interceptor. Simple getters read top-level keys,
 * and the type name comes from the nested DocType record. The correlation id lives under the
 * 'appDynamics-id' key of the nested Attributes record, which setCorrelationId creates when it is
 * absent.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.HashMap;
import java.util.Map;

public class BizDocWrapper {
	
		public static final String BIZDOC_RECORD = "bizDoc";
		
		/**
		 * Attribute key under which the correlation id is stored and read.
		 */
		public static final String GLOBAL_TRACING_ID = "appDynamics-id";
		
		/** Fields that may appear in bizdoc Idata */
		public static final String DOC_ID = "DocumentID";
		public static final String DOC_SENDER_ID = "SenderID";
		public static final String DOC_RECEIVER_ID = "ReceiverID";	
		public static final String DOC_TYPE = "DocType";
		public static final String DOC_TYPE_NAME = "TypeName";
		public static final String DOC_ATTRIBUTES = "Attributes";
		
		/** Bizdoc, IData wrappers*/
		private Object _bizDoc;
		/**
		 * Each wrapper builds its own extractor, so its reflectors are rebuilt for every wrapper
		 * instance.
		 */
		private IDataExtractor _idataExtractor;

		public BizDocWrapper(
				final Object bizDoc, 
				final AGenericInterceptor interceptor) {
			this._bizDoc = bizDoc;
			_idataExtractor = new IDataExtractor(interceptor);
		}
				
		public String getBizDocType() {	
			// DocType is itself a record, so the type name is read from it in a second lookup.
			final Object docType =  this._idataExtractor.getAttribute(_bizDoc, DOC_TYPE);
			return (String) this._idataExtractor.getAttribute(docType, DOC_TYPE_NAME);
		}
		
		public String getBizDocId() {
			return (String) _idataExtractor.getAttribute(_bizDoc, DOC_ID);	
		}
		
		public String getSenderId() {
			return (String) _idataExtractor.getAttribute(_bizDoc, DOC_SENDER_ID);
		}
		
		public String getReceiverId() {
			return (String) _idataExtractor.getAttribute(_bizDoc, DOC_RECEIVER_ID);
		}
		
		
		/**
		 * Returns correlation ID from Bizdoc attributes. Correlation ID 
		 * is contained with a 'global tracing id' attribute.
		 * 
		 */
		public String getCorrelationId() { 
			String correlationId = null;
			if(_bizDoc != null) {
	    		// Reads all attributes with no filter, so the keys come back unchanged.
	    		final Map<String, String> attributes = getBizDocAttributes(null);
		    	correlationId = attributes.get(GLOBAL_TRACING_ID);
		   	}
			return correlationId;
		}

		/**
		 * Sets correlation ID into Bizdoc attributes.  Correlation ID 
		 * is created with a 'global tracing id' attribute set to correlationId.
		 * 
		 */
		public void setCorrelationId(final String correlationId) { 
			Object attribs = this._idataExtractor.getAttribute(_bizDoc, DOC_ATTRIBUTES);
			if(attribs == null) {
				// A bizdoc without Attributes gets a fresh IData attached first; because it is the
				// same object, the id put into it next is visible through the bizdoc.
				attribs = this._idataExtractor.create();
				this._idataExtractor.putAttribute(_bizDoc, DOC_ATTRIBUTES, attribs);
			}
			this._idataExtractor.putAttribute(attribs, GLOBAL_TRACING_ID, correlationId);
		}

		
		/** 
		 * Extract attributes from Bizdoc (key-value) whose keys start with the passed filter,
		 * returning them with shortened keys
		 * 
		 */  
		public Map<String, String> getBizDocAttributes(String filter) {
			final Map<String, String> attributes = new HashMap<>();
	        Object c = this._idataExtractor.getCursor(_bizDoc);
	        Object attribs = this._idataExtractor.getAttribute(_bizDoc, DOC_ATTRIBUTES);
	        this._idataExtractor.destroyCursor(c);
	        if(attribs != null) {
	        	c = this._idataExtractor.getCursor(attribs);
				// Walks the attributes with a do-while, so the first entry is read before
				// hasMoreData is checked; a failed hasMoreData call returns false and ends the
				// loop.
				this._idataExtractor.first(c);
			    do {
					final String key = this._idataExtractor.getKey(c);
					final Object value = this._idataExtractor.getValue(c);
					if(filter == null || key.startsWith(filter)) {
						String useKey = key;
						// After startsWith the filter sits at index 0, so the prefix is cut off:
						// filter 'x-' turns key 'x-region' into 'region'.
						if(filter != null && key.indexOf(filter)!=-1) {
							useKey = key.substring(key.indexOf(filter)+filter.length());
						}
						// Strings are kept as they are, and Boolean, Integer, Double and Float
						// values become text, e.g. Integer 42 becomes "42"; values of any other
						// type are dropped.
						if(value instanceof String) {
							attributes.put(useKey, (String) value);
						} else if (value instanceof Boolean || 
								value instanceof Integer || 
								value instanceof Double || value instanceof Float) {
							attributes.put(useKey, value+"");							
						}
					}
					this._idataExtractor.next(c);
			    } while (this._idataExtractor.hasMoreData(c));
			    // Releases the attribute cursor once the walk ends.
			    this._idataExtractor.destroyCursor(c);
	        }
			return attributes;
		}
}
