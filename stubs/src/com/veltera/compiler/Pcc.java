/* Stand-in for the vendor's compiler class Pcc (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.compiler.ProgramModel.DataDivision;
import com.veltera.compiler.ProgramModel.EnvironmentDivision;
import com.veltera.compiler.ProgramModel.IdentificationDivision;
import com.veltera.compiler.ProgramModel.ProcedureDivision;
import com.veltera.interfaces.compiler.ICobolMethod;
import com.veltera.interfaces.compiler.IDataDivision;
import com.veltera.interfaces.compiler.IEntry;
import com.veltera.interfaces.compiler.IEnvironmentDivision;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IIdentificationDivision;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPccExtension3;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.interfaces.compiler.IProcedureDivision;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The model of an analysed source, filled in by Analyzer: the whole source, and also each part
 * of it: the program, the factory and object parts of a class, and their methods.
 */
public class Pcc implements IPcc, IPccExtension3, ITokenManager {

	Token first;
	Token last;
	String className;
	String inheritsClass;
	String[] implementsClasses = new String[0];
	boolean decimalPointIsComma;
	IdentificationDivision identification;
	EnvironmentDivision environment;
	DataDivision data;
	ProcedureDivision procedure;
	final List<IEntry> entries = new ArrayList<>();
	/**
	 * The program of the source; null for a class and for the parts.
	 */
	Pcc program;
	Pcc factory;
	Pcc object;
	final List<ICobolMethod> methods = new ArrayList<>();
	Errors errors;
	PreProcessor root;

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public String getFullClassName() {
		return className;
	}

	@Override
	public IPcc getCobolProgram() {
		return program;
	}

	@Override
	public IPcc getFactoryPart() {
		return factory;
	}

	@Override
	public IPcc getObjectPart() {
		return object;
	}

	@Override
	public ICobolMethod[] getAllMethods() {
		return methods.toArray(new ICobolMethod[methods.size()]);
	}

	@Override
	public IEntry[] getEntryPoints() {
		return entries.toArray(new IEntry[entries.size()]);
	}

	@Override
	public IIdentificationDivision getIdentificationDivision() {
		return identification;
	}

	@Override
	public IEnvironmentDivision getEnvironmentDivision() {
		return environment;
	}

	@Override
	public IDataDivision getDataDivision() {
		return data;
	}

	@Override
	public IProcedureDivision getProcedureDivision() {
		return procedure;
	}

	@Override
	public IErrors getErrors() {
		return errors;
	}

	@Override
	public IToken getFirstToken() {
		return first;
	}

	@Override
	public IToken getLastToken() {
		return last;
	}

	@Override
	public String getDecimalPointIsComma() {
		return String.valueOf(decimalPointIsComma);
	}

	@Override
	public String getInheritsClass() {
		return inheritsClass;
	}

	@Override
	public String[] getImplementsClass() {
		return implementsClasses;
	}

	/**
	 * One String[] per copy file read: the including file, the line ending the COPY statement and
	 * the copy file.
	 */
	@Override
	public Vector getCopyFilesNames() {
		Vector<String[]> v = new Vector<>();
		for (PreProcessor pp : root.getAll()) {
			if (pp.getParent() != null) {
				v.add(new String[] {pp.getParent().getFileName(), String.valueOf(pp.getCopyLineNumber()),
					pp.getFileName()});
			}
		}
		return v;
	}

	/**
	 * The stand-in generates no service bridge.
	 */
	@Override
	public String getServiceBridgeName() {
		return null;
	}

	@Override
	public ITokenManager getTokenManager() {
		return this;
	}

	@Override
	public String getFileName() {
		return root.getFileName();
	}

	@Override
	public Vector<IPreProcessor> getAllPreProcessors() {
		return new Vector<>(root.getAll());
	}
}
