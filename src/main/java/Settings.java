final class Settings
{
	byte col;
	byte row;
	byte width;
	byte height;
	byte depth;
	boolean flagged = false;;
	byte level = (byte) 3;
	boolean enabled = false;
	byte[] values = {0,0,0};
	/**
	 * Ints are cast to byte, so values outside -128..127 wrap; aV, bV and cVa fill values[0..2] in
	 * order.
	 */
	public Settings(int cV, int rV, int wV,int hV, int dV, String vV, int aV, int bV, int cVa)
	{
		col = (byte)cV;
		row = (byte)rV;
		width = (byte)wV;
		height = (byte)hV;
		depth = (byte)dV;
		if(vV.equals("Y"))
			enabled = true;
		else
			enabled = false;
		values[0] = (byte)aV;
		values[1] = (byte)bV;
		values[2] = (byte)cVa;
	}
}
