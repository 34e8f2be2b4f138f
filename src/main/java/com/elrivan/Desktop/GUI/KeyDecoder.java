/*
 * Validates a registration code against a registration name and recovers the 16-bit data words it
 * carries. Both entry points uppercase and trim the inputs, keep only the letters of the code, and
 * turn each run of four letters into one word. Each letter gives one nibble of that word, taken
 * from its alphabet distance to the letter before it. The word list is read as key, name hash,
 * data words and checksum. The checksum and the hash from CalculateHash must both match before the
 * data words are XORed with the key and handed back. One overload allocates and returns the array,
 * or null on failure; the other fills a caller's array and returns a success flag.
 */
package com.elrivan.Desktop.GUI;

import java.util.Vector;

/* Decode a registration code, checked against the registration name, into an array of data words.
 */

public final class KeyDecoder {
    	//  hash of the registration name, compared with the hash word in the registration code
	private static int CalculateHash(String licenseName)
	{
		// The name is hashed exactly as given; both callers uppercase and trim it first, so letter
		// case and surrounding spaces do not change the result.
		int hash1 = 0;
		// convert the license name to the hash value.
		for (int i = 0; i < licenseName.length(); i++) {
			char ch = licenseName.charAt(i);
			int xorValue = ch;
			int rotateSequence = xorValue;
			for (int i2 = 0; i2 < 4; i2++) {
				// Each character is fed in two bits at a time, lowest bits first: the hash rotates
				// left by that 2-bit value (0 to 3) and is then XORed with the whole character. A
				// rotate of 0 still gives back the hash, because a Java int shift by 32 acts as a
				// shift by 0.
				int rotateLeft = rotateSequence & 3;
				int shiftLeft = rotateLeft;
				int shiftRight = 32 - rotateLeft;
				int rotatedBits = hash1 >>> shiftRight;
				hash1 = hash1 << shiftLeft | rotatedBits; //32 bit rotate left
				hash1 ^= xorValue;
				rotateSequence >>= 2;
			}
		}
		// only the lower 16 bits are used.
		return (hash1+1)&0xFFFF;//lower 16bit int
	}
	
	// decode a registration code using name, return with short[] if success.
	public static short[] getInfoArray(String registrationName, String registrationCode) {
		short []infoArray=null;
		if (registrationName!=null&&registrationCode!=null){
				registrationName=registrationName.toUpperCase().trim();
				registrationCode=registrationCode.toUpperCase().trim();
				StringBuffer sb=new StringBuffer();
				for(int i=0;i<registrationCode.length(); i++){
						char ch=registrationCode.charAt(i);
						if(Character.isLetter(ch)){
							sb.append(ch);
						}
				}
				registrationCode=sb.toString();
				int registrationCodeLen=registrationCode.length();
				if ((registrationName.length()>0)&&(registrationCodeLen>0)){
					int dataWord, ch, chDiff;
					//check register code valid
					Vector<Integer>list=new Vector<Integer>();
					int checkSum, chCode;
					checkSum = 0;
					int offset = 0;
					chCode = 65;
					// Letters are consumed four at a time into one word. Each letter gives its
					// distance from the previous letter, starting from 'A' and wrapping past 'Z',
					// minus one. For example, after 'C' the letter 'E' gives 2-1=1, and after 'Y'
					// the letter 'B' wraps to 3 and gives 2. A final group shorter than four
					// letters yields a word with fewer nibbles.
					while (offset < registrationCodeLen) {
						dataWord = 0;
						for(int i=0; i < 4; i++) {
							if (offset < registrationCodeLen) {
								ch = registrationCode.charAt(offset++);
								if (ch >= chCode) {
									chDiff = ch - chCode;
								} else {
									chDiff = (ch + 'Z') - 'A' + 1 - chCode;
								}
								dataWord = (dataWord << 4) | (chDiff - 1);
								chCode = ch;
							}
						}
						checkSum+=dataWord;
						list.add(new Integer(dataWord));
					}
					// Word 0 is the XOR key, word 1 is the name hash and the last word is the
					// checksum; everything between them is data, which nitems counts below.
					Integer HashCode=list.get(1);
					Integer CheckSum=list.get(list.size()-1);
					int tCheckSum=CheckSum.intValue();
					// checkSum includes the last word, so subtracting it leaves the sum of all the
					// other words, and the low 16 bits of that sum must equal the stored checksum.
					if( ((checkSum-tCheckSum)&0xFFFF)==tCheckSum){
						int tHashCode=HashCode.intValue();
						if( tHashCode==CalculateHash(registrationName)){
							int nitems=list.size()-3;
							if(nitems>0){
								//decrypt data 
								Integer TcryptKey=list.get(0);
								int randomNumber=(TcryptKey.intValue() & 0xFFFF);
								infoArray=new short[nitems];
								for(int i=0;i<nitems;i++){
									Integer tmp=list.get(2+i);
									// & binds tighter than ^, so the data word is XORed with the
									// 16-bit key, and the cast keeps only the low 16 bits.
									infoArray[i]=(short)(tmp.intValue() ^ randomNumber & 0xFFFF);
								}
								return infoArray;
							}
						}
					}	
				}
		}
		return infoArray;
	}

    /**
     * Decodes the same way as the other overload but writes into the caller's array and returns
     * true on success. infoArray.length bounds the words accepted: a code yielding more than
     * length+3 words makes the result false. Entries past the decoded count are left unchanged.
     */
    public static boolean getInfoArray(String registrationName, String registrationCode,short []infoArray) {
	int [] dataWordList=null;
	int numDataWords=0;
	int checkSum=0;
	boolean validFlag=true;
	if (registrationName!=null&&registrationCode!=null){
			registrationName=registrationName.toUpperCase().trim();
			registrationCode=registrationCode.toUpperCase().trim();
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<registrationCode.length(); i++){
					char ch=registrationCode.charAt(i);
					// Only ASCII A to Z pass here, whereas the other overload also keeps non-ASCII
					// letters.
					if(ch<'A'||ch>'Z')continue;
					sb.append(ch);
			}
			registrationCode=sb.toString();
	}else{
		validFlag=false;
	}
	if(validFlag){
		int registrationCodeLen=registrationCode.length();
		if ((registrationName.length()>0)&&(registrationCodeLen>0)){
			dataWordList=new int[infoArray.length+3];
			int dataWord, ch, chDiff;
			int chCode;
			int offset = 0;
			chCode = 65;
			while (offset < registrationCodeLen) {
				dataWord = 0;
				for(int i=0; i < 4; i++) {
					if (offset < registrationCodeLen) {
						ch = registrationCode.charAt(offset++);
						if (ch >= chCode) {
							chDiff = ch - chCode;
						} else {
							chDiff = (ch + 'Z') - 'A' + 1 - chCode;
						}
						dataWord = (dataWord << 4) | (chDiff - 1);
						chCode = ch;
					}
				}
				checkSum+=dataWord;
				if(numDataWords<dataWordList.length){
				    dataWordList[numDataWords++]=dataWord;
				}else{
				    validFlag=false;
				}
			}
		}else{
			validFlag=false;
		}
	}
	if(validFlag){
		// numDataWords is at least 1 here, because the cleaned code is non-empty.
		int tCheckSum=dataWordList[numDataWords-1];
		if( ((checkSum-tCheckSum)&0xFFFF)==tCheckSum){
			int tHashCode=dataWordList[1];
			if( tHashCode==CalculateHash(registrationName)){
				int nitems=numDataWords-3;
				if(nitems>0){
					//decrypt data 
					int randomNumber=(dataWordList[0] & 0xFFFF);
					for(int i=0;i<nitems;i++){
						int tmp=dataWordList[2+i];
						infoArray[i]=(short)(tmp ^ randomNumber & 0xFFFF);
					}
				}else{
					validFlag=false;
				}
			}else{
			    validFlag=false;
			}
		}else{
		    validFlag=false;
		}	
	}
	return validFlag;
    }

}
