package com.elrivan.Desktop.VM;

/**
 * The codes below are compile-time constants, so every class that uses them keeps its own copy of
 * each value. After changing a value, those classes must be recompiled too.
 */
public interface PlugIn
{
	/**
	 * Each tag is four ASCII bytes packed high byte first. For example, 0x4D415000 holds 0x4D,
	 * 0x41, 0x50, 0x00 from the top byte down.
	 */
	public final static int MAP_MAGIC = 0x4D415000;	// "MAP\0"
	
	public final static int TILE_MAGIC = 0x54494C00;// "TIL\0"
	
	public final static int OTT_MAGIC = 0x4F545400;	// "OTT\0"
	
	// System calls (used by all devices)
	public final static int BYE			= 0;
	public final static int PRINT		= 1;
	public final static int SLEEP		= 2;
	public final static int TIME		= 3;	// Time in milliseconds
	public final static int RND			= 4;	// Practical random number generator
	public final static int FRE			= 5;	// Returns amount of free memory
	public final static int GETPROPERTY	= 6;	// Returns a property value
	public final static int SETPROPERTY	= 7;	// Sets a property value

	// Graphics
	public final static int CLS				= 16;	// Clear Screen [Fill Screen Color]
	public final static int SETCOLOR		= 17;	// Set Solid Color [r g b]
	public final static int PLOT			= 18;	// [x y]
	public final static int DRAWLINE		= 19;	// [x1 y1 x2 y2]
	public final static int REPAINT			= 20;	// Update screen immediately
	public final static int FILLRECT		= 21;	// [x y width height]
	public final static int DRAWRECT		= 22;	// [x y width height]
	public final static int FILLROUNDRECT	= 23;	// [x y width height arcWidth arcHeight]
	public final static int DRAWROUNDRECT	= 24;	// [x y width height arcWidth arcHeight]
	public final static int FILLARC			= 25;	// [x y width height startAngle arcAngle]
	public final static int DRAWARC			= 26;	// [x y width height startAngle arcAngle]
	public final static int DRAWSTRING		= 27;	// [s x y]
	public final static int BLIT			= 28;	// [imageHandle srcX srcY srcWidth srcHeight dstX0 dstY0 anchor dstX1 dstY1]
	public final static int STRINGWIDTH		= 29;	// [s]
	public final static int STRINGHEIGHT		= 30;	// []
	public final static int SCREENWIDTH		= 31;	// []
	public final static int SCREENHEIGHT	= 32;	// []
	public final static int ISCOLOR			= 33;	// []
	public final static int NUMCOLORS		= 34;	// []
	public final static int INKEY			= 35;	// []
	
	/**
	 * Call groups start at multiples of 16 (0, 16, 48, 64, 80 and so on). Codes between the end of
	 * one group and the start of the next, such as 36 to 47, are unassigned.
	 */
	public final static int GELLOAD		= 48;	// [s]
	public final static int GELDATA		= 49;	// [gelHandle start anchor]
	public final static int GELGRAB		= 50;	// [srcX srcY width height]
	public final static int GELWIDTH	= 51;	// []
	public final static int GELHEIGHT	= 52;	// []
	public final static int DRAWGEL		= 53;	// [gelHandle x y transform anchor w h]
	public final static int SPRITEGEL	= 54;	// [gelHandle spriteHandle]
	public final static int SPRITEMOVE	= 55;	// [spriteHandle x y]
	public final static int SPRITEPRIORITY	= 56;
	public final static int SPRITEHIT	= 57;	// [s1 s2]
	
	public final static int YEAR		= 64;	// []
	public final static int MONTH		= 65;	// []
	public final static int DAY			= 66;	// []
	public final static int HOUR		= 67;	// []
	public final static int MINUTE		= 68;	// []
	public final static int SECOND		= 69;	// []
	public final static int MILLISECOND	= 70;	// []
	
	public final static int FIRE		= 80;
	/**
	 * Direction d maps to UP + d, so direction 2 gives 81 + 2 = 83, which is LEFT. These four must
	 * stay consecutive and in this order.
	 */
	public final static int UP			= 81;	// or Direction 0
	public final static int DOWN		= 82;	// or Direction 1
	public final static int LEFT		= 83;	// or Direction 2
	public final static int RIGHT		= 84;	// or Direction 3
	public final static int GAME_A		= 85;
	public final static int GAME_B		= 86;
	public final static int GAME_C		= 87;
	public final static int GAME_D		= 88;
	
	/**
	 * The menu calls share the 80 group with the key codes and continue straight after GAME_D at
	 * 88.
	 */
	public final static int MENU_ADD		= 89;
	public final static int MENU_REMOVE		= 90;
	public final static int MENUITEM		= 91;
	public final static int SELECT			= 92;
	
	public final static int LEFTSTR		= 96;
	public final static int MIDSTR		= 97;
	public final static int RIGHTSTR	= 98;
	public final static int CHRSTR		= 99;
	/**
	 * 100 is unassigned; LEN skips from CHRSTR at 99 to 101.
	 */
	public final static int LEN			= 101;
	public final static int ASC			= 102;
	
	public final static int OPEN		= 112;
	public final static int CLOSE		= 113;
	public final static int NOTE		= 114;
	public final static int POINT		= 115;
	public final static int PUTBYTE		= 116;
	public final static int GETBYTE		= 117;
	public final static int PUTINT		= 118;
	public final static int GETINT		= 119;
	public final static int PUTLONG		= 120;
	public final static int GETLONG		= 121;
	public final static int PUTSTRING	= 122;
	public final static int GETSTRING	= 123;


	public final static int ALERT		= 128;
	public final static int FORM_BEGIN	= 129;
	public final static int FORM_END	= 130;
	public final static int COMMAND		= 131;
	public final static int TEXT_ITEM	= 132;
	public final static int IMAGE_ITEM	= 133;
	public final static int TIME_ITEM	= 134;
	public final static int GAUGE_ITEM	= 135;
	public final static int LIST_ITEM	= 136;
	public final static int FORM_GETINT	= 137;
	public final static int FORM_GETLONG = 138;
	public final static int FORM_GETSTRING = 139;
	public final static int FORM_GETCOMMAND = 140;
	public final static int INPUT		= 141;

	public final static int MAPLOADTILE		= 144;
	public final static int MAPCREATE		= 145;
	public final static int MAPLOAD			= 146;
	public final static int MAPSETCELL		= 147;
	public final static int MAPGETCELL		= 148;
	public final static int SETVIEWPORT		= 149;
	public final static int MAPMOVETO		= 150;
	public final static int MAPX			= 151;
	public final static int MAPY			= 152;
	public final static int MAPNX			= 153;
	public final static int MAPNY			= 154;
	public final static int MAPWIDTH		= 155;
	public final static int MAPHEIGHT		= 156;
	
	public final static int PLAY_TONE			= 160;
	public final static int PLAY_NOKIA_OTT		= 161;
	public final static int PLAY_WAV			= 162;
	public final static int PLAY_AU				= 163;
	public final static int SETLIGHTS			= 164;
	public final static int FLASHLIGHTS			= 165;
	public final static int VIBRATE				= 166;
	
	/**
	 * ID is the system call code; its arguments are taken in the order shown in the bracketed lists
	 * above. VMError is unchecked, so an implementation can throw it without a throws clause here.
	 */
	public boolean SystemCall(VM vm, int ID);	// Performs a system call
}
