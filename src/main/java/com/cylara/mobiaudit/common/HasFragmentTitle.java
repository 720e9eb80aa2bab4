/*
 * Declares getFragmentTitle, which lets an implementer supply its title as a string.
 */
package com.cylara.mobiaudit.common;

public interface HasFragmentTitle
{
	String getFragmentTitle();
}
