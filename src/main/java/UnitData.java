/**
 * Holds one item's kind, label, stock, action-point cost, damage range and accuracy; ints are
 * narrowed to byte or short, and range is fixed at 3.
 */
final class UnitData
{
	 short stock;
	 short accuracy;
	 byte kind;
	 String label;
	 byte apCost;
	 int range = 3;
	 byte minDamage;
	 byte maxDamage;
	 public UnitData(int kindV, String labelV,int stockV, int apCostV,  int minDamageV, int maxDamageV, int accuracyV)
	{	 
		 kind = (byte)kindV;
		 label = labelV;
		 apCost = (byte)apCostV;
		 range = 3;
		 minDamage = (byte)minDamageV;
		 maxDamage = (byte)maxDamageV;
		 stock = (short)stockV;
		 accuracy = (short)accuracyV;
	}
}
