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
		// Reads a fixed local database's schema into a model and prints it as XML.
		CSqlDataProvider dp = new CSqlDataProvider("localhost", "3306", "samplebase2", "dbuser", null);
		CModel model = CModel.createModel(dp);
		PrintWriter writer = new PrintWriter(System.out);
		XmlWriter xml = new XmlWriter(writer);
		model.writeXml(xml);
		// Needed because this PrintWriter does not flush on its own.
		writer.flush();
	}

}
