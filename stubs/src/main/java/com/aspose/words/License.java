// Stand-in for Aspose.Words' License: there is no licence for this stand-in, so every licence is refused.
package com.aspose.words;

import java.io.InputStream;

public class License {
	public void setLicense(InputStream stream) throws Exception {
		throw new Exception("Aspose.Words stand-in: no licence can be set");
	}
}
