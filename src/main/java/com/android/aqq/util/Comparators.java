/*
 * Builds a raw Comparator that sorts QQBuddy objects by the rank Utils.getStatusOrder gives their
 * status, lowest rank first.
 */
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
			public int compare(Object object1, Object object2)
			{
				int ret = 1;
				
				if(object1 instanceof QQBuddy)
				{
					ret = compare((QQBuddy) object1, (QQBuddy) object2);
				}
				else
				{
					// Inputs that are not buddies log this and compare as 1.
					System.err.println("未找到合适的比较器");
				}
				return ret;
			}
			
			/**
			 * Compare two buddies by their status order
			 */
			public int compare(QQBuddy buddy1, QQBuddy buddy2)
			{
				// Status 60 ranks 1 and status 10 ranks 2, so 1 - 2 = -1 sorts the buddy with
				// status 60 first.
				return Utils.getStatusOrder(buddy1.getStatus()) - Utils.getStatusOrder(buddy2.getStatus()); 
			}
		};
	}
	
}
