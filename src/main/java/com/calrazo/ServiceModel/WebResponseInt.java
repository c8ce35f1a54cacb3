/*
 * Fixes the WebResponse value type to Integer and adds nothing else.
 */
package com.calrazo.ServiceModel;

public class WebResponseInt extends WebResponse<Integer>
{
	
}
