package com.veltera.plugins.editor.util.intf;

/**
 * Compiler options constants.
 *
 */
public interface CompilerOptions {
    
    /**
     * Enable Compiler and Runtime Report.
     */
    String CA = "-ca";
    /**
     * Generate cross compilation line - specifies -ca plus
     * some internal options used in Application Server 
     * managed environment.
     */
    String CAX = "-cax";
    /**
     * It sets comment on parsed file call keywords to
     * support Multibyte character positioning.
     */
    String CCBAS = "-ccbas";
    /**
     * Enable Compile Extensions file.
     */
    String CE = "-ce=";
    /**
     * Runtime checks for EXIT FUNCTION as last 
     * instruction.
     */
    String CFL = "-cfl";
    /**
     * Identify non-conditional statements (Compact 
     * mode).
     */
    String CI = "-ci";
    /**
     * Keep code-offset.
     */
    String CKO = "-cko";
    /**
     * Checks for usage of COMP-1 and COMP-2 usages.
     */
    String CM = "-cm";
    /**
     * Show the compilation start-end source file 
     * messages.
     */
    String CMS = "-cms";
    /**
     * Disables various checks for internal configuration
     * options.
     */
    String CNLZ = "-cnlz";
    /**
     * Use COBOL Parser for SQL Line compilation.
     */
    String COE = "-coe";
    /**
     * Preprocess File: just preprocess the file.
     */
    String CP = "-cp";
    /**
     * Enable cross referencing report.
     */
    String CR = "-cr";
    /**
     * Check for record locks in file I/O operations.
     */
    String CRLK = "-crlk";
    /**
     * Enable Cross-Reference in Variable format.
     */
    String CRV = "-crv";
    /**
     * Clear computer variant.
     */
    String CV = "-cv";
    /**
     * Checks for internal configuration 
     * inconsistencies.
     */
    String CVA = "-cva";
    /**
     * Debugger Compatibility Mode.
     */
    String D = "-d";
    /**
     * To enable binary/decimal Zeros ASCII32 as spaces
     * rather than ASCII0 as its default.
     */
    String DCB = "-dcb";
    /**
     * Disable compile SQL.
     */
    String DCD = "-dcd";
    /**
     * Disable Compile Intrinsic Programs.
     */
    String DCII = "-dcii";
    /**
     * Disable Copy Multiline.
     */
    String DCM = "-dcm";
    /**
     * Disable Compile Native.
     */
    String DCN = "-dcn";
    /**
     * Disable Compile Compatibilities.
     */
    String DCR = "-dcr";
    /**
     * Set default external definition extension.
     */
    String DVEXT = "-dvext=";
    /**
     * Extensive debugging info.
     */
    String DX = "-dx";
    /**
     * The SIZE OF operator includes the storage for a 
     * level-78 constant that is a reference 
     * modification on a working-storage alphanumeric item.
     */
    String DZ = "-dz";
    /**
     * Emit warning if field has no final period.
     */
    String EF = "-ef";
    /**
     * Error on missing label in declarative while loop.
     */
    String EFA = "-efa";
    /**
     * Error on record variable APPLY FORMAT conflict.
     */
    String EFC = "-efc";
    /**
     * Emit warning for line with only one period.
     */
    String EFD = "-efd";
    /**
     * Set Old Multiline Pre Compile activation.
     */
    String EFO = "-efo=";
    /**
     * Set the Exit Object.
     */
    String EO = "-eo=";
    /**
     * Error if no hyphen between file name and extension.
     */
    String ES = "-es";
    /**
     * Set the Map File name.
     */
    String ESME = "-esme=";
    /**
     * Set SQL Object.
     */
    String EXEC = "-exec=";
    /**
     * Line sequential indexes update.
     */
    String FLSU = "-flsu";
    /**
     * Ignore file status validation.
     */
    String FSV = "-fsv";
    /**
     * Generation Debugging Information.
     */
    String G = "-g";
    /**
     * Print this help.
     */
    String HELP = "-help";
    /**
     * Print extended help.
     */
    String HELPX = "-helpx";
    /**
     * Enable Java Compile options.
     */
    String JC = "-jc";
    /**
     * Enable Java Unicode Java file compile.
     */
    String JJ = "-jj";
    /**
     * Enable Java Compile Options defaults.
     */
    String JO = "-jo=";
    /**
     * Obsolete: set linkage to program.
     */
    String LA = "-la";
    /**
     * Obsolete: add a line number to diagnostic.
     */
    String LD = "-ld";
    /**
     * Progress report.
     */
    String LF = "-lf";
    /**
     * Fully qualified method names.
     */
    String LFO = "-lfo";
    /**
     * Listing of copy files.
     */
    String LO = "-lo=";
    /**
     * No Runtime execution.
     */
    String NOEXEC = "-noexec";
    /**
     * Set the Old Multiline Pre Compile Default Format 
     * value to 0.(Obsolete)
     */
    String OD = "-od=";
    /**
     * Old Multiline Pre Compile Only.
     */
    String PO = "-po";
    /**
     * Do not produce code for removed sentences.
     */
    String PT0 = "-pt0";
    /**
     * Generate an XML file for Rest application.
     */
    String RC = "-rc=";
    /**
     * Allows for REPLACE traces.
     */
    String RM = "-rm=";
    /**
     * Behavior type for RW feature.
     */
    String RW = "-rw=";
    /**
     * Disables the First Decimal Point as Comma feature.
     */
    String SA = "-sa";
    /**
     * Syntax Error if final period is missing.
     */
    String SF = "-sf";
    /**
     * Compatible with Micro Focus Debugger (SMATTERING
     * support).
     */
    String SMAT = "-smat";
    /**
     * Set-path: add a paths.
     */
    String SP = "-sp=";
    /**
     * Set Veltera version environment (force NT on Workstation).
     */
    String ST = "-st";
    /**
     * Show all compiler version and copyright messages.
     */
    String SV = "-sv";
    /**
     * Show version and copyright messages.
     */
    String SL = "-sl";
    /**
     * Enables EXEC SQL and COBOL source in the same file.
     */
    String TASKS = "-tasks";    
    /**
     * Verbose syntax checking compilation.
     */
    String V = "-v";
    /**
     * Behavior type for WD2 feature.
     */
    String WD2 = "-wd2";
    /**
     * TSO Validate of partition dataset to pack
     * Unpredictable Data record overwrite.
     */
    String WLU = "-wlu";
    /**
     * Skip compile warning if field has no final period.
     */
    String WU = "-wu";
    /**
     * Exclude Main Compilation Messages if an SQL statement is included.
     */
    String XCV = "-xcv";
    /**
     * Identifiers Case Sensitivity..
     */
    String XMS = "-xms";
    /**
     * New Style name mangling.
     */
    String XMSN = "-xmsn";
    /**
     * Parallel Threaded.
     */
    String XO0 = "-xo0";
    /**
     * SMATTERING with older coding style.
     */
    String XOLDSMAT = "-xoldsmat";
    /**
     * Stream record type overwrites the record.
     */
    String XOSRT = "-xosrt";
    /**
     * Convert to W side all EXEC SQL.
     */
    String XWCA = "-xwca";
    /**
     * Enable HTML call-write.
     */
    String XWH = "-xwh";
    /**
     * Enable HTML call-write.
     */
    String XWHC = "-xwhc";
    /**
     * Enable HTML Viewer call-write.
     */
    String XWHJ = "-xwhj";
    /**
     * Enable extra Error Messages.
     */
    String ZE = "-ze";
    /**
     * Enable smart file-status report. The SMATTERING 
     * debugger needs this switch while 
     * generating program for debug.
     */
    String ZI = "-zi";
    
    /**
     * Enable Prohibited Micro Focus Syntax.
     */
    String ZMF = "-zmf";
    /**
     * Enable position independent code.
     */
    String ZY = "-zy";
    
}
