/*
 * Holds protected HTTP session operations: open, request, header writes, flush and reads. Each
 * does nothing here, returning -1 or null where a value is expected.
 */
package com.cylara.utils;

public class BSHttp {
	
	private long mNativeHandle = 0;
		
	protected void open(String host, int port, int ssl) {		
	}

	protected void close() {
	}
	
	protected void request(int method, String url) {
	}
		
	protected void writeHeader(String field, String value) {
	}
	
	protected int flush(byte[] content, int length) {
		return -1;
	}
		
	protected String readHeader(String field) {
		return null;
	}
	
	protected String readDescription() {
		return null;
	}
	
	protected byte[] readContent() {
		return null;
	}

	protected int readContentLength() {
		return -1;
	}
}
