/*
 * Receives the number of items already loaded, which is the offset of the next page.
 */
package com.talbevan.list;

public interface OnPageRequestListener
{
	void onPageRequested(int index);
}
