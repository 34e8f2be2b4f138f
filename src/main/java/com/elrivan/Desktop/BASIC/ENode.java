/*
 * Turns an infix expression into stack-machine code by reducing operators by precedence while
 * checking operand types. The parser feeds operands through AddOperand and operators through
 * AddOpcode. Each operand's type goes on a type stack, and each operator waits on an opcode stack
 * together with a priority. GenerateCode pops one operator, pops its operand types, reconciles
 * them through Coerce and emits the typed instruction through parser.module. Flush reduces
 * whatever is left, after which getOperandType gives the expression's single result type; errors
 * go to parser.yyerror and yield TYPE_VOID, which then flows into later checks.
 */
package com.elrivan.Desktop.BASIC;

class ENode 
{
	/**
	 * Type codes kept on typeStack; TYPE_VOID marks an absent or failed type, and Coerce returns
	 * it for most incompatible pairs.
	 */
	public static final int TYPE_VOID = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_LONG = 2;
	public static final int TYPE_REAL = 3;
	public static final int TYPE_STRING = 4;
	
	
	
	/**
	 * Opcode codes start at 1; a 0 or any unlisted value reaches the "Invalid Opcode" branch of
	 * GenerateCode.
	 */
	public static final int OPCODE_MUL = 1;
	public static final int OPCODE_DIV = 2;
	public static final int OPCODE_MOD = 3;	
	public static final int OPCODE_ADD = 4;
	public static final int OPCODE_SUB = 5;
	public static final int OPCODE_NEG = 6;
	public static final int OPCODE_EQ = 7;
	public static final int OPCODE_NE = 8;
	public static final int OPCODE_LT = 9;
	public static final int OPCODE_LE = 10;
	public static final int OPCODE_GT = 11;
	public static final int OPCODE_GE = 12;
	public static final int OPCODE_NOT = 13;
	public static final int OPCODE_AND = 14;
	public static final int OPCODE_OR = 15;
	public static final int OPCODE_XOR = 16;

	private Parser parser;
	/**
	 * The three stacks hold 16 entries each with no bounds check, so an expression that leaves
	 * more than 16 pending operand types or operators throws ArrayIndexOutOfBoundsException.
	 */
	private int[] typeStack = new int[16];
	private int[] opcodeStack = new int[16];
	/**
	 * priorStack runs in step with opcodeStack: entry i is the offPrior that came with
	 * opcodeStack[i], and both share opcodeSP.
	 */
	private int[] priorStack = new int[16];
	/**
	 * Both stack pointers index the top entry, so -1 means empty.
	 */
	private int typeSP;
	private int opcodeSP;
	int type;
	
	ENode(Parser p)
	{
		type = TYPE_VOID;
		parser = p;
		typeSP = -1;
		opcodeSP = -1;
	}
	/**
	 * Reconciles two operand types whose values are already on the emitted stack, with the right
	 * operand on top. When the types differ, it emits conversions that widen the integer side, so
	 * integer paired with long or real becomes long or real. Long with real, and any string with a
	 * number, are reported as errors. Equal types return unchanged with nothing emitted, so the
	 * same-type cases inside the switch cannot be reached.
	 */
	private int Coerce(int left, int right)
	{
		int result;
		if(left != right)
		{
			switch(left)
			{
				case TYPE_VOID:
				{
					parser.yyerror("Invalid type conversion");
					result = TYPE_VOID;
					break;
				}
				case TYPE_INTEGER:
				{
					switch(right)
					{
						case TYPE_VOID:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
							break;
						case TYPE_INTEGER:
							result = TYPE_INTEGER;
							break;
						case TYPE_LONG:
							// For an integer left and a long right, emits CVTIL then SWAPL and
							// reports the pair as long.
							parser.module.CVTIL();
							parser.module.SWAPL();
							result = TYPE_LONG;
							break;
						case TYPE_REAL:
							// The integer left lies under the real right, so it is swapped to the
							// top, converted with CVTIF and swapped back, keeping the operand
							// order the operator expects.
							parser.module.SWAPI();
							parser.module.CVTIF();
							parser.module.SWAPI();
							result = TYPE_REAL;
							break;
						case TYPE_STRING:
							parser.yyerror("Cannot mix integers and strings");
							result = TYPE_VOID;
							break;
						default:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
					}
					break;
				}
				case TYPE_LONG:
				{
					switch(right)
					{
						case TYPE_VOID:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
							break;
						case TYPE_INTEGER:
							// Here the integer is the right operand, already on top, so a single
							// conversion suffices.
							parser.module.CVTIL();
							result = TYPE_LONG;
							break;
						case TYPE_LONG:
							parser.yyerror("Internal Error");
							result = TYPE_VOID;
							break;
						case TYPE_REAL:
							parser.yyerror("Cannot mix long and real");
							result = TYPE_VOID;
							break;
						case TYPE_STRING:
							parser.yyerror("Cannot mix long and strings");
							result = TYPE_VOID;
							break;
						default:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
					}
					break;
				}
				case TYPE_REAL:
				{
					switch(right)
					{
						case TYPE_VOID:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
							break;
						case TYPE_INTEGER:
							parser.module.CVTIF();
							result = TYPE_REAL;
							break;
						case TYPE_LONG:
							parser.yyerror("Cannot mix real and long");
							result = TYPE_VOID;
							break;
						case TYPE_REAL:
							parser.yyerror("Internal Error");
							result = TYPE_VOID;
							break;
						case TYPE_STRING:
							parser.yyerror("Cannot mix real and strings");
							result = TYPE_VOID;
							break;
						default:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
					}
					break;
				}
				case TYPE_STRING:
				{
					switch(right)
					{
						case TYPE_VOID:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
							break;
						case TYPE_INTEGER:
							parser.yyerror("Cannot mix integer and strings");
							// With a string on the left the error is reported but TYPE_STRING is
							// returned, whereas an integer left with a string right returns
							// TYPE_VOID.
							result = TYPE_STRING;
							break;
						case TYPE_LONG:
							parser.yyerror("Cannot mix long and strings");
							result = TYPE_STRING;
							break;
						case TYPE_REAL:
							parser.yyerror("Cannot mix real and strings");
							result = TYPE_STRING;
							break;
						case TYPE_STRING:
							parser.yyerror("Internal Error");
							result = TYPE_VOID;
							break;
						default:
							parser.yyerror("Invalid type conversion");
							result = TYPE_VOID;
					}
					break;
				}
				default:
				{
					parser.yyerror("Invalid type conversion");
					result = TYPE_VOID;
				}
			}
		}
		else
			result = left;
		return result;
	}
	/**
	 * Pops the top pending operator and emits code for it; callers must ensure opcodeSP >= 0,
	 * since an empty opcode stack would index -1. Binary operators pop right then left, coerce
	 * them, emit the instruction matching the result type and push the result type back, so two
	 * entries become one. With too few operands, a message is printed to standard output and the
	 * operator is dropped, leaving the type stack unchanged.
	 */
	void GenerateCode()
	{
		int opcode, left, right, result;
		
		opcode = opcodeStack[opcodeSP--];
		switch(opcode)
		{
			case OPCODE_MUL:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.MULI();
							break;
						case TYPE_LONG:
							parser.module.MULL();
							break;
						case TYPE_REAL:
							parser.module.MULF();
							break;
						// The failed type is still pushed, so the operand count stays consistent
						// and later operators see TYPE_VOID and report their own error.
						default:
							parser.yyerror("Invalid types for multiplication");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_DIV:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.DIVI();
							break;
						case TYPE_LONG:
							parser.module.DIVL();
							break;
						case TYPE_REAL:
							parser.module.DIVF();
							break;
						default:
							parser.yyerror("Invalid types for division");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			// MOD, like AND, OR, XOR and NOT, accepts only integer and long; a real pair coerces
			// without error but then falls to the error branch.
			case OPCODE_MOD:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.MODI();
							break;
						case TYPE_LONG:
							parser.module.MODL();
							break;
						default:
							parser.yyerror("Invalid types for MOD");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_ADD:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.ADDI();
							break;
						case TYPE_LONG:
							parser.module.ADDL();
							break;
						case TYPE_REAL:
							parser.module.ADDF();
							break;
						// Addition is the only arithmetic operator with a string case.
						case TYPE_STRING:
							parser.module.ADDS();
							break;
						default:
							parser.yyerror("Invalid types for addition");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_SUB:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.SUBI();
							break;
						case TYPE_LONG:
							parser.module.SUBL();
							break;
						case TYPE_REAL:
							parser.module.SUBF();
							break;
						default:
							parser.yyerror("Invalid types for subtraction");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			// Unary operators need one operand and apply no coercion; the type is popped and
			// pushed back unchanged.
			case OPCODE_NEG:
			{
				if(typeSP >= 0)
				{
					left = typeStack[typeSP--];
					result = left;
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.NEGI();
							break;
						case TYPE_LONG:
							parser.module.NEGL();
							break;
						case TYPE_REAL:
							parser.module.NEGF();
							break;
						default:
							parser.yyerror("Invalid types for negation");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			// Comparisons emit a typed compare followed by a test instruction and always push
			// TYPE_INTEGER, whatever the operand type, so comparing two strings yields an integer.
			// The test is emitted even when the compare was rejected.
			case OPCODE_EQ:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TEQ();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_NE:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TNE();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}					
			case OPCODE_LT:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TLT();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_LE:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TLE();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}					
			case OPCODE_GT:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TGT();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}					
			case OPCODE_GE:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.CMPI();
							break;
						case TYPE_LONG:
							parser.module.CMPL();
							break;
						case TYPE_REAL:
							parser.module.CMPF();
							break;
						case TYPE_STRING:
							parser.module.CMPS();
							break;
						default:
							parser.yyerror("Invalid types for comparision");
					}
					parser.module.TGE();
					typeStack[++typeSP] = TYPE_INTEGER; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}				
			case OPCODE_NOT:
			{
				if(typeSP >= 0)
				{
					left = typeStack[typeSP--];
					result = left;
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.NOTI();
							break;
						case TYPE_LONG:
							parser.module.NOTL();
							break;
						default:
							parser.yyerror("Invalid types for NOT");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}					
			case OPCODE_AND:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.ANDI();
							break;
						case TYPE_LONG:
							parser.module.ANDL();
							break;
						default:
							parser.yyerror("Invalid types for AND Operation");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}					
			case OPCODE_OR:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.ORI();
							break;
						case TYPE_LONG:
							parser.module.ORL();
							break;
						default:
							parser.yyerror("Invalid types for OR Operation");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			case OPCODE_XOR:
			{
				if(typeSP >= 1)
				{
					right = typeStack[typeSP--];
					left = typeStack[typeSP--];
					result = Coerce(left, right);
					switch(result)
					{
						case TYPE_INTEGER:
							parser.module.EORI();
							break;
						case TYPE_LONG:
							parser.module.EORL();
							break;
						default:
							parser.yyerror("Invalid types for XOR Operation");
					}
					typeStack[++typeSP] = result; 					
				}
				else
					System.out.println("Insufficient items on stack");
				break;
			}
			default:
				System.out.println("Invalid Opcode");
		}
	}
	/**
	 * Records the type of an operand whose code the caller has already emitted; no code is
	 * generated here.
	 */
	void AddOperand(int type)
	{
		typeStack[++typeSP] = type;
	}
	/**
	 * Before pushing, reduces every waiting operator whose stored offPrior is at least the new
	 * onPrior, so equal or higher priorities are emitted first. With, say, 4 for + and - and 5 for
	 * *, "a - b + c" reduces SUB when ADD arrives (4 >= 4), giving left-to-right order. "a + b *
	 * c" keeps ADD waiting (4 < 5), so MUL is emitted first at Flush. An offPrior below onPrior
	 * makes an operator right-associative, since the next one with that onPrior will not reduce
	 * it.
	 */
	void AddOpcode(int opcode, int onPrior, int offPrior)
	{
		while(opcodeSP >= 0 && priorStack[opcodeSP] >= onPrior)
			GenerateCode();
		opcodeStack[++opcodeSP] = opcode;
		priorStack[opcodeSP] = offPrior;
	}
	/**
	 * Emits all remaining operators, most recent first; it must run before getOperandType so that
	 * the type stack is reduced to one entry.
	 */
	void Flush()
	{
		while(opcodeSP >= 0)
			GenerateCode();
	}
	/**
	 * Returns TYPE_VOID for an empty expression and the single result type otherwise; more than
	 * one leftover type is reported, but the top one is still returned.
	 */
	int getOperandType()
	{
		int result;
		if(typeSP < 0)
		{
			result = TYPE_VOID;
		}
		else if(typeSP == 0)
		{
			result = typeStack[typeSP];
		}
		else
		{
			parser.yyerror("Internal Error - Operand stack should contain exactly one operand");
			result = typeStack[typeSP];
		}
		return result;
	}
}
