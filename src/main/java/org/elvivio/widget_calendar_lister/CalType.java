/*
 * Enumerates the kinds of calendar source that each listed event records as its calType.
 */
package org.elvivio.widget_calendar_lister;

public enum CalType
{
	GOOGLE,
	MOTO_EXCHANGE,
	TOUCHDOWN_EXCHANGE,
	LG_EXCHANGE
}
