/*
 * Holds a result code together with an integer value in two public, mutable fields.
 */
package com.brimenex.p2p;

public class P2PResult 
{
	public int		result = 0;
	public int		value  = 0;
	
	public P2PResult(int result, int value)
	{
		this.result = result;
		this.value  = value;
	}
}
