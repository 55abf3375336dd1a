/*
 * Converts a two-character hexadecimal string into its numeric byte value by turning each
 * character into a digit and combining them.
 */
package kr.co.belvetro.convert.string;

public class ConvertString {

	//==========================================================	
	private int getInt(char ch) {

		int ret = 0;

		if(('0'<= ch) && (ch<= '9')) {
			ret = ch - '0';
		} else if(('a' <= ch) && (ch <= 'f')) {
			ret = 10 + (ch - 'a');
		} else {
			ret = 10+ (ch - 'A');
		}
		return ret;
	}

	//=========================================================	
	public int getHexFromString(String str) {

		// For "3f", high is 3 and low is 15, so the result is 16*3+15 = 63.
		int ret = 0;

		// 1) get int-value of both digits
		int high = getInt(str.charAt(0));
		int low = getInt(str.charAt(1));

		// 2) combine into one byte value
		ret = 16*high + low;

		return ret;
	}
}
