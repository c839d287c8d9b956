/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IBlock;
import com.veltera.interfaces.compiler.ICall;
import com.veltera.interfaces.compiler.IConfigurationSection;
import com.veltera.interfaces.compiler.IDataDivision;
import com.veltera.interfaces.compiler.IDataDivisionExtension;
import com.veltera.interfaces.compiler.IDataDivisionExtension2;
import com.veltera.interfaces.compiler.IDataSection;
import com.veltera.interfaces.compiler.IEntry;
import com.veltera.interfaces.compiler.IEnvironmentDivision;
import com.veltera.interfaces.compiler.IFileDescriptor;
import com.veltera.interfaces.compiler.IFileDescriptorList;
import com.veltera.interfaces.compiler.IFileSection;
import com.veltera.interfaces.compiler.IGuiControl;
import com.veltera.interfaces.compiler.IIdentificationDivision;
import com.veltera.interfaces.compiler.IInputOutputSection;
import com.veltera.interfaces.compiler.IParagraph;
import com.veltera.interfaces.compiler.IParagraphExtension;
import com.veltera.interfaces.compiler.IProcedureDivision;
import com.veltera.interfaces.compiler.IRepository;
import com.veltera.interfaces.compiler.ISection;
import com.veltera.interfaces.compiler.ISelect;
import com.veltera.interfaces.compiler.ISelectList;
import com.veltera.interfaces.compiler.ISpecialNames;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.IVariableDeclaration;
import com.veltera.interfaces.compiler.IVariableDeclarationList;
import com.veltera.interfaces.compiler.IVariableDeclarationScreen;
import com.veltera.interfaces.compiler.IVariableName;
import com.veltera.interfaces.compiler.IVerb;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of the program model that Analyzer fills in. Every part keeps the tokens it starts
 * and ends with.
 */
final class ProgramModel {

	private ProgramModel() {
	}

	/**
	 * A list with one cursor; a call that finds nothing returns null and leaves the cursor.
	 */
	static class CursorList<T> {
		final List<T> items = new ArrayList<>();
		private int current = -1;

		public T getFirst() {
			return at(0);
		}

		public T getNext() {
			return at(current + 1);
		}

		public T getPrevious() {
			return at(current - 1);
		}

		private T at(int i) {
			if (i < 0 || i >= items.size()) {
				return null;
			}
			current = i;
			return items.get(i);
		}
	}

	static class Part {
		Token first;
		Token last;

		public IToken getFirstToken() {
			return first;
		}

		public IToken getLastToken() {
			return last;
		}
	}

	static class IdentificationDivision implements IIdentificationDivision {
		Token classId;
		String className;

		@Override
		public IToken getClassId() {
			return classId;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}

	static class EnvironmentDivision extends Part implements IEnvironmentDivision {
		ConfigurationSection configuration;
		InputOutputSection inputOutput;

		@Override
		public IConfigurationSection getConfigurationSection() {
			return configuration;
		}

		@Override
		public IInputOutputSection getInputOutputSection() {
			return inputOutput;
		}
	}

	static class ConfigurationSection extends Part implements IConfigurationSection {
		SpecialNames specialNames;
		Repository repository;

		@Override
		public ISpecialNames getSpecialNames() {
			return specialNames;
		}

		@Override
		public IRepository getRepository() {
			return repository;
		}
	}

	static class SpecialNames extends Part implements ISpecialNames {
	}

	static class Repository extends Part implements IRepository {
		final VariableDeclarationList classes = new VariableDeclarationList();

		@Override
		public IVariableDeclarationList getAllClasses() {
			return classes;
		}
	}

	static class InputOutputSection extends Part implements IInputOutputSection {
		Token fileControl;
		final SelectList selects = new SelectList();

		@Override
		public IToken getFileControlFirstToken() {
			return fileControl;
		}

		@Override
		public ISelectList getSelectList() {
			return selects;
		}
	}

	static class SelectList extends CursorList<ISelect> implements ISelectList {
	}

	static class Select implements ISelect {
		Token keyWord;
		Token fileName;

		@Override
		public IToken getKeyWord() {
			return keyWord;
		}

		@Override
		public IToken getFileName() {
			return fileName;
		}
	}

	static class DataDivision extends Part implements IDataDivision, IDataDivisionExtension, IDataDivisionExtension2 {
		FileSection fileSection;
		DataSection workingStorage;
		DataSection localStorage;
		DataSection threadLocalStorage;
		DataSection linkage;
		DataSection screen;

		@Override
		public IFileSection getFileSection() {
			return fileSection;
		}

		@Override
		public IDataSection getWorkingStorageSection() {
			return workingStorage;
		}

		@Override
		public IDataSection getLocalStorageSection() {
			return localStorage;
		}

		@Override
		public IDataSection getThreadLocalStorageSection() {
			return threadLocalStorage;
		}

		@Override
		public IDataSection getLinkageSection() {
			return linkage;
		}

		@Override
		public IDataSection getScreenSection() {
			return screen;
		}
	}

	static class DataSection extends Part implements IDataSection {
		final VariableDeclarationList items = new VariableDeclarationList();

		@Override
		public IVariableDeclarationList getVariableDeclarationList() {
			return items;
		}
	}

	static class FileSection extends Part implements IFileSection {
		final FileDescriptorList descriptors = new FileDescriptorList();

		@Override
		public IFileDescriptorList getFileDescriptorList() {
			return descriptors;
		}
	}

	static class FileDescriptorList extends CursorList<IFileDescriptor> implements IFileDescriptorList {
	}

	static class FileDescriptor implements IFileDescriptor {
		Token name;
		final VariableDeclarationList records = new VariableDeclarationList();

		@Override
		public IToken getNameToken() {
			return name;
		}

		@Override
		public IVariableDeclarationList getRecordDescription() {
			return records;
		}
	}

	static class VariableDeclarationList extends CursorList<IVariableDeclaration> implements IVariableDeclarationList {
	}

	static class VariableName implements IVariableName {
		final Token name;

		VariableName(Token name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name.getWord();
		}

		@Override
		public IToken getNameToken() {
			return name;
		}
	}

	/**
	 * A data description entry, or a class of the repository.
	 */
	static class VariableDeclaration implements IVariableDeclaration {
		Token name;
		int level;
		int prog;
		VariableDeclaration parent;
		final VariableDeclarationList children = new VariableDeclarationList();
		String picture;
		boolean anyLength;
		String usage;
		String typeName;
		String className;
		boolean objectReference;
		String value;
		int handleType;
		int controlHandle;
		VariableName capacity;

		@Override
		public IToken getNameToken() {
			return name;
		}

		@Override
		public String getName() {
			return name.getWord();
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public boolean isFiller() {
			return name.getWord().equals("FILLER");
		}

		@Override
		public int getProg() {
			return prog;
		}

		@Override
		public IVariableDeclaration getParentNoRedefines() {
			return parent;
		}

		@Override
		public IVariableDeclarationList getChildren() {
			return children;
		}

		@Override
		public String getPicture() {
			return picture;
		}

		@Override
		public boolean isAnyLength() {
			return anyLength;
		}

		@Override
		public String getUsage() {
			return usage;
		}

		@Override
		public String getTypeName() {
			return typeName;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public boolean isObjectReference() {
			return objectReference;
		}

		@Override
		public String getValue() {
			return level == 88 ? null : value;
		}

		@Override
		public String getValues() {
			return level == 88 ? value : null;
		}

		@Override
		public int getHandleType() {
			return handleType;
		}

		@Override
		public int getControlHandle() {
			return controlHandle;
		}

		@Override
		public IVariableName getCapacity() {
			return capacity;
		}
	}

	/**
	 * An item of the screen section; controlType is the kind of control it describes, -1 for
	 * none.
	 */
	static class ScreenItem extends VariableDeclaration implements IVariableDeclarationScreen, IGuiControl {
		int controlType = -1;

		@Override
		public IGuiControl getGuiControl() {
			return this;
		}

		@Override
		public int getGraphicControlType() {
			return controlType;
		}
	}

	static class ProcedureDivision extends Part implements IProcedureDivision {
		Token declarativesStart;
		Token declarativesEnd;
		final List<Paragraph> declaratives = new ArrayList<>();
		final List<Paragraph> paragraphs = new ArrayList<>();

		@Override
		public IToken getDeclarativesStart() {
			return declarativesStart;
		}

		@Override
		public IToken getDeclarativesEnd() {
			return declarativesEnd;
		}

		@Override
		public IParagraph[] getParagraphs(boolean inDeclaratives) {
			List<Paragraph> list = inDeclaratives ? declaratives : paragraphs;
			return list.toArray(new IParagraph[list.size()]);
		}

		/**
		 * The stand-in generates no service bridge.
		 */
		@Override
		public String getServiceBridgeOperation() {
			return null;
		}
	}

	/**
	 * A paragraph, or a section header with section null.
	 */
	static class Paragraph implements IParagraph, IParagraphExtension, ISection {
		Token name;
		Paragraph section;

		@Override
		public IToken getNameToken() {
			return name;
		}

		@Override
		public ISection getSection() {
			return section;
		}

		@Override
		public String getName() {
			return name.getOriginalWord();
		}
	}

	static class Entry implements IEntry {
		Token name;

		@Override
		public IToken getNameToken() {
			return name;
		}

		@Override
		public String getName() {
			String w = name.getOriginalWord();
			return name.getToknum() == Token.STR_LITERAL ? w.substring(1, w.length() - 1) : w;
		}

		/**
		 * The stand-in generates no service bridge.
		 */
		@Override
		public String getServiceBridgeName() {
			return null;
		}

		@Override
		public String getServiceBridgeOperation() {
			return null;
		}
	}

	/**
	 * A list of statements: a paragraph's, or the body of a statement.
	 */
	static class Block implements IBlock {
		final Verb parentVerb;

		Block(Verb parentVerb) {
			this.parentVerb = parentVerb;
		}

		@Override
		public IVerb getParentVerb() {
			return parentVerb;
		}
	}

	static class Verb implements IVerb {
		final Token keyWord;
		final Block parent;
		/**
		 * The statements of the body, for statements that have one.
		 */
		final List<Verb> children = new ArrayList<>();
		Block body;
		Token last;
		Token endWith;
		/**
		 * The position of keyWord among the tokens of the source.
		 */
		int index;

		Verb(Token keyWord, Block parent) {
			this.keyWord = keyWord;
			this.parent = parent;
			this.last = keyWord;
		}

		@Override
		public IToken getKeyWord() {
			return keyWord;
		}

		@Override
		public IBlock getParent() {
			return parent;
		}
	}

	static class Call extends Verb implements ICall {
		Token name;

		Call(Token keyWord, Block parent) {
			super(keyWord, parent);
		}

		@Override
		public IToken getNameToken() {
			return name.getToknum() == Token.STR_LITERAL ? name : null;
		}

		@Override
		public IVariableName getNameVar() {
			return name.getToknum() == Token.STR_LITERAL ? null : new VariableName(name);
		}
	}
}
