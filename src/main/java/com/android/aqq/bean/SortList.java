/*
 * A list kept in the order given by Comparators.getComparator(). move removes a buddy and
 * re-inserts it at its sorted place, which relies on the remaining elements already being sorted.
 */
package com.android.aqq.bean;

import com.android.aqq.util.Comparators;

import java.util.ArrayList;
import java.util.Comparator;

public class SortList<T> extends ArrayList {

	private static final long serialVersionUID = 8569538623196404761L;

	public synchronized boolean move(QQBuddy buddy) {
		Comparator comparator = Comparators.getComparator();
		super.remove(buddy);
		int size = super.size();

		// re-insert before the first element that does not sort ahead of it
		for (int i = 0; i < size; i++) {
			int ret = comparator.compare(buddy, super.get(i));
			// Using <= puts the buddy ahead of any element it ties with.
			if (ret <= 0) {
				super.add(i, buddy);
				return true;
			}
		}
		super.add(buddy);
		return true;
	}
}
