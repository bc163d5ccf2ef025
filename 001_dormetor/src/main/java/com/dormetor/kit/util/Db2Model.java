package com.dormetor.kit.util;

import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.XmlWriter;

import java.io.PrintWriter;

public class Db2Model {

	public Db2Model() {
	}
	
	public static void main(String[] args)
	{
		// Reads a database's schema (db2model.db.* properties, default a fixed local one) into a model and prints it as XML.
		CSqlDataProvider dp = new CSqlDataProvider(System.getProperty("db2model.db.host", "localhost"), System.getProperty("db2model.db.port", "3306"), System.getProperty("db2model.db.base", "samplebase2"), System.getProperty("db2model.db.user", "dbuser"), System.getProperty("db2model.db.password"));
		CModel model = CModel.createModel(dp);
		PrintWriter writer = new PrintWriter(System.out);
		XmlWriter xml = new XmlWriter(writer);
		model.writeXml(xml);
		// Needed because this PrintWriter does not flush on its own.
		writer.flush();
	}

}
