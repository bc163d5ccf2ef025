/*
 * Compiles Groovy script text into class files in a "scripts" folder under the system temp
 * directory. It loads them through a GroovyClassLoader whose parent URLClassLoader reads that
 * folder. load keeps one Script instance per distinct source text and compiles only text it has
 * not seen before. The same folder is what PayeEngine puts on the compile classpath, so a class
 * named common placed there can be found. Every failure is rethrown as ScriptCompilerException.
 */
package com.dormetor.ext.paye;

import com.dormetor.util.Log;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;

public class ScriptCompiler {

	private File classpath;

	private CompilerConfiguration conf;

	private GroovyClassLoader gcl;

	private HashMap<String, Script> scripts = new HashMap<>();

	public ScriptCompiler() throws ScriptCompilerException {
		try {
			classpath = new File(System.getProperty("java.io.tmpdir") + File.separator + "scripts");
			classpath.mkdirs();

			conf = new CompilerConfiguration();
			conf.setTargetDirectory(classpath.getPath());

			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL[] urls = {classpath.toURL()};
			URLClassLoader ucl = new URLClassLoader(urls, cl);
			gcl = new GroovyClassLoader(ucl, conf);
		} catch (Exception e) {
			throw new ScriptCompilerException(e);
		}
	}

	public File getClassPath() {
		return classpath;
	}

	public Script load(String script) throws ScriptCompilerException {
		try {
			if (!scripts.containsKey(script)) {
				Log.trace("compile script");
				// Names follow cache size: the first new text becomes script1, the second script2.
				// A new ScriptCompiler starts again at script1 in the same folder.
				String name = "script" + (scripts.size() + 1);
				System.out.println("script saved under " + getClassPath() + File.separator + name + ".class");
				compile(name, script);
				// The class file was written to the target folder by compile, and the URL loader
				// parent finds it there by name.
				Class clazz = gcl.loadClass(name);
				Script obj = (Script) clazz.newInstance();
				// The key is the whole text including the common script, so changing either one
				// compiles a new class.
				scripts.put(script, obj);
				return obj;
			} else {
				Log.trace("reuse script");
				return scripts.get(script);
			}
		} catch (Exception e) {
			throw new ScriptCompilerException(e);
		}
	}

	private void compile(String className, String script) throws ScriptCompilerException {
		try {
			CompilationUnit cu = new CompilationUnit(gcl);
			cu.configure(conf);
			cu.addSource(className, script);

			cu.compile();
		} catch (Exception e) {
			throw new ScriptCompilerException(e);
		}
	}

	public GroovyClassLoader getClassLoader() {
		return gcl;
	}

	public static class ScriptCompilerException extends RuntimeException {
		public ScriptCompilerException(Throwable cause) {
			super(cause);
		}
	}
}
