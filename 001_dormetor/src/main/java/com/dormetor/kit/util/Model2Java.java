/*
 * Command-line tool that parses a model XML file and prints generated source for the given package
 * to standard output in UTF-8: Java by default, JavaScript when -js is given.
 */
package com.dormetor.kit.util;

import com.dormetor.kit.model.CModel;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Model2Java {

	public Model2Java() {
	}
	
	public static void main(String[] args)
	{
		if (args.length < 2 ) {
			System.out.println("usage : Model2Java [-js] model.xml package");
			System.out.println("\n  if -js is set output javascript instead java");
			System.exit(0);
		}
		try {
			boolean useJS = false;
			// -js is recognised only as the first of exactly three arguments; after the shift,
			// args[0] is read as the model file and args[1] as the package.
			if (args.length == 3 && args[0].equals("-js"))
			{
				useJS = true;
				args = Utilities.shift(args);
			}
			CModel model = CModel.parse(Resources.getFile(args[0]), true);
			
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
			if (useJS) {
				model.writeJavaScriptModel(args[1], writer);
			}
			else
				model.writeJavaModel(args[1], writer);
			// Flushed explicitly, since the PrintWriter buffers output to System.out and would
			// otherwise lose it.
			writer.flush();
		} 
		catch (Exception e) {
			System.out.println("error writing model to "+args[1]+", msg="+e.getMessage());
			e.printStackTrace();
		}
	}

}
