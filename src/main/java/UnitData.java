final class UnitData
{
	 short minValue;
	 short maxValue;
	 byte kind;
	 String label;
	 byte width;
	 int slots = 3;
	 byte rank;
	 byte tier;
	 /**
	  * Each argument is narrowed to byte or short, so out-of-range values wrap.
	  */
	 public UnitData(int kindV, String labelV,int sV, int wV,  int rV, int tV, int maxV)
	{	 
		 kind = (byte)kindV;
		 label = labelV;
		 width = (byte)wV;
		 slots = 3;
		 rank = (byte)rV;
		 tier = (byte)tV;
		 minValue = (short)sV;
		 maxValue = (short)maxV;
	}
}
