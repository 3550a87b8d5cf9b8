final class Settings
{
	byte id;
	byte x;
	byte y;
	byte width;
	byte height;
	boolean bombPlanted = false;
	byte fuse = 3;
	boolean objective = false;
	byte[] items = {0,0,0};
	/**
	 * Ints are cast to byte, so values outside -128..127 wrap; item0V, item1V and item2V fill
	 * items[0..2] in order.
	 */
	public Settings(int idV, int xV, int yV,int widthV, int heightV, String objectiveV, int item0V, int item1V, int item2V)
	{
		id = (byte)idV;
		x = (byte)xV;
		y = (byte)yV;
		width = (byte)widthV;
		height = (byte)heightV;
		if(objectiveV.equals("Y"))
			objective = true;
		else
			objective = false;
		items[0] = (byte)item0V;
		items[1] = (byte)item1V;
		items[2] = (byte)item2V;
	}
}
