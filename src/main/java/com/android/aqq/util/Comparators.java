package com.android.aqq.util;

import com.android.aqq.bean.QQBuddy;

import java.util.Comparator;

public class Comparators
{
	/**
	 * Get the QQBuddy comparator
	 */
	public static Comparator getComparator()
	{
		return new Comparator()
		{
			/**
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object arg0, Object arg1)
			{
				// Non-buddy left operands are logged and compare as 1; the right operand is cast
				// to QQBuddy without a type check.
				int ret = 1;
				
				if(arg0 instanceof QQBuddy)
				{
					ret = compare((QQBuddy) arg0, (QQBuddy) arg1);
				}
				else
				{
					System.err.println("未找到合适的比较器");
				}
				return ret;
			}
			
			/**
			 * Compare two buddies by their status order
			 */
			public int compare(QQBuddy arg0, QQBuddy arg1)
			{
				// A lower order sorts first. Orders stay within 1 to 9, so the subtraction cannot
				// overflow.
				return Utils.getStatusOrder(arg0.getStatus()) - Utils.getStatusOrder(arg1.getStatus()); 
			}
		};
	}
	
}
