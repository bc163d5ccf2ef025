package com.dormetor.kit.model.impl;

import static org.junit.jupiter.api.Assertions.fail;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.KitTestModel;

import org.junit.jupiter.api.Test;

/**
 * The MySQL SQL of CSqlDataProvider run on the MariaDB base of the tests (.ci/run creates it;
 * -Ddb.host, -Ddb.port, -Ddb.base, -Ddb.user and -Ddb.password point elsewhere).
 */
class CSqlDataProviderTest {

	private static CSession mariaDb() {
		String host = System.getProperty("db.host", "localhost");
		String port = System.getProperty("db.port", "3306");
		String base = System.getProperty("db.base", "dormetor_test");
		try {
			return KitTestModel.open(new CSession(new CSqlDataProvider(host, port, base,
					System.getProperty("db.user", "dormetor"), System.getProperty("db.password", "dormetor"))));
		} catch (CException e) {
			return fail("MariaDB base " + base + " not reachable on " + host + ":" + port + " (.ci/run creates it): " + e.getCause(), e);
		}
	}

	@Test
	void storesQueriesUpdatesAndDeletesRecordsOnMariaDb() {
		KitTestModel.storeQueryUpdateDelete(CSqlDataProviderTest::mariaDb);
	}
}
