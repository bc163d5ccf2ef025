/*
 * Contract for reading a data field's file content as bytes and for writing bytes to it, for a
 * given object, with progress reporting.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CDataField;
import com.dormetor.util.progress.ProgressHandler;

public interface CNetworkProvider {
	public byte[] readFile(CObject object, CDataField field, String file, ProgressHandler progress);
	public void writeField(CObject object, CDataField field, String file, byte[] data, ProgressHandler progress);
}
