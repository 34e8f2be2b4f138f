/*
 * Compiles BASIC source text into a list of code modules, one per SUB name ... ENDSUB block. It
 * reads tokens from Scanner and emits instructions into the current Module as each construct is
 * recognised, without building a syntax tree. Parse drives the top level; Parse_LineList,
 * Parse_StatementList and Parse_Statement walk lines and colon-separated statements, and
 * Parse_Expression handles operands and operators, passing operand types and operator priorities
 * to ENode. The token holders, the error arrays, the control-structure stack and the
 * module-required flags are shared by all methods, so one Parser instance compiles one input text.
 * Run Parse first, then read the error accessors and the *ModuleRequired flags.
 */
package com.elrivan.Desktop.BASIC;

import com.elrivan.Desktop.CodeGen.Module;
import com.elrivan.Desktop.CodeGen.YYERROR;
import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class Parser {
	
	/**
	 * Supplies tokens one at a time and takes tokens back through PutToken; its offset is what
	 * getOffset reports.
	 */
	private Scanner        scanner;
	/**
	 * Reused token holders: token for general reads, lookaheadToken for Parse_Expect,
	 * Parse_IfPresent and variable names, statementToken for the first word of a statement.
	 * yyerror(String) reports at statementToken's span, and a recursive Parse_Expression call
	 * overwrites token, so callers copy any text they need into a local string before recursing.
	 */
	private Token          token, lookaheadToken, statementToken;
	/**
	 * Receives every error as it is reported, including errors past MAX_ERRORS; may be null.
	 */
	private ParserCallbacks callbacks;
	/**
	 * Whole source text; a token's text is always taken as inputText.substring(tokenStart,
	 * tokenEnd).
	 */
	private String         inputText;
	/**
	 * Added to each statement's start offset in the SRCOFFSET records emitted when debugFlag is
	 * set.
	 */
	private int            offsetBase;
	/**
	 * System-call table of encoded strings such as vSETCOLOR-iii:17/core. The first character is
	 * the result type (v for a statement, i, l or s for a function result). It is followed by the
	 * name, an optional '-' with one letter per argument, the number after ':' and the plug-in
	 * group after '/'. Lowercase argument letters are expressions; uppercase ones are variables
	 * loaded before the call and stored after it.
	 */
	private Vector         parserCmdFunc;
	private boolean        debugFlag;
	private boolean        desktopFlag;
	private int            forLoopLevel = 0;
	
	/**
	 * Module currently receiving code. Parse replaces it for each SUB, so the Parse_ helpers only
	 * make sense while Parse_Module is running.
	 */
	Module                 module;
	/**
	 * Records which plug-in groups the program uses. core starts true; sound and forms are set by
	 * GetSystemCallNumber when a call from that group is compiled; io is set by the file
	 * statements and by the # forms of PRINT and INPUT.
	 */
	private boolean        coreModuleFlag      = true;
	private boolean        soundModuleFlag     = false;
	private boolean        formsModuleFlag     = false;
	private boolean        ioModuleFlag        = false;

	/**
	 * Only stores the arguments and builds the call table; no token is read until Parse runs.
	 */
	public Parser(ParserCallbacks callbacks, String inputText, int offsetBase, boolean debugFlag, boolean desktopFlag) {
		this.statementToken   = new Token();
		this.token            = new Token();
		this.lookaheadToken   = new Token();
		
		this.scanner      = new Scanner(inputText);
		this.callbacks    = callbacks;
		this.inputText    = inputText;
		this.offsetBase   = offsetBase;
		this.debugFlag    = debugFlag;
		this.desktopFlag  = desktopFlag;
		
		// Lookups scan this Vector in order and take the first entry whose name matches.
		// Statements consider only entries starting with v, and expressions only the others, so
		// iLEFT and sLEFT$ never compete with a statement of the same name.
		parserCmdFunc = new Vector();
		parserCmdFunc.addElement("iGELWIDTH-s:51/core");
		parserCmdFunc.addElement("iGELHEIGHT-s:52/core");
		parserCmdFunc.addElement("iSPRITEHIT-ss:57/core");
		parserCmdFunc.addElement("iSCREENWIDTH:31/core");
		parserCmdFunc.addElement("iSCREENHEIGHT:32/core");
		parserCmdFunc.addElement("iSTRINGWIDTH-s:29/core");
		parserCmdFunc.addElement("iSTRINGHEIGHT-s:30/core");
		// An entry with no '-' takes no arguments. TIME still needs empty parentheses when used in
		// an expression.
		parserCmdFunc.addElement("lTIME:3/core");
		parserCmdFunc.addElement("iYEAR-l:64/core");
		parserCmdFunc.addElement("iMONTH-l:65/core");
		parserCmdFunc.addElement("iDAY-l:66/core");
		parserCmdFunc.addElement("iHOUR-l:67/core");
		parserCmdFunc.addElement("iMINUTE-l:68/core");
		parserCmdFunc.addElement("iSECOND-l:69/core");
		parserCmdFunc.addElement("iMILLISECOND-l:70/core");
		parserCmdFunc.addElement("iINKEY:35/core");
		parserCmdFunc.addElement("iFIRE:80/core");
		parserCmdFunc.addElement("iLEFT:83/core");
		parserCmdFunc.addElement("iRIGHT:84/core");
		parserCmdFunc.addElement("iUP:81/core");
		parserCmdFunc.addElement("iDOWN:82/core");
		parserCmdFunc.addElement("iGAME_A:85/core");
		parserCmdFunc.addElement("iGAME_B:86/core");
		parserCmdFunc.addElement("iGAME_C:87/core");
		parserCmdFunc.addElement("iGAME_D:88/core");
		parserCmdFunc.addElement("vMENU_ADD-sii:89/core");
		parserCmdFunc.addElement("vMENU_REMOVE-s:90/core");
		parserCmdFunc.addElement("sMENUITEM:91/core");
		parserCmdFunc.addElement("iSELECT-ss:92/core");
		parserCmdFunc.addElement("iLEN-s:101/core");
		parserCmdFunc.addElement("iASC-s:102/core");
		parserCmdFunc.addElement("sLEFT$-si:96/core");
		parserCmdFunc.addElement("sMID$-sii:97/core");
		parserCmdFunc.addElement("sRIGHT$-si:98/core");
		parserCmdFunc.addElement("sCHR$-i:99/core");
		parserCmdFunc.addElement("iRND:4/core");
		parserCmdFunc.addElement("iISCOLOR:33/core");
		parserCmdFunc.addElement("iNUMCOLORS:34/core");
		parserCmdFunc.addElement("iFRE:5/core");
		// The uppercase S makes the second argument a string variable: its value is loaded before
		// the SYSCALL and an STS into it follows the call.
		parserCmdFunc.addElement("vGETPROPERTY-sS:6/core");
		parserCmdFunc.addElement("vSETPROPERTY-ss:7/core");
		parserCmdFunc.addElement("vCLS:16/core");
		parserCmdFunc.addElement("vREPAINT:20/core");
		parserCmdFunc.addElement("vSETCOLOR-iii:17/core");
		parserCmdFunc.addElement("vPLOT-ii:18/core");
		parserCmdFunc.addElement("vDRAWLINE-iiii:19/core");
		parserCmdFunc.addElement("vFILLRECT-iiii:21/core");
		parserCmdFunc.addElement("vDRAWRECT-iiii:22/core");
		parserCmdFunc.addElement("vFILLROUNDRECT-iiiiii:23/core");
		parserCmdFunc.addElement("vDRAWROUNDRECT-iiiiii:24/core");
		parserCmdFunc.addElement("vFILLARC-iiiiii:25/core");
		parserCmdFunc.addElement("vDRAWARC-iiiiii:26/core");
		parserCmdFunc.addElement("vBLIT-iiiiii:28/core");
		parserCmdFunc.addElement("vGELLOAD-ss:48/core");
		parserCmdFunc.addElement("vGELDATA-ss:49/core");
		parserCmdFunc.addElement("vGELGRAB-siiii:50/core");
		parserCmdFunc.addElement("vDRAWGEL-sii:53/core");
		parserCmdFunc.addElement("vSPRITEGEL-ss:54/core");
		parserCmdFunc.addElement("vSPRITEMOVE-sii:55/core");
		parserCmdFunc.addElement("vSPRITEPRIORITY-si:56/core");
		parserCmdFunc.addElement("vDRAWSTRING-sii:27/core");
		parserCmdFunc.addElement("vSLEEP-i:2/core");
		parserCmdFunc.addElement("vMAPLOADTILE-is:144/core");
		parserCmdFunc.addElement("vMAPCREATE-iiii:145/core");
		parserCmdFunc.addElement("vMAPLOAD-ss:146/core");
		parserCmdFunc.addElement("vMAPSETCELL-iii:147/core");
		parserCmdFunc.addElement("iMAPGETCELL-ii:148/core");
		parserCmdFunc.addElement("vSETVIEWPORT-iiii:149/core");
		parserCmdFunc.addElement("vMAPMOVETO-ii:150/core");
		parserCmdFunc.addElement("iMAPX-i:151/core");
		parserCmdFunc.addElement("iMAPY-i:152/core");
		parserCmdFunc.addElement("iMAPNX:153/core");
		parserCmdFunc.addElement("iMAPNY:154/core");
		parserCmdFunc.addElement("iMAPWIDTH:155/core");
		parserCmdFunc.addElement("iMAPHEIGHT:156/core");

		// Entries ending /sound or /forms set soundModuleFlag or formsModuleFlag whenever a
		// program compiles one of them.
		parserCmdFunc.addElement("vPLAYTONE-ii:160/sound");
		parserCmdFunc.addElement("vPLAYOTT-s:161/sound");
		parserCmdFunc.addElement("vPLAYWAV-s:162/sound");
		parserCmdFunc.addElement("vPLAYAU-s:163/sound");
		parserCmdFunc.addElement("vSETLIGHTS-ii:164/sound");
		parserCmdFunc.addElement("vFLASHLIGHTS-i:165/sound");
		parserCmdFunc.addElement("vVIBRATE-ii:166/sound");


		parserCmdFunc.addElement("vALERT-sssii:128/forms");
		parserCmdFunc.addElement("vFORM_BEGIN-ss:129/forms");
		parserCmdFunc.addElement("vFORM_END:130/forms");
		parserCmdFunc.addElement("vCOMMAND-si:131/forms");
		parserCmdFunc.addElement("vTEXT_ITEM-ssii:132/forms");
		parserCmdFunc.addElement("vIMAGE_ITEM-ssis:133/forms");
		parserCmdFunc.addElement("vTIME_ITEM-sli:134/forms");
		parserCmdFunc.addElement("vGAUGE_ITEM-siii:135/forms");
		parserCmdFunc.addElement("vLIST_ITEM-ssi:136/forms");
		parserCmdFunc.addElement("iFORM_GETINT-i:137/forms");
		parserCmdFunc.addElement("lFORM_GETLONG-i:138/forms");
		parserCmdFunc.addElement("sFORM_GETSTRING-i:139/forms");
		parserCmdFunc.addElement("sFORM_GETCOMMAND-i:140/forms");
	}
	
	/**
	 * Reads the top level, where only blank lines, comments and SUB name ... ENDSUB blocks are
	 * accepted. Each SUB gets a fresh Module, which is added to the returned list even if its body
	 * had errors, so callers must check ErrorCount. When input runs out, the stored errors are
	 * printed and the list, possibly empty, is returned.
	 */
	public Vector Parse() {
		Vector    moduleList = new Vector();
		
		for (;;) {
			if (GetToken(statementToken) == false) {
				if (nerrors > 0) {
					for (int n = 0; n < nerrors; n++) {
						if (n < MAX_ERRORS) {
							System.out.println(errorTokenStart[n] + ": " + errorMessage[n]);
						}
					}
				}
				return moduleList;
			}
			
			String tstring = inputText.substring(statementToken.tokenStart, statementToken.tokenEnd);
			
			switch (statementToken.tokenType) {
			// Token types 0 and 8 are skipped here; elsewhere the parser treats 0 as a line end
			// and 8 as a comment.
			case 0:
			case 8:
				break;
				
			case 2:
				if ("SUB".equalsIgnoreCase(tstring)) {
					if (GetToken(token) == true) {
						if (token.tokenType == 2) {
							String name = inputText.substring(token.tokenStart, token.tokenEnd);
							// module is a field, so every Parse_ helper emits into this SUB's
							// code. RETURN closes the body even when it already ended with EXIT,
							// and a single zero data byte is appended after it.
							module = new Module();
							module.ENTRY(name);
							Parse_Module();
							module.RETURN();
							module.AppendData(0);
							moduleList.addElement(module);
						}
						else {
							yyerror("Identifier expected");
						}
					}
					else {
						yyerror("Identifier expected");
					}
				}
				else {
					yyerror("SUB expected");
				}
				break;
				
			default:
				// Any other token at top level is reported and skipped on its own, so a stray line
				// outside a SUB produces one error per token.
				yyerror("SUB expected");
				break;
			}
		}
	}
	
	/**
	 * Reports the scanner's position within inputText, without offsetBase added.
	 */
	public int getOffset() {
		return scanner.offset;
	}

	public boolean CoreModuleRequired() {
		return coreModuleFlag;
	}

	public boolean SoundModuleRequired() {
		return soundModuleFlag;
	}

	public boolean FormsModuleRequired() {
		return formsModuleFlag;
	}

	public boolean IOModuleRequired() {
		return ioModuleFlag;
	}

	/**
	 * Only MAX_ERRORS messages are stored, so larger counts are capped: 13 reported errors give
	 * 10.
	 */
	public int ErrorCount() {
		return ((nerrors > MAX_ERRORS) ? MAX_ERRORS : nerrors);
	}
	
	/**
	 * An index outside the stored range falls back to the current token's span rather than
	 * failing; ErrorTokenEnd does the same and ErrorMessage returns null.
	 */
	public int ErrorTokenStart(int n) {
		if (n >= 0 && n < MAX_ERRORS) {
			return errorTokenStart[n];
		}
		else {
			return token.tokenStart;
		}
	}
	
	public int ErrorTokenEnd(int n) {
		if (n >= 0 && n < MAX_ERRORS) {
			return errorTokenEnd[n];
		}
		else {
			return token.tokenEnd;
		}
	}
	
	public String ErrorMessage(int n) {
		if (n >= 0 && n < MAX_ERRORS) {
			return errorMessage[n];
		}
		else {
			return null;
		}
	}
	
	/**
	 * The name is everything between the type character and the '-', or the ':' when there are no
	 * arguments. vSETCOLOR-iii:17/core gives SETCOLOR, and lTIME:3/core gives TIME.
	 */
	String GetSystemCallName(String syscall) {
		int   offset         = -1;
		int   offset1        = syscall.lastIndexOf('-');
		int   offset2        = syscall.lastIndexOf(':');
		
		offset = offset1 != -1 ? offset1 : offset2;
		return syscall.substring(1, offset);
	}
	
	/**
	 * Parses the digits between ':' and '/' and, as a side effect, marks the entry's plug-in group
	 * as required, so only calls that are actually compiled set the flags. vPLAYTONE-ii:160/sound
	 * gives 160 and sets soundModuleFlag. A malformed entry is reported and 0 is returned.
	 */
	int GetSystemCallNumber(String syscall) {
		int      sysnum         = 0;
		int      offset1        = -1;
		
		offset1 = syscall.lastIndexOf(':');
		if (offset1 >= 0) {
			try {
				int offset2 = syscall.lastIndexOf('/');
				if (offset2 != -1) {
					sysnum = Integer.parseInt(syscall.substring(offset1 + 1, offset2));

					if (syscall.endsWith("/core")) {
						coreModuleFlag = true;
					}
					else if (syscall.endsWith("/sound")) {
						soundModuleFlag = true;
					}
					else if (syscall.endsWith("/forms")) {
						formsModuleFlag = true;
					}
				}
				else {
					// Without a '/' group suffix, the number runs to the end of the string and no
					// flag changes.
					sysnum = Integer.parseInt(syscall.substring(offset1 + 1));
				}
			}
			catch (NumberFormatException ex) {
				yyerror("Bad System Call: " + syscall);
			}
		}
		else {
			yyerror("Bad System Call: " + syscall);
		}
		return sysnum;
	}
	
	/**
	 * Returns the letters between '-' and ':', such as iii for vSETCOLOR-iii:17/core, or null for
	 * an entry without arguments such as vCLS:16/core.
	 */
	String GetSystemCallPrototype(String syscall) {
		String  prototype  = null;
		int     offset1    = syscall.lastIndexOf('-');
		
		if (offset1 != -1) {
			int offset2 = syscall.lastIndexOf(':');
			prototype = syscall.substring(offset1 + 1, offset2);
		}
		return prototype;
	}
	
	//
	//	Error MessageHandling
	//
	
	private static final int  MAX_ERRORS      = 10;
	/**
	 * nerrors counts every reported error, while the three parallel arrays below hold only the
	 * first MAX_ERRORS of them.
	 */
	private int               nerrors         = 0;
	private String[]          errorMessage    = new String[MAX_ERRORS];
	private int[]             errorTokenStart = new int[MAX_ERRORS];
	private int[]             errorTokenEnd   = new int[MAX_ERRORS];
	
	/**
	 * Reports at the span of the statement's first token, not at the token that caused the
	 * problem. The two-argument form is used where a specific token should be marked.
	 */
	void yyerror(String s) {
		yyerror(s, statementToken);
	}
	
	/**
	 * Each call notifies the callback and prints the message. Storage stops after 10 errors: the
	 * 11th prints Too many errors once, and later ones only increment nerrors.
	 */
	void yyerror(String s, Token token) {
		if ( callbacks != null ) {
			callbacks.ParseError(s, token);
		}
		if (nerrors < MAX_ERRORS) {
			errorMessage[nerrors]    = s;
			errorTokenStart[nerrors] = token.tokenStart;
			errorTokenEnd[nerrors]   = token.tokenEnd;
			nerrors += 1;
		}
		else if (nerrors == MAX_ERRORS) {
			System.out.println("Too many errors");
			nerrors += 1;
		}
		else {
			nerrors += 1;
		}
		System.out.println("yyerror> " + s);
	}
	
	//
	//	Scanner helpers
	//
	
	// Skips whitespace tokens (type 1)
	private boolean GetToken(Token tmp) {
		boolean tokenValid = false;
		
		// A false result means the input has ended; callers treat it as a missing token.
		while (scanner.GetToken(tmp) == true) {
			if (tmp.tokenType != 1) {
				tokenValid = true;
				break;
			}
		}
		return tokenValid;
	}
	
	/**
	 * The returned token is seen again by the next GetToken, which gives the parser its one-token
	 * lookahead.
	 */
	private void PutToken(Token tmp) {
		scanner.PutToken(tmp);
	}
	
	//
	//	Parser functions start here for module parsing
	//
	private void Parse_Module() {
		// Anything still on the stack after the body was opened in this SUB but never closed. Each
		// such structure is reported at its opening token and popped, which leaves the stack empty
		// for the next SUB.
		Parse_LineList();
		
		while (stack.empty() == false) {
			Object structure = stack.pop();
			if (structure instanceof FOR) {
				yyerror("FOR loop not closed", ((FOR)structure).forToken);
			}
			else if (structure instanceof IF) {
				yyerror("No matching ENDIF for IF statment", ((IF)structure).ifToken);
			}
			else if (structure instanceof REPEAT) {
				yyerror("No matching UNTIL for REPEAT statment", ((REPEAT)structure).repeatToken);
			}
			else if (structure instanceof WHILE) {
				yyerror("No matching ENDWHILE for WHILE statment", ((WHILE)structure).whileToken);
			}
			else {
				yyerror("Unknown structure error detected");
			}
		}
	}

	/**
	 * Parses one line per pass until ENDSUB or the end of input. A line is a statement list
	 * followed by a type 0 token. On a blank line that token is put back so that the end-of-line
	 * check below consumes it.
	 */
	private void Parse_LineList() {
		for (;;) {
			if (GetToken(token) == true) {
				String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
				switch (token.tokenType) {
				case 0:
					PutToken(token);
					break;

				case 2:
					// ENDSUB is recognised only as the first word of a line. It returns without
					// consuming its line end, which the top-level loop in Parse then skips.
					if ("ENDSUB".equalsIgnoreCase(tstring)) {
						return;
					}
					PutToken(token);
					Parse_StatementList();
					break;

				default:
					PutToken(token);
					Parse_StatementList();
					break;
				}
			}
			
			// A single-line IF (IF cond THEN stmt) stays open until its line ends. Every such IF
			// on top of the stack is closed here, innermost first, so IF A THEN IF B THEN X closes
			// both. A block IF or a loop below them stops the closing, and an empty stack ends it
			// through the caught exception.
			try {
				for (; ; ) {
					Object structure = stack.peek();
					if ((structure instanceof IF) == false || 
						((IF)structure).eolEndIf == false) {
						break;
					}
					Parse_ENDIF_Statement();
				}
			}
			catch (EmptyStackException ex) {
			}
			
			boolean anotherFlag = false;
			
			// Anything left before the line end is reported once and then skipped up to the next
			// type 0 token, so parsing resumes on the next line. If input ends first, the loop
			// stops.
			if (GetToken(token) == true) {
				if (token.tokenType != 0) {
					yyerror("Invalid text after statement", token);
					for (; ; ) {
						if (GetToken(token) != true) {
							break;
						}
						if (token.tokenType == 0) {
							anotherFlag = true;
							break;
						}
					}
				}
				else {
					anotherFlag = true;
				}
			}
			
			if (anotherFlag == false) {
				break;
			}
		}
	}
	
	/**
	 * Parses statements separated by ':'. When Parse_Statement returns true (an IF with text after
	 * THEN), the loop parses what follows as another statement without needing a colon. Any other
	 * token is put back for Parse_LineList to check.
	 */
	private void Parse_StatementList() {
		for (;;) {
			boolean anotherFlag = Parse_Statement();
			if (anotherFlag == false) {
				if (GetToken(token) == true) {
					if (token.tokenType == 7) {
						// Any type 7 token whose first character is ':' counts as a separator.
						if (inputText.charAt(token.tokenStart) == ':') {
							anotherFlag = true;
						}
						else {
							PutToken(token);
						}
					}
					else {
						PutToken(token);
					}
				}
			}
			
			if (anotherFlag == false) {
				break;
			}
		}
	}
	
	/**
	 * Reads the statement's first token into statementToken and dispatches in this order: DATA
	 * tokens, keywords, typed assignments, v-type system calls, labels, and last, assignments to
	 * plain variables. Because commands are tried before labels, a label named like a command,
	 * such as CLS:, compiles as that command. Only an IF whose line continues after THEN returns
	 * true; a comment token produces nothing.
	 */
	private boolean Parse_Statement() {
		boolean anotherFlag = false;
		
		try {
			if ((GetToken(statementToken) == true) &&
				(statementToken.tokenType != 8)) {
				if (statementToken.tokenType == 9) {
					// The DATA text is cut from the token's own span, skipping its first four
					// characters (the length of the word DATA), and is trimmed before being split.
					String data = inputText.substring(statementToken.tokenStart + 4, statementToken.tokenEnd);
					Parse_DATA_Statement(data.trim());
					
				}
				else if (statementToken.tokenType == 2) {
					// Source offsets are recorded only for statements that start with an
					// identifier, so DATA statements get none.
					if (debugFlag == true) {
						module.SRCOFFSET(offsetBase + statementToken.tokenStart);
					}
					String tstring = inputText.substring(statementToken.tokenStart, statementToken.tokenEnd);
					
					if ("CALL".equalsIgnoreCase(tstring)) {
						Parse_CALL_Statement();
					}
					else if ("EXIT".equalsIgnoreCase(tstring)) {
						Parse_EXIT_Statement();
					}
					else if ("LOCAL".equalsIgnoreCase(tstring)) {
						Parse_VariableList(false);
					}
					else if ("GLOBAL".equalsIgnoreCase(tstring)) {
						Parse_VariableList(true);
					}
					else if ("END".equalsIgnoreCase(tstring)) {
						Parse_END_Statement();
					}
					else if ("DIM".equalsIgnoreCase(tstring)) {
						Parse_DIM_Statement();
					}
					else if ("TRAP".equalsIgnoreCase(tstring)) {
						Parse_TRAP_Statement();
					}
					else if ("RESTORE".equalsIgnoreCase(tstring)) {
						Parse_RESTORE_Statement();
					}
					else if ("READ".equalsIgnoreCase(tstring)) {
						Parse_READ_Statement();
					}
					else if ("GOTO".equalsIgnoreCase(tstring)) {
						Parse_GOTO_Statement();
					}
					else if ("GOSUB".equalsIgnoreCase(tstring)) {
						Parse_GOSUB_Statement();
					}
					else if ("RETURN".equalsIgnoreCase(tstring)) {
						Parse_RETURN_Statement();
					}
					else if ("IF".equalsIgnoreCase(tstring)) {
						anotherFlag = Parse_IF_Statement();
					}
					else if ("ELSE".equalsIgnoreCase(tstring)) {
						Parse_ELSE_Statement();
					}
					else if ("ENDIF".equalsIgnoreCase(tstring)) {
						Parse_ENDIF_Statement();
					}
					else if ("FOR".equalsIgnoreCase(tstring)) {
						Parse_FOR_Statement();
					}
					else if ("NEXT".equalsIgnoreCase(tstring)) {
						Parse_NEXT_Statement();
					}
					else if ("REPEAT".equalsIgnoreCase(tstring)) {
						Parse_REPEAT_Statement();
					}
					else if ("UNTIL".equalsIgnoreCase(tstring)) {
						Parse_UNTIL_Statement();
					}
					else if ("WHILE".equalsIgnoreCase(tstring)) {
						Parse_WHILE_Statement();
					}
					else if ("ENDWHILE".equalsIgnoreCase(tstring)) {
						Parse_ENDWHILE_Statement();
					}
					else if ("CONTINUE".equalsIgnoreCase(tstring)) {
						Parse_CONTINUE_Statement();
					}
					else if ("BREAK".equalsIgnoreCase(tstring)) {
						Parse_BREAK_Statement();
					}
					else if ("OPEN".equalsIgnoreCase(tstring)) {
						Parse_OPEN_Statement();
					}
					else if ("CLOSE".equalsIgnoreCase(tstring)) {
						Parse_CLOSE_Statement();
					}
					else if ("NOTE".equalsIgnoreCase(tstring)) {
						Parse_NOTE_Statement();
					}
					else if ("POINT".equalsIgnoreCase(tstring)) {
						Parse_POINT_Statement();
					}
					else if ("PUT".equalsIgnoreCase(tstring)) {
						Parse_PUT_Statement();
					}
					else if ("GET".equalsIgnoreCase(tstring)) {
						Parse_GET_Statement();
					}
					else if ("PRINT".equalsIgnoreCase(tstring)) {
						Parse_PRINT_Statement();
					}
					else if ("INPUT".equalsIgnoreCase(tstring)) {
						Parse_INPUT_Statement();
					}
					else if (tstring.endsWith("%")) {
						//
						// Assignment to an integer variable:
						//		identifier% = expression
						// The expression has to evaluate to an integer; STI then
						// stores it under the saved variable name.
						//
						boolean             arrayFlag = false;
						
						if (Parse_IfPresent("(") == true) {
							ENode     enode = Parse_Expression();
							
							if (enode.getOperandType() != 1) {
								yyerror("Array subscripts must be Integer");
							}
							Parse_Expect(")");
							arrayFlag = true;
						}
						Parse_Expect("=");
						{
							ENode     enode = Parse_Expression();
							if (enode.getOperandType() != 1) {
								yyerror("Only Integer values can be assigned to Integer variables");
							}
						}
						if (arrayFlag == false) {
							module.STI(tstring);
						}
						else {
							// For an array element, the index is emitted before the value. SWAPI
							// exchanges the two before STIA.
							module.SWAPI();
							module.STIA(tstring);
						}
					}
					else if (tstring.endsWith("#")) {
						boolean             arrayFlag = false;
						
						if (Parse_IfPresent("(") == true) {
							ENode     enode = Parse_Expression();
							
							if (enode.getOperandType() != 1) {
								yyerror("Array subscripts must be Integer");
							}
							Parse_Expect(")");
							arrayFlag = true;
						}
						Parse_Expect("=");
						{
							ENode     enode = Parse_Expression();
							
							// An integer value is widened with CVTIL, so A# = 5 stores a long. Any
							// type other than int or long is reported.
							if (enode.getOperandType() == 1) {
								module.CVTIL();
							}
							else if (enode.getOperandType() != 2) {
								yyerror("Cannot assign value to Long variables");
							}
						}
						if (arrayFlag == false) {
							module.STL(tstring);
						}
						else {
							module.STLA(tstring);
						}
					}
					else if (tstring.endsWith("$")) {
						boolean             arrayFlag = false;
						
						if (Parse_IfPresent("(") == true) {
							ENode     enode = Parse_Expression();
							
							if (enode.getOperandType() != 1) {
								yyerror("Array subscripts must be Integer");
							}
							Parse_Expect(")");
							arrayFlag = true;
						}
						Parse_Expect("=");
						{
							ENode     enode = Parse_Expression();
							if (enode.getOperandType() != 4) {
								yyerror("Only String values can be assigned to String variables");
							}
						}
						if (arrayFlag == false) {
							module.STS(tstring);
						}
						else {
							module.STSA(tstring);
						}
					}
					else {
						// Only v entries are statements. The first whose name matches the word
						// case-insensitively is compiled, and the search then stops.
						boolean commandFlag = false;
							
						Enumeration commandEnum = parserCmdFunc.elements();
						while (commandEnum.hasMoreElements() == true) {
							String syscall = (String)commandEnum.nextElement();
							if (syscall.charAt(0) != 'v') {
								continue;
							}
							
							String name = GetSystemCallName(syscall);
							boolean found = false;
							// For a table name ending in '#', the word must be followed by a
							// separate '#' token, which is consumed as part of the name.
							if (name.endsWith("#") == true) {
								if (name.equalsIgnoreCase(tstring + "#") == true) {
									found = Parse_IfPresent("#");
								}
							}
							else {
								found = name.equalsIgnoreCase(tstring);
							}
							if (found == false) {
								continue;
							}
							
							int     number    = GetSystemCallNumber(syscall);
							String  prototype = GetSystemCallPrototype(syscall);
							String []varList = null;
							
							// Statement arguments are comma-separated, without parentheses:
							// SETCOLOR 255, 0, 0 parses three int expressions and then emits
							// SYSCALL 17. Lowercase letters convert between int and long where
							// needed. Uppercase letters take a bare variable with the matching
							// suffix; its value is loaded now, and its name is kept in varList for
							// the store after the call.
							if (prototype != null) {
								varList = new String[prototype.length()];
								for (int i = 0; i < prototype.length(); i++) {
									if (i != 0) {
										Parse_Expect(",");
									}

									switch (prototype.charAt(i)) {
									case 'i':
										{
											ENode    enode = Parse_Expression();
											switch (enode.getOperandType()) {
											case 1:
												break;
											
											case 2:
												module.CVTLI();
												break;
											
											default:
												yyerror("Cannot convert to integer");
												break;
											}
										}
										break;

									case 'l':
										{
											ENode    enode = Parse_Expression();
											switch (enode.getOperandType()) {
											case 1:
												module.CVTIL();
												break;
											
											case 2:
												break;
											
											default:
												yyerror("Cannot convert to long");
												break;
											}
										}
										break;

									case 's':
										{
											ENode    enode = Parse_Expression();
											switch (enode.getOperandType()) {
											case 4:
												break;
												
											default:
												yyerror("Cannot convert to string");
												break;
											}
										}
										break;

									case 'I':
										// The uppercase cases read the variable name straight from
										// the scanner instead of parsing an expression. Anything
										// other than a suffixed identifier, or a name followed by
										// '(', is reported.
										if (GetToken(lookaheadToken) == true) {
											if (lookaheadToken.tokenType == 2) {
												String text = inputText.substring(lookaheadToken.tokenStart,
																				  lookaheadToken.tokenEnd);
												if (text.endsWith("%") == true) {
													if (Parse_IfPresent("(") == true) {
														yyerror("Integer arrays not valid here");
													}
													varList[i] = text;
													module.LDI(varList[i]);
												}
												else {
													yyerror("Integer variable expected", lookaheadToken);
												}
											}
											else {
												yyerror("Integer Variable expected", lookaheadToken);
											}
										}
										else {
											yyerror("Integer Variable expected");
										}
										break;
									
									case 'L':
										if (GetToken(lookaheadToken) == true) {
											if (lookaheadToken.tokenType == 2) {
												String text = inputText.substring(lookaheadToken.tokenStart,
																				  lookaheadToken.tokenEnd);
												if (text.endsWith("#") == true) {
													if (Parse_IfPresent("(") == true) {
														yyerror("Long arrays not valid here");
													}
													varList[i] = text;
													module.LDL(varList[i]);
												}
												else {
													yyerror("Long variable expected", lookaheadToken);
												}
											}
											else {
												yyerror("Long variable expected", lookaheadToken);
											}
										}
										else {
											yyerror("Long variable expected");
										}
										break;
									
									case 'S':
										if (GetToken(lookaheadToken) == true) {
											if (lookaheadToken.tokenType == 2) {
												String text = inputText.substring(lookaheadToken.tokenStart,
																				  lookaheadToken.tokenEnd);
												if (text.endsWith("$") == true) {
													if (Parse_IfPresent("(") == true) {
														yyerror("String arrays not valid here");
													}
													varList[i] = text;
													module.LDS(varList[i]);
												}
												else {
													yyerror("String variable expected", lookaheadToken);
												}
											}
											else {
												yyerror("String variable expected", lookaheadToken);
											}
										}
										else {
											yyerror("String variable expected");
										}
										break;
									}
								}
							}
							
							// Only the low 8 bits of the table number are emitted; every number in
							// the table is below 256.
							module.SYSCALL(number & 0xFF);
							
							// A store into each uppercase argument's variable follows the SYSCALL,
							// in the order the prototype lists them.
							if (prototype != null) {
								for (int i = 0; i < prototype.length(); i++) {
									switch (prototype.charAt(i)) {
									case 'I':
										module.STI(varList[i]);
										break;
									
									case 'L':
										module.STL(varList[i]);
										break;
									
									case 'S':
										module.STS(varList[i]);
										break;
									}
								}
							}
							commandFlag = true;
							break;
						}
						
						if (commandFlag == false) {
							// The word is not a command. A following ':' makes it a label
							// definition; otherwise it is an assignment to a suffix-less variable.
							// If input ends right after the word, it is reported as an
							// unrecognised command.
							if (GetToken(lookaheadToken) != true) {
								yyerror("Command <" + tstring + "> not recognized");
							}
							else {
								boolean labelFlag = false;
								switch (lookaheadToken.tokenType) {
								case 7:
									// The colon is consumed as part of the label, so any text
									// after Loop: on the same line needs another ':' before it is
									// parsed as a statement; otherwise Parse_LineList reports it
									// as invalid text.
									if (inputText.charAt(lookaheadToken.tokenStart) == ':') {
										module.DefineLabel(tstring);
										labelFlag = true;
									}
									else {
										PutToken(lookaheadToken);
									}
									break;
								
								default:
									PutToken(lookaheadToken);
									labelFlag = false;
									break;
								}
								if (labelFlag == false) {
									boolean             arrayFlag = false;
									
									if (Parse_IfPresent("(") == true) {
										ENode     enode = Parse_Expression();
										
										if (enode.getOperandType() != 1) {
											yyerror("Array subscripts must be Integer");
										}
										Parse_Expect(")");
										arrayFlag = true;
									}
									Parse_Expect("=");
									{
										ENode     enode = Parse_Expression();
										if (enode.getOperandType() != 3) {
											yyerror("Only Real values can be assigned to Real variables");
										}
									}
									if (arrayFlag == false) {
										module.STI(tstring);
									}
									else {
										module.SWAPI();
										module.STIA(tstring);
									}
								}
							}
						}
					}
				}
				else {
					yyerror("Unexpected token type for statement: " + statementToken.tokenType);
					PutToken(statementToken);
				}
			}
		}
		catch (YYERROR err) {
			// A YYERROR thrown by any helper or Module call while this statement is compiled ends
			// the statement. It is reported through yyerror, and parsing continues with the next
			// statement or line.
			yyerror(err.toString());
		}
		return anotherFlag;
	}

	/**
	 * Consumes the next token only if it matches text case-insensitively. On a mismatch the token
	 * is put back and an error is reported at the statement start, so a missing ')' doesn't
	 * swallow the token that follows.
	 */
	private void Parse_Expect(String text) {
		if (GetToken(lookaheadToken) == true) {
			String tstring = inputText.substring(lookaheadToken.tokenStart, lookaheadToken.tokenEnd);
			if (text.equalsIgnoreCase(tstring) == false) {
				PutToken(lookaheadToken);
				yyerror("\"" + text + "\" expected but \"" + tstring + "\" found");
			}
		}
		else {
			yyerror("\"" + text + "\" expected");
		}
	}
	
	/**
	 * Tests for an optional token. It consumes the token and returns true on a case-insensitive
	 * match, leaves it in place otherwise, and returns false at end of input.
	 */
	private boolean Parse_IfPresent(String text) {
		boolean textFound = false;
		
		if (GetToken(lookaheadToken) == true) {
			String tstring = inputText.substring(lookaheadToken.tokenStart, lookaheadToken.tokenEnd);
			if (text.equalsIgnoreCase(tstring) == true) {
				textFound = true;
			}
			else {
				PutToken(lookaheadToken);
			}
		}
		return textFound;
	}

	//	Expression parsing finite state machine states
	private static final int    EXPR_OPERAND          = 0x0001;
	/**
	 * These are bits of validTokenTypes, saying what may come next. After an operand the mask is
	 * BINARY|END; at the start and after an operator it is OPERAND|UNARY|PARENTHESIS.
	 */
	private static final int    EXPR_BINARY           = 0x0002;
	private static final int    EXPR_UNARY            = 0x0004;
	private static final int    EXPR_PARENTHESIS      = 0x0008;
	private static final int    EXPR_END              = 0x0010;
	
	/**
	 * Emits code for one expression while feeding operand types and operators to an ENode, whose
	 * getOperandType gives the result type. It stops and puts the token back at a line end, at a
	 * type 7 token that is neither an operator nor '(' (such as ',', ')' or ':'), at a constant
	 * where only an end is valid, or at THEN, TO or STEP. Trace of A% + 3: A% loads and adds an
	 * int operand, then '+' adds ADD at 10. 3 then pushes and adds an int operand, and the line
	 * end stops the loop with END allowed, so no error.
	 */
	private ENode Parse_Expression() {
		int             validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
		int             onPrior         = 0;
		int             offPrior        = 0;
		byte            opcode          = 0;
		ENode           enode           = new ENode(this);
		
		exprLoop:
		for (;;) {
			// opcode is reset for each token so that only operator tokens reach AddOpcode at the
			// bottom of the loop.
			opcode = 0;
			
			if (GetToken(token) == true) {
				switch (token.tokenType) {
				// Constants are put back and re-read by the Parse_*Constant helpers, which emit
				// the push instructions; the operand type added here is 2 for long, 1 for int, 3
				// for real and 4 for string.
				case 4:
					if ((validTokenTypes & EXPR_OPERAND) != 0) {
						PutToken(token);
						Parse_LongConstant();
						enode.AddOperand(2);
						validTokenTypes = EXPR_BINARY | EXPR_END;
					}
					else if ((validTokenTypes & EXPR_END) != 0) {
						PutToken(token);
						break exprLoop;
					}
					else {
						String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
						yyerror("Long Constant <" + tstring + "> not valid here");
						break exprLoop;
					}
					break;
					
				case 3:
					if ((validTokenTypes & EXPR_OPERAND) != 0) {
						PutToken(token);
						Parse_IntegerConstant();
						enode.AddOperand(1);
						validTokenTypes = EXPR_BINARY | EXPR_END;
					}
					else if ((validTokenTypes & EXPR_END) != 0) {
						PutToken(token);
						break exprLoop;
					}
					else {
						String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
						yyerror("Integer Constant <" + tstring + "> not valid here");
						break exprLoop;
					}
					break;
					
				case 5:
					if ((validTokenTypes & EXPR_OPERAND) != 0) {
						PutToken(token);
						Parse_RealConstant();
						enode.AddOperand(3);
						validTokenTypes = EXPR_BINARY | EXPR_END;
					}
					else if ((validTokenTypes & EXPR_END) != 0) {
						PutToken(token);
						break exprLoop;
					}
					else {
						String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
						yyerror("Integer Constant <" + tstring + "> not valid here");
						break exprLoop;
					}
					break;
					
				case 6:
					if ((validTokenTypes & EXPR_OPERAND) != 0) {
						PutToken(token);
						Parse_StringConstant();
						enode.AddOperand(4);
						validTokenTypes = EXPR_BINARY | EXPR_END;
					}
					else if ((validTokenTypes & EXPR_END) != 0) {
						PutToken(token);
						break exprLoop;
					}
					else {
						yyerror("String Constant not valid here");
						break exprLoop;
					}
					break;
					
				// Identifiers are tried in this order: non-v table functions, then the built-in
				// words (NOT, ERR, INT, LONG, FLOAT, the math functions, STR$, VAL, AND, OR, XOR,
				// MOD), then variables by suffix, and last THEN, TO and STEP, which end the
				// expression.
				case 2:
					String  tstring = inputText.substring(token.tokenStart, token.tokenEnd);
					{
						boolean         done        = false;
						Enumeration commandEnum = parserCmdFunc.elements();
						while (commandEnum.hasMoreElements() == true) {
							String syscall = (String)commandEnum.nextElement();
							
							if (syscall.charAt(0) == 'v') {
								continue;
							}
							
							String name = GetSystemCallName(syscall);
							if (name.equalsIgnoreCase(tstring) == false) {
								continue;
							}
							
							int     number    = GetSystemCallNumber(syscall);
							String  prototype = GetSystemCallPrototype(syscall);
							
							// Functions always need parentheses, even without arguments: RND() for
							// iRND:4/core. Arguments are comma-separated expressions, each checked
							// or converted against its prototype letter.
							Parse_Expect("(");
							
							if (prototype != null) {
								for (int i = 0; i < prototype.length(); i++) {
									ENode    mnode;
									if (i != 0) {
										Parse_Expect(",");
									}
									
									switch (prototype.charAt(i)) {
									case 's':
										mnode = Parse_Expression();
										switch (mnode.getOperandType()) {
										case 4:
											break;
											
										default:
											yyerror("Cannot convert to string");
											break;
										}
										break;

									case 'i':
										mnode = Parse_Expression();
										switch (mnode.getOperandType()) {
										case 1:
											break;
										
										case 2:
											module.CVTLI();
											break;
											
										default:
											yyerror("Cannot convert to integer");
											break;
										}
										break;
									
									case 'l':
										mnode = Parse_Expression();
										switch (mnode.getOperandType()) {
										case 1:
											module.CVTIL();
											break;
										
										case 2:
											break;
											
										default:
											yyerror("Cannot convert to long");
											break;
										}
										break;
									
									case 'S':
										yyerror("TODO: Cannot pass variables to functions");
										break;
										
									case 'I':
										yyerror("TODO: Cannot pass variables to functions");
										break;
										
									case 'L':
										yyerror("TODO: Cannot pass variables to functions");
										break;
									}
								}
							}
							
							Parse_Expect(")");
							module.SYSCALL(number & 0xff);
							// The entry's first character gives the result type added to enode: s
							// for string (4), i for int (1), l for long (2).
							switch (syscall.charAt(0)) {
							case 's':
								enode.AddOperand(4);
								break;
							
							case 'i':
								enode.AddOperand(1);
								break;
							
							case 'l':
								enode.AddOperand(2);
								break;
								
							default:
								yyerror("Internal Error - Function has bad return value");
								break;
							}
							validTokenTypes = EXPR_BINARY | EXPR_END;
							done = true;
							break;
						}
						if (done == false) {
							// NOT is a prefix operator with priorities 14 and 13, the same pair
							// unary minus uses.
							if (tstring.equalsIgnoreCase("NOT") == true) {
								if ((validTokenTypes & EXPR_UNARY) != 0) {
									opcode = ENode.OPCODE_NOT;
									onPrior = 14;
									offPrior = 13;
								}
								else {
									yyerror("NOT is not valid here");
								}
								validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("ERR") == true) {
								// ERR() takes no arguments and yields an int produced by the
								// VM.ERRNUM instruction.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									Parse_Expect(")");
									module.AppendCode(VM.ERRNUM);
								}
								else {
									yyerror("ERR is not valid here");
								}
								enode.AddOperand(1);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("INT") == true) {
								// INT(x) accepts all four types: long is converted by CVTLI, real
								// by CVTFI and string by CVTSI.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									Parse_Expect(")");
									
									switch (operandNode.getOperandType()) {
									case 1:
										break;
									
									case 2:
										module.CVTLI();
										break;
										
									case 3:
										module.CVTFI();
										break;
										
									case 4:
										module.CVTSI();
										break;
										
									default:
										yyerror("Cannot cast to integer");
										break;
									}
								}
								else {
									yyerror("INT is not valid here");
								}
								enode.AddOperand(1);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("LONG") == true) {
								// LONG(x) takes a real through int first (CVTFI, then CVTIL) and
								// converts a string with CVTSL.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									Parse_Expect(")");
									
									switch (operandNode.getOperandType()) {
									case 1:
										module.CVTIL();
										break;
									
									case 2:
										break;
										
									case 3:
										module.CVTFI();
										module.CVTIL();
										break;
										
									case 4:
										module.CVTSL();
										break;
										
									default:
										yyerror("Cannot cast to long");
										break;
									}
								}
								else {
									yyerror("LONG is not valid here");
								}
								enode.AddOperand(2);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("FLOAT") == true) {
								// FLOAT(x) converts int and string arguments but reports long
								// arguments instead of converting them.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									Parse_Expect(")");
									
									switch (operandNode.getOperandType()) {
									case 1:
										module.CVTIF();
										break;
									
									case 2:
										yyerror("Cannot convert long to real");
										break;
										
									case 3:
										break;
										
									case 4:
										module.CVTSF();
										break;
										
									default:
										yyerror("Cannot cast to integer");
										break;
									}
								}
								else {
									yyerror("FLOAT is not valid here");
								}
								enode.AddOperand(3);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (FPFunction(tstring) != 0) {
								// FPFunction returns 0 for a name that is not a math function. A
								// nonzero result both selects this branch and gives the opcode
								// appended after the arguments. Each argument is converted to
								// real.
								int             op = FPFunction(tstring);
								
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									
									switch (operandNode.getOperandType()) {
									case 1:
										module.CVTIF();
										break;
									
									case 2:
										yyerror("Cannot convert long to real");
										break;
										
									case 3:
										break;
										
									case 4:
										module.CVTSF();
										break;
										
									default:
										yyerror("Cannot cast to float");
										break;
									}
									// POW takes a second argument
									if (op == VM.POW) {
										Parse_Expect(",");
										operandNode = Parse_Expression();
										switch (operandNode.getOperandType()) {
										case 1:
											module.CVTIF();
											break;
										
										case 2:
											yyerror("Cannot convert long to real");
											break;
											
										case 3:
											break;
											
										case 4:
											module.CVTSF();
											break;
											
										default:
											yyerror("Cannot cast to float");
											break;
										}
									}
									Parse_Expect(")");
									module.AppendCode(op);
								}
								else {
									yyerror("Function: " + tstring + " is not valid here");
								}
								enode.AddOperand(3);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("STR$") == true) {
								// STR$ converts int, long or real to a string; a string argument
								// is reported.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									Parse_Expect(")");
									
									switch (operandNode.getOperandType()) {
									case 1:
										module.CVTIS();
										break;
										
									case 2:
										module.CVTLS();
										break;
										
									case 3:
										module.CVTFS();
										break;
										
									default:
										yyerror("Cannot convert string to string!");
										break;
									}
								}
								else {
									yyerror("STR$ is not valid here");
								}
								enode.AddOperand(4);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("VAL") == true) {
								// VAL accepts only a string and yields a real through CVTSF.
								if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									
									ENode operandNode = Parse_Expression();
									Parse_Expect(")");
									
									switch (operandNode.getOperandType()) {
									case 4:
										module.CVTSF();
										break;
										
									default:
										yyerror("VAL function expects a string!");
										break;
									}
								}
								else {
									yyerror("VAL is not valid here");
								}
								enode.AddOperand(3);
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("AND") == true) {
								// AND, OR, XOR and MOD work two ways. After an operand they are
								// infix operators (AND 4, XOR 3, OR 2, MOD 12, the same level as *
								// and /). Where an operand is expected, they take the prefix form
								// AND(a, b): both argument types are added to enode and the opcode
								// gets 15 for both priorities.
								if ((validTokenTypes & EXPR_BINARY) != 0) {
									opcode = ENode.OPCODE_AND;
									onPrior = 4;
									offPrior = onPrior;
									validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
								}
								else if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									ENode operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(",");
									operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(")");

									opcode = ENode.OPCODE_AND;
									onPrior = 15;
									offPrior = onPrior;
									validTokenTypes = EXPR_BINARY | EXPR_END;
								}
								else {
									yyerror("AND not valid here");
								}
								done = true;
							}
							else if (tstring.equalsIgnoreCase("OR") == true) {
								if ((validTokenTypes & EXPR_BINARY) != 0) {
									opcode = ENode.OPCODE_OR;
									onPrior = 2;
									offPrior = onPrior;
									validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
								}
								else if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									ENode operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(",");
									operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(")");

									opcode = ENode.OPCODE_OR;
									onPrior = 15;
									offPrior = onPrior;
									validTokenTypes = EXPR_BINARY | EXPR_END;
								}
								else {
									yyerror("OR not valid here");
								}
								done = true;
							}
							else if (tstring.equalsIgnoreCase("XOR") == true) {
								if ((validTokenTypes & EXPR_BINARY) != 0) {
									opcode = ENode.OPCODE_XOR;
									onPrior = 3;
									offPrior = onPrior;
									validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
								}
								else if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									ENode operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(",");
									operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(")");

									opcode = ENode.OPCODE_XOR;
									onPrior = 15;
									offPrior = onPrior;
									validTokenTypes = EXPR_BINARY | EXPR_END;
								}
								else {
									yyerror("XOR not valid here");
								}
								done = true;
							}
							else if (tstring.equalsIgnoreCase("MOD") == true) {
								if ((validTokenTypes & EXPR_BINARY) != 0) {
									opcode = ENode.OPCODE_MOD;
									onPrior = 12;
									offPrior = onPrior;
									validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
								}
								else if ((validTokenTypes & EXPR_OPERAND) != 0) {
									Parse_Expect("(");
									ENode operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(",");
									operandNode = Parse_Expression();
									enode.AddOperand(operandNode.getOperandType());
									Parse_Expect(")");

									opcode = ENode.OPCODE_MOD;
									onPrior = 15;
									offPrior = onPrior;
									validTokenTypes = EXPR_BINARY | EXPR_END;
								}
								else {
									yyerror("MOD not valid here");
								}
								done = true;
							}
						}
						if (done == false) {
							// Variables are typed by suffix: % is int, # is long and $ is string.
							// An optional integer (index) switches to the array load. An operand
							// in the wrong place is still loaded and added before the error is
							// reported.
							if (tstring.endsWith("%") == true) {
								if (Parse_IfPresent("(") == true) {
									ENode e = Parse_Expression();
									if (e.getOperandType() != 1) {
										yyerror("Array subscripts must be Integer");
									}
									Parse_Expect(")");
									module.LDIA(tstring);
								}
								else {
									module.LDI(tstring);
								}
								enode.AddOperand(1);
								if ((validTokenTypes & EXPR_OPERAND) == 0) {
									yyerror("Integer value not valid here");
								}
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.endsWith("#") == true) {
								if (Parse_IfPresent("(") == true) {
									ENode e = Parse_Expression();
									if (e.getOperandType() != 1) {
										yyerror("Array subscripts must be Integer");
									}
									Parse_Expect(")");
									module.LDLA(tstring);
								}
								else {
									module.LDL(tstring);
								}
								enode.AddOperand(2);
								if ((validTokenTypes & EXPR_OPERAND) == 0) {
									yyerror("Long value not valid here");
								}
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.endsWith("$") == true) {
								if (Parse_IfPresent("(") == true) {
									ENode e = Parse_Expression();
									if (e.getOperandType() != 1) {
										yyerror("Array subscripts must be Integer");
									}
									Parse_Expect(")");
									module.LDSA(tstring);
								}
								else {
									module.LDS(tstring);
								}
								enode.AddOperand(4);
								if ((validTokenTypes & EXPR_OPERAND) == 0) {
									yyerror("String value not valid here");
								}
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
							else if (tstring.equalsIgnoreCase("THEN")	== false &&
									 tstring.equalsIgnoreCase("TO")		== false &&
									 tstring.equalsIgnoreCase("STEP")	== false) {
								//	Plain identifiers are real variables
								if (Parse_IfPresent("(") == true) {
									ENode e = Parse_Expression();
									if (e.getOperandType() != 1) {
										yyerror("Array subscripts must be Integer");
									}
									Parse_Expect(")");
									module.LDIA(tstring);
								}
								else {
									module.LDI(tstring);
								}
								enode.AddOperand(3);
								if ((validTokenTypes & EXPR_OPERAND) == 0) {
									yyerror("Real value not valid here");
								}
								validTokenTypes = EXPR_BINARY | EXPR_END;
								done = true;
							}
						}
						if (done == false) {
							//	THEN, TO and STEP end the expression
							if ((validTokenTypes & EXPR_END) != 0) {
								PutToken(token);
								break exprLoop;
							}
							else {
								// Where an operand is still required, the word is reported and
								// consumed, and the loop continues with the next token.
								yyerror("<" + tstring + "> not valid here");
							}
						}
					}
					break;
					
				// Comments and DATA inside an expression are reported and skipped, and parsing
				// continues with the next token.
				case 8:
					yyerror("Comment not valid in expression");
					break;

				case 9:
					yyerror("DATA not valid in expression");
					break;

				// For punctuation, '(' recurses for a sub-expression and then requires ')', and
				// operators set an opcode with its priorities. Anything else ends the expression
				// and is put back.
				case 7:
					tstring = inputText.substring(token.tokenStart, token.tokenEnd);
					if (tstring.equals("(") == true) {
						if ((validTokenTypes & EXPR_PARENTHESIS) != 0) {
							// The nested call stops at the ')', which it puts back, and its result
							// type becomes one operand here. A missing ')' is reported and the
							// token found instead is put back.
							ENode e = Parse_Expression();
							enode.AddOperand(e.getOperandType());
							if (GetToken(token) == true) {
								switch (token.tokenType) {
								case 7:
									tstring = inputText.substring(token.tokenStart, token.tokenEnd);
									if (tstring.equals(")") == true) {
										validTokenTypes = EXPR_BINARY | EXPR_END;
										break;
									}
									//	Fall through to next case
									
								default:
									yyerror("Parenthesis nesting error");
									PutToken(token);
									break;
								}
							}
							else {
								yyerror("Parenthesis nesting error");
							}
						}
						else {
							yyerror("Left parenthesis not valid here");
						}
					}
					else if (tstring.equals("*") == true) {
						// Ranks used by the operators: * and / at 12, + and binary - at 10, < <= >
						// >= at 8, = and <> at 6, each passing the same value for both priorities.
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_MUL;
							onPrior = 12;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("* not valid here");
						}
					}
					else if (tstring.equals("/") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_DIV;
							onPrior = 12;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("/ not valid here");
						}
					}
					else if (tstring.equals("+") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_ADD;
							onPrior = 10;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("+ not valid here");
						}
					}
					else if (tstring.equals("-") == true) {
						// '-' is unary wherever an operand is expected (at the start, after an
						// operator or inside a new '('), and binary otherwise. In -A% - 1 the
						// first '-' is NEG and the second is SUB.
						if (((validTokenTypes & EXPR_UNARY) & EXPR_UNARY) != 0) {
							opcode = ENode.OPCODE_NEG;
							onPrior = 14;
							offPrior = onPrior - 1;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_SUB;
							onPrior = 10;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("- not valid here");
						}
					}
					else if (tstring.equals("=") == true) {
						// Inside an expression '=' is always the equality test. An assignment's
						// '=' has already been consumed by Parse_Expect before the value
						// expression starts.
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_EQ;
							onPrior = 6;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("= not valid here");
						}
					}
					else if (tstring.equals("<>") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_NE;
							onPrior = 6;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("<> not valid here");
						}
					}
					else if (tstring.equals("<") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_LT;
							onPrior = 8;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("< not valid here");
						}
					}
					else if (tstring.equals("<=") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_LE;
							onPrior = 8;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("<= not valid here");
						}
					}
					else if (tstring.equals(">") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_GT;
							onPrior = 8;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror("> not valid here");
						}
					}
					else if (tstring.equals(">=") == true) {
						if (((validTokenTypes & EXPR_BINARY) & EXPR_BINARY) != 0) {
							opcode = ENode.OPCODE_GE;
							onPrior = 8;
							offPrior = onPrior;
							validTokenTypes = EXPR_OPERAND | EXPR_UNARY | EXPR_PARENTHESIS;
						}
						else {
							yyerror(">= not valid here");
						}
					}
					else {
						PutToken(token);
						break exprLoop;
					}
					break;

				// A line-end token ends the expression and is left for the statement parser.
				case 0:
					//	End of expression
					PutToken(token);
					break exprLoop;
				}
				// Operators go to enode with their two priorities; operands were added as their
				// code was emitted.
				if (opcode != 0) {
					enode.AddOpcode(opcode, onPrior, offPrior);
				}
			}
			else {
				// End of input also ends the expression.
				break;
			}
		}
		// If the last thing read was an operator, END is not in the mask and the expression is
		// reported as incomplete, for example A% + at the end of a line.
		enode.Flush();
		if ((validTokenTypes & EXPR_END) == 0) {
			yyerror("End of expression not valid here");
		}
		return enode;
	}
	
	/**
	 * Maps a math function name, case-insensitively, to the opcode Parse_Expression appends; 0
	 * means the name is not a math function. POW is the only one given two arguments.
	 */
	int FPFunction(String tstring) {
		int     opcode = 0;
		
		if      ("POW".equalsIgnoreCase(tstring))	opcode = 102;
		else if ("LOG".equalsIgnoreCase(tstring))	opcode = 103;
		else if ("EXP".equalsIgnoreCase(tstring))	opcode = 104;
		else if ("SQR".equalsIgnoreCase(tstring))	opcode = 105;
		else if ("SIN".equalsIgnoreCase(tstring))	opcode = 106;
		else if ("COS".equalsIgnoreCase(tstring))	opcode = 107;
		else if ("TAN".equalsIgnoreCase(tstring))	opcode = 108;
		else if ("ASIN".equalsIgnoreCase(tstring))	opcode = 109;
		else if ("ACOS".equalsIgnoreCase(tstring))	opcode = 110;
		else if ("ATAN".equalsIgnoreCase(tstring))	opcode = 111;
		else if ("SIND".equalsIgnoreCase(tstring))	opcode = 112;
		else if ("COSD".equalsIgnoreCase(tstring))	opcode = 113;
		else if ("TAND".equalsIgnoreCase(tstring))	opcode = 114;
		else if ("ASIND".equalsIgnoreCase(tstring))	opcode = 115;
		else if ("ACOSD".equalsIgnoreCase(tstring))	opcode = 116;
		else if ("ATAND".equalsIgnoreCase(tstring))	opcode = 117;
		return opcode;
	}
	
	/**
	 * Picks the shortest push that holds the value: 0..255 uses PUSHB, 256..65535 uses PUSHW, and
	 * anything else uses PUSHI, so 300 emits PUSHW 300. If the token isn't an integer constant, it
	 * is put back and false is returned.
	 */
	private boolean Parse_IntegerConstant() {
		boolean parsedFlag = false;
		
		if (GetToken(token) == true) {
			if (token.tokenType == 3) {
				if (token.value >= 0 && token.value < 256) {
					module.PUSHB((int)token.value);
				}
				else if (token.value >= 0 && token.value < 65536) {
					module.PUSHW((int)token.value);
				}
				else {
					module.PUSHI((int)token.value);
				}
				parsedFlag = true;
			}
			else {
				PutToken(token);
			}
		}
		return parsedFlag;
	}
	
	/**
	 * A value that fits in a non-negative int is pushed as an int and widened with CVTIL, so 70000
	 * becomes PUSHI 70000 then CVTIL. Larger or negative values use a full PUSHL.
	 */
	private boolean Parse_LongConstant() {
		boolean parsedFlag = false;
		
		if (GetToken(token) == true) {
			if (token.tokenType == 4) {
				if (token.value >= 0 && token.value < 256) {
					module.PUSHB((int)token.value);
					module.CVTIL();
				}
				else if (token.value >= 0 && token.value < 65536) {
					module.PUSHW((int)token.value);
					module.CVTIL();
				}
				else if (token.value >= 0 && token.value <= 0x7FFFFFFF) {
					module.PUSHI((int)token.value);
					module.CVTIL();
				}
				else {
					module.PUSHL(token.value);
				}
				parsedFlag = true;
			}
			else {
				PutToken(token);
			}
		}
		return parsedFlag;
	}
	
	/**
	 * The token's value is re-derived from its text with com.elrivan.Common.Float.fromString, and
	 * a failure is reported at the constant's own span. The push size is then chosen with the same
	 * ranges as for integers.
	 */
	private boolean Parse_RealConstant() {
		boolean parsedFlag = false;
		
		if (GetToken(token) == true) {
			if (token.tokenType == 5) {
				String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
				try {
					token.value = com.elrivan.Common.Float.fromString(tstring);
				}
				catch (Exception ex) {
					yyerror("Bad real number", token);
				}
				if (token.value >= 0 && token.value < 256) {
					module.PUSHB((int)token.value);
				}
				else if (token.value >= 0 && token.value < 65536) {
					module.PUSHW((int)token.value);
				}
				else {
					module.PUSHI((int)token.value);
				}
				parsedFlag = true;
			}
			else {
				PutToken(token);
			}
		}
		return parsedFlag;
	}

	/**
	 * Drops the token's first and last characters, the quotes, so a five-letter literal gives a
	 * five-character string. Over 255 characters is reported, but the string is still pushed.
	 */
	private boolean Parse_StringConstant() {
		boolean parsedFlag = false;
		String  tstring;
		
		if (GetToken(token) == true) {
			if (token.tokenType == 6) {
				tstring = inputText.substring(token.tokenStart + 1, token.tokenEnd - 1);
				if (tstring.length() > 255) {
					yyerror("String constant too long");
				}
				module.PUSHS(tstring);
				parsedFlag = true;
			}
			else {
				PutToken(token);
			}
		}
		return parsedFlag;
	}

	/**
	 * Returns a name only if it ends in %, # or $. Anything else, including a suffix-less
	 * identifier, is put back and null is returned, which FOR and NEXT report as Control variable
	 * expected.
	 */
	private String Parse_Identifier() {
		String identifier = null;
		
		if (GetToken(token) == true) {
			
			switch (token.tokenType) {
			case 2:
				{
					String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
					
					if (tstring.endsWith("%") == true || 
						tstring.endsWith("#") == true ||
						tstring.endsWith("$") == true) {
						identifier = tstring;
					}
					else {
						PutToken(token);
					}
				}
				break;
				
			default:
				PutToken(token);
				break;
			}
		}
		return identifier;
	}
	
	//
	//	Parser functions start here for statement parsing
	//
	
	private void Parse_CALL_Statement() {
		// CALL takes a bare identifier and passes it to module.CALL; no arguments are parsed.
		if (GetToken(token) == true) {
			if (token.tokenType == 2) {
				String name = inputText.substring(token.tokenStart, token.tokenEnd);
				module.CALL(name);
			}
			else {
				yyerror("Identifier expected");
			}
		}
		else {
			yyerror("Identifier expected");
		}
	}
	
	private void Parse_EXIT_Statement() {
		// Emits the same RETURN that Parse appends at the end of every SUB.
		module.RETURN();
	}

	private void Parse_END_Statement() {
		// END stops the program with HALT, unlike EXIT, which leaves only this SUB.
		module.HALT();
	}
	
	/**
	 * DIM name(size) creates one array; the suffix picks DIMI, DIML or DIMS, and the size
	 * expression must be int. Only one array is handled per statement, so DIM A%(10), B%(5) leaves
	 * , B%(5) to be reported as invalid text.
	 */
	private void Parse_DIM_Statement() {
		if (GetToken(token) == true) {
			switch (token.tokenType) {
			case 2:
				{
					String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
					if (tstring.endsWith("%") == true) {
						Parse_Expect("(");
						ENode enode = Parse_Expression();
						if (enode.getOperandType() != 1) {
							yyerror("Array subscripts must be Integer");
						}
						Parse_Expect(")");
						module.DIMI(tstring);
					}
					else if (tstring.endsWith("#") == true) {
						Parse_Expect("(");
						ENode enode = Parse_Expression();
						if (enode.getOperandType() != 1) {
							yyerror("Array subscripts must be Integer");
						}
						Parse_Expect(")");
						module.DIML(tstring);
					}
					else if (tstring.endsWith("$") == true) {
						Parse_Expect("(");
						ENode enode = Parse_Expression();
						if (enode.getOperandType() != 1) {
							yyerror("Array subscripts must be Integer");
						}
						Parse_Expect(")");
						module.DIMS(tstring);
					}
					else {
						// A suffix-less name is dimensioned as an integer array.
						Parse_Expect("(");
						ENode enode = Parse_Expression();
						if (enode.getOperandType() != 1) {
							yyerror("Array subscripts must be Integer");
						}
						Parse_Expect(")");
						module.DIMI(tstring);
					}
				}
				break;
				
			default:
				yyerror("Identifier expected");
				break;
			}
		}
		else {
			yyerror("Identifier expected");
		}
	}
	
	/**
	 * TRAP name passes the label name to module.TRAP, while TRAP OFF passes null, so a label
	 * called OFF cannot be named here.
	 */
	private void Parse_TRAP_Statement() {
		if (GetToken(token) == true) {
			switch (token.tokenType) {
			case 2:
				{
					String name = inputText.substring(token.tokenStart, token.tokenEnd);
					if ("OFF".equalsIgnoreCase(name) == true) {
						module.TRAP(null);
					}
					else {
						module.TRAP(name);
					}
				}
				break;
				
			default:
				yyerror("Label expected after TRAP");
				break;
			}
		}
		else {
			yyerror("Label expected after TRAP");
		}
	}
	
	/**
	 * RESTORE always needs a label; a bare RESTORE is reported.
	 */
	private void Parse_RESTORE_Statement() {
		if (GetToken(token) == true) {

			switch (token.tokenType) {
			case 2:
				{
					String name = inputText.substring(token.tokenStart, token.tokenEnd);
					module.RESTORE(name);
				}
				break;
				
			default:
				yyerror("Label expected after RESTORE");
				break;
			}
		}
		else {
			yyerror("Label expected after RESTORE");
		}
	}
	
	/**
	 * Reads one DATA item as a string with READS, then converts it by the target's suffix: CVTSI
	 * for %, CVTSL for #, nothing for $ and CVTSF for no suffix. Any subscript is emitted before
	 * READS. One variable is read per statement.
	 */
	private void Parse_READ_Statement() {
		if (GetToken(token) == true) {
			String tstring = inputText.substring(token.tokenStart, token.tokenEnd);
			
			if (tstring.endsWith("%") == true) {
				boolean arrayFlag = false;
				
				if (Parse_IfPresent("(") == true) {
					ENode e = Parse_Expression();
					if (e.getOperandType() != 1) {
						yyerror("Array subscripts must be Integer");
					}
					Parse_Expect(")");
					arrayFlag = true;
				}
				module.READS();
				module.CVTSI();
				
				if (arrayFlag == false) {
					module.STI(tstring);
				}
				else {
					module.SWAPI();
					module.STIA(tstring);
				}
			}
			else if (tstring.endsWith("#") == true) {
				boolean arrayFlag = false;
				
				if (Parse_IfPresent("(") == true) {
					ENode e = Parse_Expression();
					if (e.getOperandType() != 1) {
						yyerror("Array subscripts must be Integer");
					}
					Parse_Expect(")");
					arrayFlag = true;
				}
				module.READS();
				module.CVTSL();
				
				if (arrayFlag == false) {
					module.STL(tstring);
				}
				else {
					module.STLA(tstring);
				}
			}
			else if (tstring.endsWith("$") == true) {
				boolean arrayFlag = false;
				
				if (Parse_IfPresent("(") == true) {
					ENode e = Parse_Expression();
					if (e.getOperandType() != 1) {
						yyerror("Array subscripts must be Integer");
					}
					Parse_Expect(")");
					arrayFlag = true;
				}
				module.READS();
				
				if (arrayFlag == false) {
					module.STS(tstring);
				}
				else {
					module.STSA(tstring);
				}
			}
			else {
				boolean arrayFlag = false;
				
				if (Parse_IfPresent("(") == true) {
					ENode e = Parse_Expression();
					if (e.getOperandType() != 1) {
						yyerror("Array subscripts must be Integer");
					}
					Parse_Expect(")");
					arrayFlag = true;
				}
				module.READS();
				module.CVTSF();
				
				if (arrayFlag == false) {
					module.STI(tstring);
				}
				else {
					module.SWAPI();
					module.STIA(tstring);
				}
			}
		}
		else {
			yyerror("Variable expected after READ statement");
		}
	}
	
	/**
	 * The label name is passed to module.JMP without the parser checking that it exists.
	 */
	private void Parse_GOTO_Statement() {
		if (GetToken(token) == true) {

			switch (token.tokenType) {
			case 2:
				{
					String name = inputText.substring(token.tokenStart, token.tokenEnd);
					module.JMP(name);
				}
				break;
				
			default:
				yyerror("Label expected after GOTO");
				break;
			}
		}
		else {
			yyerror("Label expected after GOTO");
		}
	}
	
	/**
	 * GOSUB and RETURN pair JSR with RTS inside the module, separate from CALL and EXIT, which
	 * emit CALL and RETURN.
	 */
	private void Parse_GOSUB_Statement() {

		if (GetToken(token) == true) {
			switch (token.tokenType) {
			case 2:
				{
					String name = inputText.substring(token.tokenStart, token.tokenEnd);
					module.JSR(name);
				}
				break;
				
			default:
				yyerror("Label expected after GOSUB");
				break;
			}
		}
		else {
			yyerror("Label expected after GOSUB");
		}
	}

	private void Parse_RETURN_Statement() {
		module.RTS();
	}
	
	/**
	 * Compiles IF cond THEN: the condition must be int, BEQ jumps to ifFailedLabel, and the record
	 * is pushed for ELSE and ENDIF. If any token other than a line end follows THEN, the IF is
	 * single-line (eolEndIf), and true is returned so the rest of the line is parsed as its body.
	 * Parse_LineList closes it at the line end, so IF A% = 1 THEN PRINT "x" needs no ENDIF.
	 */
	private boolean Parse_IF_Statement() {
		IF      data = new IF(statementToken);
		boolean anotherFlag = false;
		
		ENode   enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("IF expression must evaluate to integer");
		}
		
		Parse_Expect("THEN");
		// Both labels are made here, but endIfLabel is only jumped to if an ELSE appears.
		data.ifFailedLabel = module.MakeLabel();
		data.endIfLabel    = module.MakeLabel();
		
		module.BEQ(data.ifFailedLabel);
		
		if (GetToken(token) == true) {
			PutToken(token);
			if (token.tokenType != 0) {
				data.eolEndIf = true;
				anotherFlag = true;
			}
		}
		
		stack.push(data);
		
		return anotherFlag;
	}
	
	/**
	 * ELSE needs its IF on top of the stack. It jumps from the then-part to endIfLabel and defines
	 * ifFailedLabel, where the false branch lands. An already defined ifFailedLabel means an
	 * earlier ELSE, so a second one is reported. The IF stays on the stack for ENDIF.
	 */
	private void Parse_ELSE_Statement() {
		try {
			if (stack.peek() instanceof IF) {
				IF data = (IF)stack.peek();
				
				module.JMP(data.endIfLabel);
				
				if (module.isLabelDefined(data.ifFailedLabel) == false) {
					module.DefineLabel(data.ifFailedLabel);
				}
				else {
					yyerror("Structure error - only one ELSE is allowed per IF THEN ... ENDIF");
				}
			}
			else {
				yyerror("Structure error - Not expecting an ELSE statement");
			}
		}
		catch (EmptyStackException ex) {
			yyerror("Structure error - Not expecting an ELSE statement");
		}
	}

	/**
	 * Pops the IF and defines the labels still open: ifFailedLabel when there was no ELSE, and
	 * endIfLabel in every case. Parse_LineList also calls this for single-line IFs, where no ENDIF
	 * word appears.
	 */
	private void Parse_ENDIF_Statement() {
		try {
			if (stack.peek() instanceof IF) {
				IF data = (IF)stack.pop();
				
				if (module.isLabelDefined(data.ifFailedLabel) == false) {
					module.DefineLabel(data.ifFailedLabel);
				}
				module.DefineLabel(data.endIfLabel);
			}
			else {
				yyerror("Structure error - Not expecting an ENDIF statement");
			}
		}
		catch (EmptyStackException ex) {
			yyerror("Structure error - Not expecting an ENDIF statement");
		}
	}

	/**
	 * Open IF, FOR, REPEAT and WHILE records in nesting order. Openers push, and closers pop only
	 * when their own type is on top. BREAK and CONTINUE search the stack without popping, and
	 * Parse_Module empties it after each SUB.
	 */
	private Stack stack = new Stack();
	
	/**
	 * Compiles FOR v% = start TO limit [STEP s]. start is stored in v%, and the limit and the step
	 * (PUSHB 1 when there is no STEP) go into fresh temps, so each is evaluated once. The test at
	 * loopLabel runs before every pass, including the first. Non-integer expressions are reported,
	 * but code is still emitted.
	 */
	private void Parse_FOR_Statement() {
		FOR data = new FOR(statementToken);
		forLoopLevel++;
		
		data.controlVariable = Parse_Identifier();
		
		if (data.controlVariable != null) {
			if (data.controlVariable.endsWith("%")) {
				if (Parse_IfPresent("(") == true) {
					yyerror("Array elements cannot be used as FOR control variables");
				}
				Parse_Expect("=");
				{
					ENode enode = Parse_Expression();
					if (enode.getOperandType() != 1) {
						yyerror("Only Integer values can be assigned to Control variables");
					}
				}
				module.STI(data.controlVariable);
			}
			else {
				yyerror("Integer control variable required");
			}
		}
		else {
			yyerror("Control variable expected");
		}
		
		Parse_Expect("TO");
		{
			ENode enode = Parse_Expression();
			if (enode.getOperandType() != 1) {
				yyerror("Only Integer values can be used after TO");
			}
		}
		data.termVariable = module.MakeTemp();
		module.STI(data.termVariable);
		
		if (Parse_IfPresent("STEP")) {
			ENode enode = Parse_Expression();
			if (enode.getOperandType() != 1) {
				yyerror("Only Integer Step values are valid");
			}
		}
		else {
			module.PUSHB(1);
		}
		data.stepVariable = module.MakeTemp();
		module.STI(data.stepVariable);
		
		data.loopLabel = module.MakeLabel();
		data.contLabel = module.MakeLabel();
		data.breakLabel= module.MakeLabel();
		// After CMPI of the control variable against the limit and the load of the step, BLT goes
		// to testNegLabel and BGT to breakLabel. At testNegLabel a second BLT goes to breakLabel;
		// otherwise execution reaches startLoopLabel and the body.
		module.DefineLabel(data.loopLabel);

		module.LDI(data.controlVariable);
		module.LDI(data.termVariable);
		module.CMPI();
		module.LDI(data.stepVariable);
		{
			String  testNegLabel = module.MakeLabel();
			String  startLoopLabel = module.MakeLabel();
			
			module.BLT(testNegLabel);
			module.BGT(data.breakLabel);
			module.JMP(startLoopLabel);
			module.DefineLabel(testNegLabel);
			module.BLT(data.breakLabel);
			module.DefineLabel(startLoopLabel);
		}
		
		stack.push(data);
	}
	
	/**
	 * NEXT v% must name the FOR's control variable, compared case-insensitively. It defines
	 * contLabel for CONTINUE, adds the step, jumps back to the test and defines breakLabel. The
	 * FOR is popped before the name is checked, so after a mismatch the loop isn't reported again
	 * at the end of the SUB.
	 */
	private void Parse_NEXT_Statement() {
		try {
			if (stack.peek() instanceof FOR) {
				FOR data = (FOR)stack.pop();
				
				String nextControlVariableName = Parse_Identifier();
				if (nextControlVariableName != null) {
					if (nextControlVariableName.endsWith("%")) {
						if (Parse_IfPresent("(") == true) {
							yyerror("Array elements cannot be used as FOR control variables");
						}

						if (nextControlVariableName.equalsIgnoreCase(data.controlVariable) == true) {
							module.DefineLabel(data.contLabel);
							module.LDI(data.controlVariable);
							module.LDI(data.stepVariable);
							module.ADDI();
							module.STI(data.controlVariable);
							module.JMP(data.loopLabel);
							module.DefineLabel(data.breakLabel);
						}
						else {
							yyerror("Control variable mismatch");
						}
					}
					else {
						yyerror("Integer control variable required");
					}
				}
				else {
					yyerror("Control variable expected");
				}
			}
			else {
				yyerror("Structure error - Not expecting a NEXT statement");
			}
		}
		catch (EmptyStackException ex) {
			yyerror("Structure error - Not expecting a NEXT statement");
		}
		forLoopLevel--;
	}
	
	private void Parse_REPEAT_Statement() {
		REPEAT data = new REPEAT(statementToken);
		
		// loopLabel marks the first statement of the body, and UNTIL branches back there with BEQ.
		// contLabel precedes the UNTIL condition, so CONTINUE tests it too.
		data.loopLabel = module.MakeLabel();
		module.DefineLabel(data.loopLabel);
		data.contLabel = module.MakeLabel();
		data.breakLabel = module.MakeLabel();
		// Only the loop label is emitted here; the record waits on the stack for UNTIL.
		stack.push(data);
	}
	
	/**
	 * UNTIL must close a REPEAT on top of the stack. contLabel goes before the condition and
	 * breakLabel after the branch, so BREAK skips the test.
	 */
	private void Parse_UNTIL_Statement() {
		try {
			if (stack.peek() instanceof REPEAT) {
				REPEAT data = (REPEAT)stack.pop();
				
				module.DefineLabel(data.contLabel);
				ENode   enode = Parse_Expression();
				if (enode.getOperandType() != 1) {
					yyerror("UNTIL expression must evaluate to integer");
				}
				module.BEQ(data.loopLabel);
				module.DefineLabel(data.breakLabel);
			}
			else {
				yyerror("Structure error - Not expecting an UNTIL statement");
			}
		}
		catch (EmptyStackException ex) {
			yyerror("Structure error - Not expecting an UNTIL statement");
		}
	}
	
	/**
	 * The condition is evaluated at contLabel before each pass, and BEQ goes to breakLabel, so the
	 * body can run zero times.
	 */
	private void Parse_WHILE_Statement() {
		WHILE   data = new WHILE(statementToken);
		
		data.contLabel = module.MakeLabel();
		module.DefineLabel(data.contLabel);
		data.breakLabel= module.MakeLabel();
		{
			ENode enode = Parse_Expression();
			if (enode.getOperandType() != 1) {
				yyerror("WHILE expression must evaluate to integer");
			}
		}
		module.BEQ(data.breakLabel);
		
		stack.push(data);
	}
	
	/**
	 * Closes the WHILE on top of the stack with a jump back to the test, followed by the exit
	 * label.
	 */
	private void Parse_ENDWHILE_Statement() {
		try {
			if (stack.peek() instanceof WHILE) {
				WHILE data = (WHILE)stack.pop();
				module.JMP(data.contLabel);
				module.DefineLabel(data.breakLabel);
			}
			else {
				yyerror("Structure error - Not expecting an ENDWHILE  statement");
			}
		}
		catch (EmptyStackException ex) {
			yyerror("Structure error - Not expecting an ENDWHILE  statement");
		}
	}
	
	/**
	 * Searches from the top of the stack for the innermost loop of any kind, skipping IFs, and
	 * jumps to its contLabel. In WHILE ... IF ... CONTINUE the stack holds [WHILE, IF]: position 1
	 * is skipped and the WHILE at 0 is used. Outside any loop, it is reported.
	 */
	private void Parse_CONTINUE_Statement() {
		int             offset;
		boolean     	found = false;
		
		for (offset = stack.size() - 1; offset >= 0 && found == false; offset--) {
			Object    structure;
			
			structure = stack.elementAt(offset);
			if ((structure instanceof WHILE) == true) {
				WHILE data = (WHILE)structure;
				module.JMP(data.contLabel);
				found = true;
			}
			else if ((structure instanceof REPEAT) == true) {
				REPEAT data = (REPEAT)structure;
				module.JMP(data.contLabel);
				found = true;
			}
			else if ((structure instanceof FOR) == true) {
				FOR data = (FOR)structure;
				module.JMP(data.contLabel);
				found = true;
			}
		}
		if (found == false) {
			yyerror("Structure error - Not expecting a CONTINUE  statement");
		}
	}
	
	/**
	 * Uses the same search as CONTINUE but jumps to the loop's breakLabel, which each loop defines
	 * just after its closing code.
	 */
	private void Parse_BREAK_Statement() {
		int     	offset;
		boolean		found = false;
		
		for (offset = stack.size() - 1; offset >= 0 && found == false; offset--) {
			Object    structure;
			
			structure = stack.elementAt(offset);
			if ((structure instanceof WHILE) == true) {
				WHILE data = (WHILE)structure;
				module.JMP(data.breakLabel);
				found = true;
			}
			else if ((structure instanceof REPEAT) == true) {
				REPEAT data = (REPEAT)structure;
				module.JMP(data.breakLabel);
				found = true;
			}
			else if ((structure instanceof FOR) == true) {
				FOR data = (FOR)structure;
				module.JMP(data.breakLabel);
				found = true;
			}
		}
		if (found == false) {
			yyerror("Structure error - Not expecting an BREAK  statement");
		}
	}

	/**
	 * Returns the next identifier's text, or null. A non-identifier token is consumed, not put
	 * back, and the suffix is left for callers to check.
	 */
	String GetVariableName() {
		String          variableName   = null;
		
		if ((GetToken(lookaheadToken) == true)) {
			if (lookaheadToken.tokenType == 2) {
				variableName = inputText.substring(lookaheadToken.tokenStart, lookaheadToken.tokenEnd);
			}
		}
		return variableName;
	}
	
	/**
	 * OPEN #n, s1, s2 pushes a channel number and two string expressions in that order, then emits
	 * the OPEN plug-in call. Like every # statement, it marks the io group as required.
	 */
	private void Parse_OPEN_Statement() {
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		Parse_Expect(",");
		enode = Parse_Expression();
		if (enode.getOperandType() != 4) {
			yyerror("String value expected");
		}
		Parse_Expect(",");
		enode = Parse_Expression();
		if (enode.getOperandType() != 4) {
			yyerror("String value expected");
		}
		module.SYSCALL(PlugIn.OPEN);
	}
	
	/**
	 * CLOSE #n pushes the channel number for the CLOSE call.
	 */
	private void Parse_CLOSE_Statement() {
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		module.SYSCALL(PlugIn.CLOSE);
	}
	
	/**
	 * NOTE #n, v% pushes the channel, then the variable's value, calls NOTE and stores into the
	 * variable, so it must be a plain int variable; arrays are reported.
	 */
	private void Parse_NOTE_Statement() {
		String          variableName;
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		Parse_Expect(",");
		
		variableName = GetVariableName();
		if (variableName != null) {
			if (Parse_IfPresent("(") == true) {
				yyerror("Array not valid here");
			}
			else if (variableName.endsWith("%") == true) {
				module.LDI(variableName);
				module.SYSCALL(PlugIn.NOTE);
				module.STI(variableName);
			}
			else {
				yyerror("Integer variable expected");
			}
		}
		else {
			yyerror("Integer variable expected");
		}
	}
	
	/**
	 * POINT #n, pos takes two int expressions for the POINT call.
	 */
	private void Parse_POINT_Statement() {
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		Parse_Expect(",");
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		
		module.SYSCALL(PlugIn.POINT);
	}
	
	/**
	 * PUT #n, value takes the channel and an int value for PUTBYTE.
	 */
	private void Parse_PUT_Statement() {
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		Parse_Expect(",");
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		
		module.SYSCALL(PlugIn.PUTBYTE);
	}
	
	/**
	 * Works like NOTE but with GETBYTE: GET #n, v% loads v%, calls and stores the result into v%.
	 */
	private void Parse_GET_Statement() {
		String          variableName;
		ENode           enode;
		
		Parse_Expect("#");
		ioModuleFlag = true;
		enode = Parse_Expression();
		if (enode.getOperandType() != 1) {
			yyerror("Integer value expected");
		}
		Parse_Expect(",");
		
		variableName = GetVariableName();
		if (variableName != null) {
			if (Parse_IfPresent("(") == true) {
				yyerror("Array not valid here");
			}
			else if (variableName.endsWith("%") == true) {
				module.LDI(variableName);
				module.SYSCALL(PlugIn.GETBYTE);
				module.STI(variableName);
			}
			else {
				yyerror("Integer variable expected");
			}
		}
		else {
			yyerror("Integer variable expected");
		}
	}
	
	/**
	 * PRINT #n, expr writes one value with the call matching its type; int and real both use
	 * PUTINT. Plain PRINT expr converts the value to a string first and uses PRINT, without
	 * marking the io group. One expression is printed per statement.
	 */
	private void Parse_PRINT_Statement() {
		{
			ENode             enode;
			
			if (Parse_IfPresent("#") == true) {
				ioModuleFlag = true;
				enode = Parse_Expression();
				if (enode.getOperandType() != 1) {
					yyerror("Integer value expected");
				}
				Parse_Expect(",");
				enode = Parse_Expression();
				switch (enode.getOperandType()) {
				case 1:
				case 3:
					module.SYSCALL(PlugIn.PUTINT);
					break;
					
				case 2:
					module.SYSCALL(PlugIn.PUTLONG);
					break;
				
				case 4:
					module.SYSCALL(PlugIn.PUTSTRING);
					break;
					
				default:
					yyerror("Invalid type");
					break;
				}
			}
			else if ((enode = Parse_Expression()) != null) {
				switch (enode.getOperandType()) {
				case 1:
					module.CVTIS();
					break;
					
				case 2:
					module.CVTLS();
					break;
					
				case 3:
					module.CVTFS();
					break;
					
				case 4:
					break;
				}
				
				module.SYSCALL(PlugIn.PRINT);
			}
			else {
				yyerror("Expression missing");			
			}
		}
	}
	
	/**
	 * INPUT #n, v reads by the variable's suffix with GETINT, GETLONG or GETSTRING, loading the
	 * variable first and storing the result; no suffix uses GETINT. INPUT prompt$, v instead calls
	 * INPUT with the prompt string and converts the returned string by suffix: CVTSI, CVTSL,
	 * nothing, or CVTSF.
	 */
	private void Parse_INPUT_Statement() {
		if (Parse_IfPresent("#") == true) {
			ioModuleFlag = true;
			ENode   enode = Parse_Expression();
			if (enode.getOperandType() != 1) {
				yyerror("Integer value expected");
			}
			Parse_Expect(",");
			String variableName = GetVariableName();
			if (variableName != null) {
				if (Parse_IfPresent("(") == true) {
					yyerror("Array not valid here");
				}
				else if (variableName.endsWith("%") == true) {
					module.LDI(variableName);
					module.SYSCALL(PlugIn.GETINT);
					module.STI(variableName);
				}
				else if (variableName.endsWith("#") == true) {
					module.LDL(variableName);
					module.SYSCALL(PlugIn.GETLONG);
					module.STL(variableName);
				}
				else if (variableName.endsWith("$") == true) {
					module.LDS(variableName);
					module.SYSCALL(PlugIn.GETSTRING);
					module.STS(variableName);
				}
				else {
					module.LDI(variableName);
					module.SYSCALL(PlugIn.GETINT);
					module.STI(variableName);
				}
			}
			else {
				yyerror("Variable expected");
			}
		}
		else {
			ENode enode = Parse_Expression();
			if (enode.getOperandType() != 4) {
				yyerror("String value expected");
			}
			Parse_Expect(",");
			String variableName = GetVariableName();
			if (variableName != null) {
				if (Parse_IfPresent("(") == true) {
					yyerror("Array not valid here");
				}
				else {
					module.SYSCALL(PlugIn.INPUT);
					if (variableName.endsWith("%") == true) {
						module.CVTSI();
						module.STI(variableName);
					}
					else if (variableName.endsWith("#") == true) {
						module.CVTSL();
						module.STL(variableName);
					}
					else if (variableName.endsWith("$") == true) {
						module.STS(variableName);
					}
					else {
						module.CVTSF();
						module.STI(variableName);
					}
				}
			}
			else {
				yyerror("Variable expected");
			}
		}
	}
	
	/**
	 * Splits the DATA text into items at commas outside quotes. A backslash makes the next
	 * character literal, and double quotes toggle quoting and are dropped. The text 1,"a,b",c\,d
	 * gives three items: 1, a,b and c,d.
	 */
	private void Parse_DATA_Statement(String text) {
		int             textLength = text.length();
		int             itemStart  = 0;
		int             itemEnd    = 0;
		StringBuffer    sb         = new StringBuffer();
		boolean         quotedFlag = false;
		boolean         escFlag    = false;
		
		for (int i = 0; i < textLength; i++) {
			char    ch = text.charAt(i);
			
			if (escFlag == false && quotedFlag == false && ch == ',') {
				Generate_DATA(sb);
				sb.setLength(0);
			}
			else {
				if (escFlag == true) {
					sb.append(ch);
					escFlag = false;
				}
				else {
					if (ch == '\\') {
						escFlag = true;
					}
					else if (ch == '"') {
						quotedFlag = !quotedFlag;
					}
					else {
						sb.append(ch);
					}
				}
				
				// The last item is emitted at the final character, so a trailing comma adds no
				// empty item, and empty text adds none. An unclosed quote or a trailing backslash
				// is reported, but the item is still emitted.
				if (i == textLength - 1) {
					if (quotedFlag == true) {
						yyerror("Unexpected end of DATA statement - quoted");
					}
					if (escFlag == true) {
						yyerror("Unexpected end of DATA statement - escaped");
					}
					Generate_DATA(sb);
					sb.setLength(0);
				}
			}
		}
	}
	
	/**
	 * Each item is stored as a length byte followed by one byte per character, keeping only the
	 * low 8 bits of each char, so the item AB becomes 2, 65, 66. An item of 256 or more characters
	 * is reported and nothing is stored.
	 */
	private void Generate_DATA(StringBuffer sb) {
		int     len = sb.length();
		
		if (len < 256) {
			module.AppendData(len);
			
			for (int i = 0; i < len; i++) {
				module.AppendData(sb.charAt(i) & 0xff);
			}
		}
		else {
			yyerror("DATA item too large");
		}
	}
	
	/**
	 * Declares each identifier in LOCAL or GLOBAL name, name, ... in the module. A non-identifier
	 * is reported, but the list continues if a comma follows; the first token that isn't a comma
	 * ends it.
	 */
	private void Parse_VariableList(boolean globalFlag) {
		for (;;) {
			if (GetToken(token) == true) {
				switch (token.tokenType) {
				case 2:
					{
						String  variableName = inputText.substring(token.tokenStart, token.tokenEnd);
						if (globalFlag == true) {
							module.GlobalVariable(variableName);
						}
						else {
							module.LocalVariable(variableName);
						}
					}
					break;
					
				default:
					yyerror("Identifier expected");
					break;
				}
			}
			else {
				yyerror("Identifier expected");
			}
			if (Parse_IfPresent(",") != true) {
				break;
			}
		}
	}
}
