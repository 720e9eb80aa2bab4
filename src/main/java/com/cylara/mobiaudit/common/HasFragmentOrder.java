/*
 * Declares getFragmentOrder, which lets an implementer report its position as an int.
 */
package com.cylara.mobiaudit.common;

public interface HasFragmentOrder
{
	int getFragmentOrder();
}
