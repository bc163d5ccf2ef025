/*
 * Reads and writes field data as local files under a base directory, resolving each file name
 * through getFile. Read errors are left to Utilities.readFileData, while a write IOException is
 * wrapped in a CException that names the file. The object and progress arguments are not used.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CNetworkProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.io.IOException;

public class CFileNetworkProvider implements CNetworkProvider {

	protected String path;
	
	public CFileNetworkProvider(String path) {
		this.path = path;
	}
	
	@Override
	public byte[] readFile(CObject object, CDataField field, String file, ProgressHandler progress) {
		File f = getFile(object, field, file);
		return Utilities.readFileData(f);
	}

	@Override
	public void writeField(CObject object, CDataField field, String file, byte[] data, ProgressHandler progress) throws CException {
		File f = getFile(object, field, file);
		try {
			Utilities.writeBytesToFile(data, f);
		} catch (IOException e) {
			throw new CException("error writing file "+f, e);
		}
	}

	protected File getFile(CObject object, CDataField field, String file) {
		// The field's relative path is inserted only when it is non-null, so base "/data",
		// relative path "img" and file "a.png" resolve to /data/img/a.png with a Unix separator.
		String fpath = field.getRelativePath() != null ? path+File.separator+field.getRelativePath() : path;
		return new File(fpath, file);        
	}
}
