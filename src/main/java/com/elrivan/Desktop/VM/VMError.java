/*
 * Signals a virtual machine failure as a numeric code plus an optional cause and source position.
 * The codes are grouped by range: execution errors sit below 0x100, and graphics, I/O, GUI, sound
 * and menu errors use 0x100, 0x200, 0x300, 0x400 and 0x500. Because it extends RuntimeException,
 * any VM or plug-in method can throw it without declaring it.
 */
package com.elrivan.Desktop.VM;

/**
 * Runtime error raised by the virtual machine, identified by an error number.
 *
 */
public class VMError extends RuntimeException
{
	
	// Error Numbers
	
	// Execution errors
	final public static int INTERNAL_ERROR = 0;
	final public static int DIVIDE_BY_ZERO = 1;
	final public static int OUT_OF_DATA	= 2;
	final public static int BAD_DATA = 3;
	final public static int DATA_POINTER_NOT_SET = 4;
	final public static int INVALID_STRING_INDEX = 5;	// invalid substring index: not in the range
	final public static int UNSUPPORTED_SYSTEM_CALL = 6;
	final public static int INVALID_NUMERIC_VALUE = 7;
	final public static int INVALID_OPCODE = 8;
	final public static int INVALID_VALUE = 10;
	final public static int OUT_OF_MEMORY = 11;
	final public static int NOT_SUPPORTED = 12;
	
	// Graphics errors
	final public static int INVALID_SPRITE = 0x100;
	final public static int INVALID_GEL	= 0x101;
	final public static int INVALID_CELL = 0x102;
	final public static int INVALID_TILE = 0x103;
	final public static int INVALID_MAP_FILE = 0x104;
	final public static int INVALID_TILE_FILE = 0x105;
	final public static int INVALID_GEL_FILE = 0x106;
	
	// Input/Output errors
	final public static int IO_ERROR = 0x200;
	final public static int INVALID_CHANNEL	= 0x201;
	final public static int CHANNEL_ALREADY_OPEN	= 0x202;
	final public static int CHANNEL_NOT_OPEN = 0x203;
	final public static int INVALID_OPEN_MODE = 0x204;
	final public static int UNABLE_TO_OPEN_FILE = 0x205;
	final public static int INVALID_CHANNEL_FOR_RANDOM_ACCESS = 0x206;
	
	// GUI Errors...
	final public static int INVALID_ALERT_TYPE = 0x300;
	final public static int FORM_ALREADY_OPEN	= 0x301;
	final public static int FORM_NOT_OPEN = 0x302;
	final public static int INVALID_DATE_TIME_MODE = 0x303;
	final public static int INVALID_MAXIMUM_VALUE = 0x304;
	final public static int FORM_NOT_COMPLETED = 0x305;
	final public static int INCORRECT_ITEM = 0x306;
	final public static int NO_COMMANDS_ON_FORM = 0x307;
	
	// Sound
	final public static int SOUND_TONE_NOT_SUPPORTED = 0x400;
	final public static int SOUND_OTT_NOT_SUPPORTED = 0x401;
	final public static int SOUND_WAV_NOT_SUPPORTED = 0x402;
	final public static int SOUND_AU_NOT_SUPPORTED = 0x403;
	final public static int SOUND_UNABLE_TO_LOAD_SAMPLE = 0x404;
	
	// Menu errors
	final public static int MENU_NOT_SUPPORTED = 0x500;
	final public static int INVALID_MENUITEM = 0x501;
	final public static int DUPLICATE_MENUITEM = 0x502;
	
	
	
	/**
	 * Holds one of the constants above, and errorNumber >> 8 gives its group: for example, 0x203
	 * >> 8 = 2, which is the I/O range.
	 */
	public int errorNumber;
	/**
	 * This is kept only in this field and is not passed to the superclass, so getCause() does not
	 * return it and handlers must read t directly.
	 */
	public Throwable t;				// optional
	public int sourceOffset;		// optional, -1 if not given
	
	/**
	 * Use this for errors with no underlying exception and no known position, so t stays null and
	 * sourceOffset is -1.
	 */
	public VMError(int errorNumber_)
	{
		errorNumber = errorNumber_;
		t = null;
		sourceOffset = -1;
	}
	
	public VMError(int errorNumber_, Throwable t_)
	{
		errorNumber = errorNumber_;
		t = t_;
		sourceOffset = -1;
	}
	
	/**
	 * This is the only constructor that records where the error happened, and it also allows a
	 * null t.
	 */
	public VMError(int errorNumber_, Throwable t_, int sourceOffset_)
	{
		errorNumber = errorNumber_;
		t = t_;
		sourceOffset = sourceOffset_;
	}

	
}
