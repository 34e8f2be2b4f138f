/*
 * Compiles a textual ring-tone melody into a hex string of packed bits, using a table-driven
 * shift-reduce parser whose rule actions append fixed-width bit fields. Parse runs the stored
 * melody through a Scanner into yyparse twice: the first pass only counts commands, and the second
 * writes that count into the header and produces the output. Rule actions call addBits, which
 * packs fields most significant bit first into whole bytes and appends each byte as two hex digits
 * to hexSB; flushBits zero-pads to a byte boundary. Any yyerror call during the second pass, from
 * a syntax error or an out-of-range value, makes Parse return null instead of the hex string.
 */
package com.elrivan.Desktop.NokiaRingToneParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * All parser and encoder state lives in instance fields: Parse resets the encoder fields and
 * yyparse resets the stack fields, so each call to Parse starts again from the stored melody.
 */
public class ParserTab
{
  // constants
  public final static int VOLUME=257;
  public final static int TEMPO=258;
  public final static int NOTE=259;
  public final static int OCTAVE=260;
  public final static int STYLE=261;
  public final static int IVAL=262;
  // member variables
  private int nerrors = 0;
  /**
   * Command count written into the header's 8-bit field: 0 during the first pass, and the first
   * pass's instrCount during the second; it fits that field only for 0..255 commands.
   */
  private int ninstr = 0;
  /**
   * Commands reduced so far in the current pass, raised by rules 3 and 4 and compared with ninstr
   * by rule 2.
   */
  private int instrCount = 0;
  /**
   * Output text, two lowercase hex digits per completed byte in write order; Parse replaces it
   * before each pass.
   */
  private StringBuffer hexSB = new StringBuffer();
  /**
   * Duration fields written after every note-letter command: those of the last NOTE command, 0
   * (a whole note) before any; Parse resets both to 0 before each pass.
   */
  private int dur1 = 0, dur2 = 0;
  /**
   * Bit accumulator: the low nbits bits of bits have been written but not yet emitted. Between
   * addBits calls nbits stays in 0..7, and the higher bits of bits are stale and ignored.
   */
  private int bits = 0, nbits = 0;

	/*-------------------------------------------------------------
	 * B I T   S T R E A M   M A N A G E M E N T
	 *-------------------------------------------------------------
	 */

  /** Flush unwritten bits to stream
   */
  void flushBits() {
    // flush last partial word.
    if (nbits > 0) {
      // Pads with 8-nbits zero bits. For example, nbits 3 gets 5 zeros, which completes exactly
      // one byte and leaves nbits at 0.
      addBits(8-nbits, 0);       // should force flush
    };
  }

  /**
   * Appends the low n bits of b, most significant first, and emits at most one byte per call. That
   * is enough because every caller passes n of 8 or less, which keeps nbits below 16. b is ORed in
   * unmasked, so it must already fit in n bits or it overwrites earlier pending bits. Example:
   * addBits(3,5), addBits(4,7) and addBits(3,1) leave 1010111001 pending (10 bits), so the byte
   * 10101110 is emitted as "ae" and nbits drops to 2.
   */
  void addBits(int n, int b) {
    bits = (bits << n) | b;
    nbits += n;
    if (nbits >= 8) {
      // Takes the 8 oldest pending bits, which sit just above the nbits-8 newest ones; shifting
      // left drops bits past the top of the int, but only the low nbits bits matter.
      int bValue = (bits >> (nbits-8)) & 0xff;
      nbits -= 8;
      // Pads values below 16 so every byte yields exactly two hex digits; for example, 5 becomes
      // "05".
      if (bValue < 16) {
        hexSB.append("0");
      }
      hexSB.append(Integer.toHexString(bValue));
    }
  }



  /**
   * Static, so setting it turns on the System.err trace for every instance.
   */
  public static boolean yydebug = false;        //do I want debug output?
  /**
   * State reached after program and end of input; a shift into this state accepts the input
   * instead of pushing it.
   */
  final static int YYFINAL=39;
  /**
   * Marker for no entry. In yypact it means the state acts without reading a lookahead; in yytable
   * it means an error.
   */
  final static int YYFLAG=-32768;
  /**
   * Symbol number of the first nonterminal, program; subtracting it indexes yypgoto and yydefgoto
   * by nonterminal.
   */
  final static int YYNTBASE=20;


  /**
   * Maps external token codes 0..262 (single characters plus the codes above) to internal symbol
   * numbers. YYTRANSLATE guards the upper bound, and yyparse turns codes of 0 or less into end of
   * input before indexing.
   */
  final static short yytranslate[]={0,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 11, 2, 2, 2, 2, 2,
    2, 2, 2, 9, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 10, 12, 14, 15, 16, 17,
    18, 2, 2, 2, 2, 2, 2, 2, 2, 19,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 13, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 1, 3, 4, 5, 6,
    7, 8};


    /**
     * yyprhs, yyrhs and yyrline serve only the debug trace: yyprhs[r] is where rule r's right-hand
     * symbols start in yyrhs, each run ending at 0, and yyrline labels the rule in the trace.
     */
    final static short yyprhs[]={0,
        0, 1, 4, 7, 9, 12, 15, 22, 25, 28,
        30, 33, 36, 38, 40, 43, 46, 48, 51, 54,
        56, 58, 61, 64, 66, 69, 72
    };


    final static short yyrhs[]={-1,
        21, 22, 0, 22, 23, 0, 23, 0, 3, 8,
        0, 4, 8, 0, 5, 8, 9, 8, 9, 8,
        0, 6, 8, 0, 7, 8, 0, 10, 0, 10,
        11, 0, 12, 13, 0, 12, 0, 14, 0, 14,
        11, 0, 15, 13, 0, 15, 0, 15, 11, 0,
        16, 13, 0, 16, 0, 17, 0, 17, 11, 0,
        18, 13, 0, 18, 0, 18, 11, 0, 10, 13,
        0, 19, 0
    };


    final static short
            yyrline[]={0,
            51, 73, 83, 87, 93, 103, 113, 134, 144, 154,
            161, 168, 175, 183, 190, 197, 204, 211, 218, 225,
            232, 239, 246, 253, 260, 267, 274
    };


    /**
     * Printable symbol names indexed by internal symbol number; the trailing null fills index 24,
     * the number YYTRANSLATE gives to codes above 262.
     */
    final static String yytname[]={"$","error","$undefined.","VOLUME","TEMPO","NOTE",
            "OCTAVE","STYLE","IVAL","','","'A'","'#'","'B'","'b'","'C'","'D'","'E'","'F'",
            "'G'","'P'","program","@1","command_list","command",null};

    /* Left-hand symbol of each rule */
    final static short yyr1[]={0,
        21, 20, 22, 22, 23, 23, 23, 23, 23, 23,
        23, 23, 23, 23, 23, 23, 23, 23, 23, 23,
        23, 23, 23, 23, 23, 23, 23
    };

    /* Number of symbols on the right-hand side of each rule */
    final static short yyr2[]={0,
        0, 2, 2, 1, 2, 2, 6, 2, 2, 1,
        2, 2, 1, 1, 2, 2, 1, 2, 2, 1,
        1, 2, 2, 1, 2, 2, 1
    };

    /* YYDEFACT[S] -- default rule to reduce with in state s when YYTABLE
       doesn't specify something else to do.  Zero means the default is an
       error. */
    final static short yydefact[]={1,
        0, 0, 0, 0, 0, 0, 10, 13, 14, 17,
        20, 21, 24, 27, 2, 4, 5, 6, 0, 8,
        9, 11, 26, 12, 15, 18, 16, 19, 22, 25,
        23, 3, 0, 0, 0, 7, 0, 0, 0
    };

    /**
     * Default goto state per nonterminal (symbol minus YYNTBASE), used when yypgoto and yycheck
     * give no specific entry.
     */
    final static short yydefgoto[]={37,
        1, 15, 16
    };

    /**
     * Per-state base offset into yytable and yycheck for the lookahead symbol; YYFLAG means the
     * state uses yydefact without reading a token.
     */
    final static short yypact[]={-32768,
        -3, 2, 13, 14, 15, 16, -5, -8, 17, 6,
        12, 18, 7, -32768, -3, -32768, -32768, -32768, 21, -32768,
        -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768,
        -32768, -32768, 19, 22, 24, -32768, 26, 33, -32768
    };

    /**
     * Per-nonterminal base offset; after a reduction it is added to the exposed state to look up
     * the goto state in yytable.
     */
    final static short yypgoto[]={-32768,
        -32768, -32768, 20
    };


    /**
     * Last valid index of yytable and yycheck; any offset outside 0..YYLAST falls back to the
     * default tables.
     */
    final static int YYLAST=35;


    /**
     * Packed action and goto entries. In an action lookup, a positive value shifts to that state,
     * a negative one reduces by the negated rule number, and 0 or YYFLAG is an error.
     */
    final static short yytable[]={2,
        3, 4, 5, 6, 24, 22, 7, 23, 8, 17,
        9, 10, 11, 12, 13, 14, 26, 30, 27, 31,
        18, 19, 20, 21, 28, 38, 34, 25, 29, 33,
        35, 36, 39, 0, 32
    };

    /**
     * Entry k of yytable is valid only if yycheck[k] equals the symbol (for actions) or the
     * exposed state (for gotos) that produced k; this lets the rows of different states share
     * yytable.
     */
    final static short yycheck[]={3,
        4, 5, 6, 7, 13, 11, 10, 13, 12, 8,
        14, 15, 16, 17, 18, 19, 11, 11, 13, 13,
        8, 8, 8, 8, 13, 0, 8, 11, 11, 9,
        9, 8, 0, -1, 15
    };


    /**
     * When true, a syntax error may produce a message listing the expected tokens, if there are
     * fewer than five, instead of the plain message.
     */
    public static boolean YYERROR_VERBOSE = false;

    /**
     * Labels for the switch in yyparse, which emulates jumps: a YYGoto exception or an assignment
     * to gotoLabel picks the next label. Labels of 100 or more end the loop, and yyparse returns
     * the label minus 100.
     */
    static final int fall_through = 0;
    static final int yynewstate = 1;
    static final int yybackup = 2;
    static final int yydefault = 3;
    static final int yyreduce = 4;
    static final int yyerrlab = 5;
    static final int yyerrlab1 = 6;
    static final int yyerrdefault = 7;
    static final int yyerrpop = 8;
    static final int yyerrhandle = 9;
    static final int return_label = 100;
    static final int YYACCEPT_label = 100;
    static final int YYABORT_label = 101;
    static final int YYERROR_label = 6;
    static final int YYFAIL_label = 5;

    /**
     * yychar value meaning no lookahead is held, so the next yybackup reads one.
     */
    static final int YYEMPTY = -2;
    static final int YYEOF = 0;

    /**
     * Internal and external numbers of the error token; yyerrhandle looks for a shift on YYTERROR.
     */
    static int YYTERROR = 1;
    static int YYERRCODE = 256;

    int   yychar;      /* The look-ahead symbol.                    */
    /**
     * Pushed onto yyvs by every shift. Rule actions 5 to 9 cast IVAL slots to Integer, so an IVAL
     * token must leave an Integer here.
     */
    Object yylval;     /* Semantic value of the look-ahead symbol.  */

    /**
     * YYTRANSLATE(YYLEX) -- Bison token number corresponding to YYLEX.
     */
    int YYTRANSLATE(int yylex)

    {
        // Codes above 262 become 24, the index of the null entry in yytname. Only positive codes
        // arrive here, because yyparse maps 0 or below to end of input first.
        return ((yylex) <= 262 ? yytranslate[(yylex)] : 24);
    }

    /** Leave error-recovery mode.
     */
    void yyerrok () {
        yyerrstatus = 0;
    }

    void yyclearin () {
        yychar = YYEMPTY;
    }


    /** Accept the input. */
    void YYACCEPT () throws YYGoto {
        // Thrown and caught inside yyparse's loop, which takes the label and exits with 0.
        throw new YYGoto (return_label);
    }


    /** Abort. */
    void YYABORT () throws YYGoto {
        throw new YYGoto (YYABORT_label);
    }

    /** Enter error recovery without reporting an error.
     */
    void YYERROR () throws YYGoto {
        throw new YYGoto(YYERROR_label);
    }

    /** Jump to the error label, which reports a parse error.
     */
    void YYFAIL () throws YYGoto {
        throw new YYGoto (YYFAIL_label);
    }

    /** True when parser is recovering from an error especially.
     * See YYERROR and yyerrok for further information.
     */
    boolean YYRECOVERING () {
        return yyerrstatus != 0;
    }

    /** Replace the look-ahead token and retry, if only one symbol was reduced.
     */
    void YYBACKUP(int token, Object value) throws YYGoto  {
        if (yychar == YYEMPTY && yylen == 1) {
            yychar = (token);
            yylval = (value);
            yychar1 = YYTRANSLATE (yychar);
            YYPOPSTACK ();
            throw new YYGoto(yybackup);
        } else {
            yyerror ("syntax error: cannot back up");
            throw new YYGoto(YYERROR_label);
        }
    }

    /**
     * Location attached to each shifted token; a shift stores this same object, not a copy, into
     * yyls.
     */
    YYLTYPE yylloc = new YYLTYPE ();

    int   yynerrs;     /* No. of syntax error has been happened.    */

    /**
     * Initial size of the three parse stacks and the cap they may double up to; both are static
     * and shared by all instances.
     */
    public static int YYINITDEPTH = 200;
    public static int YYMAXDEPTH = 10000;

    int   yystate; /* Machine states.                           */
    int   yyn;     /* State table and token translation number. */

    short[] yyss;  /* State stack.                              */
    int yyssp;     /* Pointer to state stack.                   */
    Object[] yyvs; /* Semantic value stack.                     */
    int yyvsp;     /* Pointer to semantic value stack.          */
    YYLTYPE[] yyls; /* Location stack.                          */
    int yylsp;     /* Pointer to location stack.                */

    /**
     * Set to 3 on a syntax error and reduced by each later shift; while it is non-zero, new syntax
     * errors are not reported or counted.
     */
    int   yyerrstatus; /* Recovering state. 0: -error. 3:-discard */
    /* Token refered by YYCHAR, this code is for YYCHAR.  */
    int   yychar1;
    int yystacksize;

    Object yyval;   /* Data of semantic value for action rules.  */
    int   yylen;   /* Length of the rule being reduced.         */

    private Scanner scanner;
    private String melody;

    /**
     * Drops one entry from the value, state and location stacks together, keeping them aligned.
     */
    void YYPOPSTACK() {
        yyvsp--;
        yyssp--;
        yylsp--;
    }

    /**
     * Runs the parser over tokens from yylex until it accepts, aborts or fails, running the rule
     * actions as it reduces. It returns 0 on accept, 1 on abort or unrecoverable error, and 2 when
     * the stacks would exceed YYMAXDEPTH; Parse ignores this value.
     */
    public int yyparse()
    {
        // Read once per parse, so changing yydebug during a parse takes effect only on the next
        // run.
        final boolean YYDEBUG  = yydebug;

        yychar1 = 0;

        /*  Get ready for stack; */
        yystacksize = YYINITDEPTH;
        yyss= new short [yystacksize];
        yyvs = new Object[yystacksize];
        yyls = YYLTYPE.alloc (yystacksize);

        if (YYDEBUG) System.err.println("Starting parse");
        yystate = 0;
        yyerrstatus = 0;
        yynerrs = 0;
        yychar = YYEMPTY;         /* Cause a token to be read.  */
        // The state stack starts empty (-1), while the value and location stacks keep an unused
        // slot 0. After each push, yyvs[k] therefore holds the value of the symbol that led to
        // state yyss[k].
        yyssp = -1;
        yylsp = 0;
        yyvsp = 0;

        int  gotoLabel = yynewstate;  /* entry point for GOTO. */

        // Each iteration runs one label's case, falling through cases as jumps would; a YYGoto
        // thrown inside sets the next label through the catch.
        while (gotoLabel < return_label) {
            try {
                switch (gotoLabel) {
                case yynewstate:
                    yyss[++yyssp] = (short)yystate;
                    // Grows the stacks before they are full, so the next push has room.
                    if (yyssp >= yystacksize - 1) {
                        Object[] yyvs1 = yyvs;
                        short[] yyss1 = yyss;
                        YYLTYPE[] yyls1 = yyls;
                        int size = yyss.length;

                        /* refuse to double stack size if it's already too big */
                        if (yystacksize >= YYMAXDEPTH) {
                            yyerror("parser stack overflow");

                            /*  close parser immediately */
                            return 2;
                        }

                        // Doubles up to the cap: from 200 the sizes go 400, 800 and so on up to
                        // 6400, then 12800 is cut to 10000. Once the size is 10000, the next
                        // overflow returns 2.
                        yystacksize *= 2;
                        if (yystacksize > YYMAXDEPTH) yystacksize = YYMAXDEPTH;

                        yyss = new short[yystacksize];
                        System.arraycopy(yyss1, 0, yyss, 0, size);

                        yyvs = new Object[yystacksize];
                        System.arraycopy(yyvs1, 0, yyvs, 0, size);

                        yyls = YYLTYPE.alloc(yystacksize);
                        System.arraycopy(yyls1, 0, yyls, 0, size);

                        yyssp = size-1;
                        yyvsp = size-1;
                        yylsp = size-1;

                        if (YYDEBUG) {
                            System.err.println("Stack size increased to "+
                                    yystacksize);
                        }
                        if (yyssp >= yystacksize - 1) return 1;
                    }
                    /* falls through */

                case yybackup:
                    /* Do appropriate processing given the current state.  */
                    if (YYDEBUG) System.err.println("Entering state "+yystate);

                    /* First try to decide what to do without reference to lookahead token.  */

                    yyn = yypact[yystate];
                    // Example: state 0 has YYFLAG, so its default rule 1 (from yydefact[0]) is
                    // reduced before any token is read, and that writes the header.
                    if (yyn == YYFLAG) {
                        gotoLabel = yydefault;
                        continue;
                    }

                    /* Not known => get a lookahead token if don't already have one.  */

                    /* yychar is either YYEMPTY or YYEOF
                     or a valid token in external form.  */

                    if (yychar == YYEMPTY) {
                        if (YYDEBUG) System.err.print("Reading a token: ");
                        yychar = yylex();
                    }

                    /* Convert token to internal form (in yychar1) for indexing tables with */

                    if (yychar <= 0) /* This means end of input. */ {
                        // Every end-of-input code (0 or below) becomes symbol 0, and yychar is
                        // pinned to YYEOF so yylex is not called again.
                        yychar1 = 0;
                        yychar = YYEOF;		/* Don't call YYLEX any more */

                        if (YYDEBUG) System.err.println("Now at end of input.");
                    } else {
                        yychar1 = YYTRANSLATE(yychar);

                        if (YYDEBUG) {
                            System.err.println("Next token is "+yychar+" ("+
                                    yytname[yychar1]);
                            YYPRINT(System.err, yychar, yylval);
                            System.err.println(")");
                        }
                    }

                    // yypact gives the row base. Adding the symbol and confirming with yycheck
                    // tells whether this state has an explicit action for that symbol; otherwise
                    // the default rule applies.
                    yyn += yychar1;
                    if (yyn < 0 || yyn > YYLAST || yycheck[yyn] != yychar1) {
                        gotoLabel = yydefault;
                        continue;
                    }

                    yyn = yytable[yyn];		/* yyn is what to do for this token type in this state.*/

                    /*	 Negative => reduce, -yyn is rule number.
                            Positive => shift, yyn is new state.
			     New state is final state => don't bother to shift,
			     just return success.
			     0, or most negative number => error.  */

                    if (yyn < 0) {
                        if (yyn == YYFLAG) {
                            gotoLabel = yyerrlab;
                            continue;
                        }
                        yyn = -yyn;
                        gotoLabel = yyreduce;
                        continue;
                    } else if (yyn == 0) {
                        gotoLabel = yyerrlab;
                        continue;
                    }

                    // Acceptance happens when a shift would enter YYFINAL, so the final state is
                    // never pushed.
                    if (yyn == YYFINAL) {
                        YYACCEPT();
                    }

                    /*	Shift the lookahead token.  */

                    if (YYDEBUG) {
                        System.err.print("Shifting token "+yychar+" ("+
                                yytname[yychar1]+"), ");
                    }

                    /* Discard the token being shifted unless it is eof. */
                    if (yychar != YYEOF)
                        yychar = YYEMPTY;

                    // The value and location stacks are pushed here and the state at yynewstate,
                    // which keeps all three aligned.
                    yyvs[++yyvsp] = yylval;
                    yyls[++yylsp] = yylloc;

                    /* count tokens shifted since error; after three, turn off error status.  */
                    if (yyerrstatus != 0) --yyerrstatus;

                    yystate = yyn;
                    gotoLabel = yynewstate;
                    continue;

                case yydefault:

                    /* Do the default action for the current state.  */
                    yyn = yydefact[yystate];
                    // A zero default means no rule can be reduced here with this lookahead, which
                    // is a syntax error.
                    if (yyn == 0) {
                        gotoLabel = yyerrlab;
                        continue;
                    }
                    /* falls through */

                case yyreduce:
                    /* Reduce by rule yyn. */
                    yylen = yyr2[yyn];
                    // The default result is the first right-hand symbol's value; for empty rules,
                    // yyval keeps whatever the previous reduction left, which no action here
                    // reads.
                    if (yylen > 0) yyval = yyvs[yyvsp+1-yylen];
                    /* implement default value of the action */

                    if (YYDEBUG) {
                        /* Print the symbols being reduced, and their result.  */
                        System.err.print("Reducing via rule "+yyn+
                                " (line "+yyrline[yyn]+"), ");

                        for (int i = yyprhs[yyn]; yyrhs[i] > 0; i++) {
                            System.err.print (yytname[yyrhs[i]]+" ");
                        }
                        System.err.println (" -> %s"+yytname[yyr1[yyn]]);
                    }
                    // Placeholder label that aborts if reached; the code after the action switch
                    // replaces it with yynewstate.
                    gotoLabel = fall_through;

                    switch (yyn) {
                    // Rule 1 is the empty mid-rule action before command_list, reduced in state 0
                    // before the first token, so the header precedes the bits of every command. It
                    // emits one byte, then 7 bits padded by flushBits to a second byte, then 35
                    // bits: four more bytes plus 3 bits pending, so the first command starts
                    // mid-byte.
                    case 1:
                        /* header written before the command list */
                        addBits(8, 2);
                        addBits(7, 37);
                        flushBits();
                        addBits(7, 29);
                        addBits(3, 2);
                        addBits(8, 1);
                        addBits(3, 0);
                        addBits(2, 0);
                        addBits(4, 0);
                        // In the first pass ninstr is 0, so this byte is correct only in the
                        // second pass.
                        addBits(8, ninstr);
                        break;
                    case 2:
                        /* pad to a byte boundary and terminate */
                        flushBits();
                        addBits(8, 0);
                        // In the first pass ninstr is 0, so any non-empty melody reports this
                        // error there; Parse resets nerrors before the second pass, which discards
                        // it.
                        if (instrCount != ninstr) {
                            yyerror("Inconsistent instruction count");
                        }
                        break;
                    case 3:
                        // Each reduction of a command into command_list counts one command, so
                        // after a full pass instrCount equals the number of commands.
                        instrCount++;
                        break;
                    case 4:
                        instrCount++;
                        break;
                    case 5: {
                        /* VOLUME IVAL */
                        int ival = (Integer) yyvs[yyvsp];
                        if (ival < 0 || ival > 15) {
                            yyerror("Volume must be 0..15");
                        }
                        // 7 bits: a 3-bit command code, then a 4-bit volume, which holds exactly
                        // 0..15.
                        addBits(3, 5);
                        addBits(4, ival);
                        break;
                    }
                    case 6: {
                        /* TEMPO IVAL */
                        int ival = (Integer) yyvs[yyvsp];
                        if (ival < 0 || ival > 31) {
                            yyerror("Tempo must be 0..31");
                        }
                        // 8 bits: a 3-bit code, then a 5-bit tempo, which holds exactly 0..31.
                        addBits(3, 4);
                        addBits(5, ival);
                        break;
                    }
                    case 7: {
                        /* NOTE IVAL ',' IVAL ',' IVAL */
                        int ival1 = (Integer) yyvs[yyvsp-4];
                        int ival2 = (Integer) yyvs[yyvsp-2];
                        int ival3 = (Integer) yyvs[yyvsp];
                        if (ival1 < 0 || ival1 > 12) {
                            yyerror("Note must be 0..12");
                        }
                        if (ival2 < 0 || ival2 > 7) {
                            yyerror("Note Duration must be 0..7");
                        }
                        if (ival3 < 0 || ival3 > 3) {
                            yyerror("Note Duration Specified must be 0..3");
                        }
                        // 12 bits: code 1, a 4-bit note, a 3-bit duration and a 2-bit duration
                        // specifier, the same layout the note letters below reuse. For example,
                        // NOTE 1,2,0 writes 001 0001 010 00.
                        addBits(3, 1);
                        addBits(4, ival1);
                        addBits(3, ival2);
                        addBits(2, ival3);
                        dur1 = ival2;
                        dur2 = ival3;
                        break;
                    }
                    case 8: {
                        /* OCTAVE IVAL */
                        int ival = (Integer) yyvs[yyvsp];
                        if (ival < 0 || ival > 3) {
                            yyerror("Octave must be 0..3");
                        }
                        // 5 bits: code 2 and a 2-bit octave.
                        addBits(3, 2);
                        addBits(2, ival);
                        break;
                    }
                    case 9: {
                        /* STYLE IVAL */
                        int ival = (Integer) yyvs[yyvsp];
                        if (ival < 0 || ival > 2) {
                            yyerror("Style must be 0..2");
                        }
                        // 5 bits: code 3 and a 2-bit style.
                        addBits(3, 3);
                        addBits(2, ival);
                        break;
                    }
                    // Each note letter writes a NOTE-shaped 12-bit field with a fixed note number,
                    // from C as 1 up to B as 12 in chromatic order, plus the durations of the last
                    // NOTE. Example: after NOTE 1,2,0, 'D' writes 001 0011 010 00.
                    case 10: /* 'A' */
                        addBits(3, 1);
                        addBits(4, 10);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    // A sharp and the flat of the next letter share one note number; here both A#
                    // and Bb give 11.
                    case 11: /* 'A' '#' */
                        addBits(3, 1);
                        addBits(4, 11);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 12: /* 'B' 'b' */
                        addBits(3, 1);
                        addBits(4, 11);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 13: /* 'B' */
                        addBits(3, 1);
                        addBits(4, 12);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 14: /* 'C' */
                        addBits(3, 1);
                        addBits(4, 1);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 15: /* 'C' '#' */
                        addBits(3, 1);
                        addBits(4, 2);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 16: /* 'D' 'b' */
                        addBits(3, 1);
                        addBits(4, 2);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 17: /* 'D' */
                        addBits(3, 1);
                        addBits(4, 3);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 18: /* 'D' '#' */
                        addBits(3, 1);
                        addBits(4, 4);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 19: /* 'E' 'b' */
                        addBits(3, 1);
                        addBits(4, 4);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 20: /* 'E' */
                        addBits(3, 1);
                        addBits(4, 5);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 21: /* 'F' */
                        addBits(3, 1);
                        addBits(4, 6);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 22: /* 'F' '#' */
                        addBits(3, 1);
                        addBits(4, 7);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 23: /* 'G' 'b' */
                        addBits(3, 1);
                        addBits(4, 7);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 24: /* 'G' */
                        addBits(3, 1);
                        addBits(4, 8);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 25: /* 'G' '#' */
                        addBits(3, 1);
                        addBits(4, 9);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    case 26: /* 'A' 'b' */
                        addBits(3, 1);
                        addBits(4, 9);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    // P writes note number 0, a value a NOTE command can also give directly.
                    case 27: /* 'P' (pause) */
                        addBits(3, 1);
                        addBits(4, 0);
                        addBits(3, dur1);
                        addBits(2, dur2);
                        break;
                    default:
                        break;
                    }

                    // Pops the yylen right-hand entries from all three stacks, exposing the state
                    // from which the goto is computed.
                    yyvsp -= yylen;
                    yyssp -= yylen;
                    yylsp -= yylen;

                    if (YYDEBUG) {
                        short ssp1 = -1;
                        System.err.print("Error: state stack now");
                        while (ssp1 != yyssp)
                            System.err.print(" "+yyss[++ssp1]);
                        System.err.println();
                    }

                    // Pushes the rule's result; the matching state is pushed at yynewstate.
                    yyvs[++yyvsp] = yyval;
                    yylsp++;
                    // An empty rule takes its start from yylloc and its end from the entry below.
                    // Otherwise the result already starts at the first right-hand symbol and is
                    // stretched to the end of the last one.
                    if (yylen == 0) {
                        yyls[yylsp].first_line = yylloc.first_line;
                        yyls[yylsp].first_column = yylloc.first_column;
                        yyls[yylsp].last_line = yyls[yylsp-1].last_line;
                        yyls[yylsp].last_column = yyls[yylsp-1].last_column;
                        yyls[yylsp].text = null;
                    } else {
                        yyls[yylsp].last_line = yyls[yylsp+yylen-1].last_line;
                        yyls[yylsp].last_column = yyls[yylsp+yylen-1].last_column;
                    }

                    /* Find the state to go to after the reduction. */
                    yyn = yyr1[yyn];
                    // Goto lookup: the nonterminal's base plus the exposed state, confirmed by
                    // yycheck. For example, after rule 1 (symbol 21), yypgoto gives YYFLAG, the
                    // sum is negative, and yydefgoto[1] picks state 1.
                    yystate = yypgoto[yyn - YYNTBASE] + yyss[yyssp];
                    if (yystate >= 0 && yystate <= YYLAST && yycheck[yystate] == yyss[yyssp])
                        yystate = yytable[yystate];
                    else
                        yystate = yydefgoto[yyn - YYNTBASE];

                    gotoLabel = yynewstate;
                    continue;

                case yyerrlab:   /* here on detecting error */

                    // Only an error found outside recovery is counted and reported.
                    if (yyerrstatus == 0) {
                        ++yynerrs;

                        if (YYERROR_VERBOSE){
                            yyn = yypact[ yystate ];
                            if ( (yyn > YYFLAG) && (yyn < YYLAST) ) {
                                int sze = 0, z;
                                // Counts the symbols this state has explicit actions for by
                                // scanning yycheck from the state's base.
                                for ( z = (yyn < 0 ? -yyn : 0); z < yytname.length;
                                     ++z)
                                    if ( yycheck[z + yyn] == z) ++sze;
                                String msg = "parse error";
                                if ( sze < 5) {
                                    for ( z = (yyn < 0 ? -yyn : 0), sze = 0;
                                         z < yytname.length; ++z) {
                                        if ( yycheck[ z+yyn] == z) {
                                            msg += (sze==0 ? ", expecting `" : " or `" );
                                            msg += yytname[z];
                                            msg += "'";
                                            ++sze;
                                        }
                                    }
                                }
                                yyerror( msg );
                            }
                        } else
                            yyerror("parse error");

                    }
                    /* falls through */

                case yyerrlab1:   /* here on error raised explicitly by an action */
                    // This is a second error before three tokens have been shifted: the lookahead
                    // that caused it is dropped, or parsing fails if it is end of input.
                    if (yyerrstatus == 3) {
                        /* if just tried and failed to reuse lookahead token aftererror, discard it.  */
                        /* return failure if at end of input */
                        if (yychar == YYEOF) return 1;

                        if (YYDEBUG)
                            System.err.println("Discarding token "+
                                    yychar+" ("+yytname[yychar1]+").");

                        yychar = YYEMPTY;
                    }
                    /* Else will try to reuse lookahead token after shifting the error token.  */
                    yyerrstatus = 3;
                    /* falls through */

                case yyerrhandle:
                    // Looks for a shift on the error token in the current state, popping states
                    // until one is found. No grammar rule uses the error token (yycheck holds no
                    // 1), so each syntax error pops down to the bottom state and yyparse returns
                    // 1; the first syntax error therefore ends the pass.
                    yyn = yypact[yystate];
                    if (yyn == YYFLAG) {
                        gotoLabel = yyerrdefault;
                        continue;
                    }

                    yyn += YYTERROR;
                    if (yyn < 0 || yyn > YYLAST || yycheck[yyn] != YYTERROR) {
                        gotoLabel = yyerrdefault;
                        continue;
                    }

                    yyn = yytable[yyn];
                    if (yyn < 0) {
                        if (yyn == YYFLAG) {
                            gotoLabel = yyerrpop;
                            continue;
                        }
                        yyn = -yyn;
                        gotoLabel = yyreduce;
                        continue;
                    } else if (yyn == 0) {
                        gotoLabel = yyerrpop;
                        continue;
                    } else if (yyn == YYFINAL) {
                        return 0;
                    }

                    if (YYDEBUG)
                        System.err.print("Shifting error token, ");
                    yyvs[++yyvsp] = yylval;
                    yyls[++yylsp] = yylloc;
                    yystate = yyn;
                    gotoLabel = yynewstate;
                    continue;

                case yyerrdefault:   /* current state does not do anything special for the error token. */
                case yyerrpop:   /* pop the current state because it cannot handle the error token */
                    // With only the bottom state left there is nothing to pop, so the parse fails
                    // with 1.
                    if (yyssp == 0) return 1;
                    yyvsp--;
                    yystate = yyss[--yyssp];
                    yylsp--;

                    if (YYDEBUG) {
                        short ssp1 = -1;
                        System.err.print("Error: state stack now");
                        while (ssp1 != yyssp)
                            System.err.print(" "+yyss[++ssp1]);
                        System.err.println();
                    }

                    gotoLabel = yyerrhandle;
                    continue;

                // Reaching this label aborts, which returns 1.
                case fall_through:
                default:
                    YYABORT();
                }
            }

            catch (YYGoto g) {
                // A label of 100 or more ends the while loop.
                gotoLabel = g.label;
            }
        } /* END OF while */
        // Label 100 gives 0 (accept) and 101 gives 1 (abort).
        return gotoLabel - return_label;
    } /* END OF METHOD yyparse */

    /** To be overwritten if needed. */
    void YYPRINT(PrintStream out, int ch, Object val) {
        // Prints the token code immediately followed by its value, with no separator, for the
        // debug trace.
        out.print(""+ch+val);
    }

    /**
     * Reports a parse error and counts it.
     */
    void yyerror (String s)  {
        // Also called by the range checks in the rule actions, so an out-of-range value in the
        // second pass makes Parse return null; the message goes to standard output.
        System.out.println ("yyerror: "+s);
        nerrors++;
    }

    /**
     * Only stores the melody text; nothing is parsed until Parse is called.
     */
    public ParserTab(String melody) {
        this.melody = melody;
    }



    /**
     * Runs two full parses over the melody and returns the second pass's hex string, or null if
     * that pass called yyerror. The first pass exists only to learn the command count, which the
     * header (rule 1) must write before any command is read; its output and errors are discarded.
     * For example, a melody of 10 commands gets 10 in the header's count field.
     */
    public String Parse()
    {
        System.out.println("First pass to determine number of instructions");
        // getBytes uses the platform default charset; each pass builds a fresh stream and Scanner
        // because the first pass consumes its stream.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(melody.getBytes());
        this.scanner = new Scanner(inputStream, this);
        nerrors = 0;
        ninstr = 0;
        instrCount = 0;
        hexSB = new StringBuffer();
        dur1 = 0;
        dur2 = 0;
        bits = 0;
        nbits = 0;

        // The return value is ignored; success is judged by nerrors after the second pass.
        yyparse();
        System.out.println("Number of instructions = "+instrCount);
        System.out.println("Second pass");
        nerrors = 0;
        // The header's count field takes the first pass's total.
        ninstr = instrCount;
        instrCount = 0;
        hexSB = new StringBuffer();
        dur1 = 0;
        dur2 = 0;
        bits = 0;
        nbits = 0;
        inputStream = new ByteArrayInputStream(melody.getBytes());
        this.scanner = new Scanner(inputStream, this);
        yyparse();

        String ottData = null;
        // Null when the second pass reported any syntax or range error, even though hexSB holds
        // partial output.
        if (nerrors == 0) {
            ottData = hexSB.toString();
        }
        return ottData;
    }

    /**
     * A token code to return on the next yylex call instead of scanning; -1 means none is queued.
     */
    private int yylex_repeat = -1;

    /**
     * Supplies yyparse's lookahead: a queued token if there is one, otherwise the scanner's next
     * token.
     */
    int yylex()
    {
        int yyl_return = -1;

        if (yylex_repeat != -1) {
            yyl_return = yylex_repeat;
            yylex_repeat = -1;
        } else {
            try {
                yyl_return = scanner.yylex();
            }
            catch (IOException e) {
                // The stack trace is printed and -1 is returned, which yyparse treats as end of
                // input.
                e.printStackTrace();
            }
        }
        return yyl_return;
    }
    /**
     * Command-line entry point: parses the first argument as a melody and prints the hex result.
     */
    public static void main(String args[]) {
        if (args.length == 0) {
            System.out.println("Usage: java com.elrivan.Desktop.NokiaRingToneParser.ParserTab \"<melody>\"");
            System.out.println("e.g. \"TEMPO 10 VOLUME 7 STYLE 0 OCTAVE 1 NOTE 1,2,0 D E F# Gb P\"");
            return;
        }
        String melody = args[0];
        ParserTab parser = new ParserTab(melody);
        String hexString = parser.Parse();
        // Prints the text null when the melody had errors, because Parse then returns null.
        System.out.println(hexString);
    }
}
